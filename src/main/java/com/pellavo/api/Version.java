/*
 * Fetches the service's newest version number as one JSON field and keeps it in an immutable
 * Version; only get() creates one.
 */
package com.pellavo.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest app version the service knows of. GET /version.json answers {"version": N}, where N
 * is compared with R.integer.version.
 */
public class Version {

	private int version;

	private Version(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public static Version get() throws RestException {
		try {
			return new Version(new JSONObject(RestClient.get("/version")).getInt("version"));
		}
		catch (JSONException e) {
			// A body that is not JSON, or lacks an integer version, becomes a RestException, so
			// callers handle a single exception type.
			throw new RestException("Invalid Response from server side", e);
		}
	}
}
