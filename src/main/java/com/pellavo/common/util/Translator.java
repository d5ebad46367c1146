/*
 * Makes one blocking service call per translate and writes the answer back into the resource it
 * was given.
 */
package com.pellavo.common.util;

import android.util.Log;

import com.pellavo.api.ContentResource;
import com.pellavo.api.RestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Translates content through the service: GET /translate.json?q=<text>&to=<language> answers
 * {"translation": "..."}; the service picks the source language.
 */
public final class Translator {
	private static final String TAG = "Translator";

	private Translator() { }

	/**
	 * Replaces the content with its translation into the device's language. False, with the
	 * content unchanged, when the service fails.
	 */
	public static boolean translate(ContentResource cr) {
		try {
			List<NameValuePair> query = new ArrayList<NameValuePair>();
			query.add(new BasicNameValuePair("q", cr.getContent()));
			// Only the language code is sent, such as es for a Spanish locale, never the country.
			query.add(new BasicNameValuePair("to", Locale.getDefault().getLanguage()));
			// setContent runs only after the reply has parsed and held a translation field, so any
			// failure on the way leaves the content as it was.
			cr.setContent(new JSONObject(RestClient.get("/translate", query)).getString("translation"));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Unable to translate", e);
			return false;
		}
	}
}
