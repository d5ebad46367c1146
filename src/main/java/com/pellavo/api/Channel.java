/*
 * Models a map channel: its id, name, description, creation date, an optional initial map center
 * and zoom, and an active flag. Instances come from server JSON through parse, which parseMany and
 * parseOne wrap so that any failure surfaces as a RestException. all() fetches the channel list
 * and puts a locally built master channel with id 0 in front of it. Coordinates are held in
 * degrees and are also exposed as integer microdegrees through the E6 getters.
 */
package com.pellavo.api;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {

	private static final long serialVersionUID = -1662773195604216193L;

	/**
	 * Fallback zoom, used both when the JSON has no zoom key and when the stored zoom is not
	 * positive.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 6;

	private int id;
	private String name;
	private String description;
	private Date createdAt;
	private double initLat; 
	private double initLon; 
	/**
	 * Zero or negative means unset; getInitZoomLevel substitutes the default instead of returning
	 * it.
	 */
	private int initZoomLevel; 
	/**
	 * Starts true, so channels built without parse, such as the master channel, count as active.
	 */
	private boolean active = true;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public double getInitLat() {
		return initLat;
	}

	/**
	 * Converts degrees to integer microdegrees, truncating toward zero, e.g. 29.951065 gives
	 * 29951065 and -90.07 gives -90070000.
	 */
	public int getInitLatE6() {
		return (int)(getInitLat() * 1e6);
	}

	public void setInitLat(double initLat) {
		this.initLat = initLat;
	}

	public double getInitLon() {
		return initLon;
	}

	public int getInitLonE6() {
		return (int)(getInitLon() * 1e6);
	}

	public void setInitLon(double initLon) {
		this.initLon = initLon;
	}

	public int getInitZoomLevel() {
		// Example: a stored zoom of 0 or -3 returns 6, and a stored 12 returns 12.
		return initZoomLevel > 0 ? initZoomLevel : DEFAULT_ZOOM_LEVEL;
	}

	public void setInitZoomLevel(int initZoomLevel) {
		this.initZoomLevel = initZoomLevel;
	}

	/**
	 * Zero stands for unset, so both coordinates must be non-zero; a channel centered exactly on
	 * the equator or the prime meridian reports no location.
	 */
	public boolean hasInitLocation() {
		return getInitLat() != 0 && getInitLon() != 0;
	}

	/**
	 * The URL is built from the id alone, and no check is made that the image exists.
	 */
	public String getLogo() {
		return "http://asset.pellavo.com/images/channel_logos/" + getId() + ".png";
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static String getMarkerUrl(int cid) {
		return "http://asset.pellavo.com/images/mapmarkers_32/" + cid + ".png";
	}

	/**
	 * id, name, description and created_at are required, and get* throws JSONException when one is
	 * missing; optional keys fall back to lat/lon 0 (no initial location), the default zoom, and
	 * active.
	 */
	private static Channel parse(JSONObject json) throws ParseException, JSONException, RestException {

		Channel channel = new Channel();

		channel.setId(json.getInt("id"));
		channel.setName(json.getString("name"));
		channel.setDescription(json.getString("description"));
		channel.setCreatedAt(RestClient.parseDate(json.getString("created_at")));
		channel.setInitLat(json.optDouble("init_lat", 0));
		channel.setInitLon(json.optDouble("init_lon", 0));
		channel.setInitZoomLevel(json.optInt("init_zoom_level", DEFAULT_ZOOM_LEVEL));
		channel.setActive(json.optBoolean("active", true));
		
		return channel;
	}
	
	/**
	 * A single malformed element makes the whole call fail, because any exception aborts the loop
	 * and is rethrown wrapped.
	 */
	protected static List<Channel> parseMany(String json) throws RestException {
		try {
			JSONArray ary = new JSONArray(json);
			List<Channel> channels = new ArrayList<Channel>();
			for (int i = 0; i < ary.length(); ++i)
				channels.add(parse(ary.getJSONObject(i)));
			return channels;
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}

	protected static Channel parseOne(String json) throws RestException {
		try {
			return parse(new JSONObject(json));
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}

	/**
	 * Sends all=true, then inserts the master channel at index 0, so it always comes first; this
	 * relies on parseMany returning a mutable ArrayList.
	 */
	public static List<Channel> all() throws RestException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("all", "true"));
		List<Channel> channels = parseMany(RestClient.get("/channels", params));
		channels.add(0, getMaster());
		return channels;
	}

	/**
	 * Builds a fresh instance on each call, with zero coordinates (so hasInitLocation is false),
	 * the default zoom from the getter, and a null creation date.
	 */
	public static Channel getMaster() {
		Channel channel = new Channel();
		channel.setId(0);
		channel.setName("PellaVo");
		channel.setDescription("MASTER channel: shows ALL posts");
		return channel;
	}
	
}
