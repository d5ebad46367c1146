/*
 * Holds the fields that posts and comments share as plain getters and setters. It adds two derived
 * views: microdegree coordinates for the map, and a newest-first ordering.
 */
package com.pellavo.api;

import java.io.Serializable;
import java.util.Date;

/**
 * What posts and comments share: text, place and times. The natural order is newest first by
 * createdAt; a missing createdAt counts as the oldest.
 */
public abstract class ContentResource implements Serializable, Comparable<ContentResource> {

	private static final long serialVersionUID = 2468013579246801357L;

	private String content;
	private String address;
	private double lat;
	private double lon;
	private Date createdAt;
	private Date updatedAt;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * Degrees times a million, rounded: lat 29.93 gives 29930000, the integer form that map
	 * GeoPoints take.
	 */
	public int getLatE6() {
		return (int) Math.round(lat * 1E6);
	}

	public int getLonE6() {
		return (int) Math.round(lon * 1E6);
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Compares createdAt in millis, with a null as 0. A post created at 2000 ms against one at
	 * 1000 ms gives -1, so a sort puts the newer first and undated items last; equal times give 0.
	 */
	public int compareTo(ContentResource other) {
		long mine = createdAt == null ? 0L : createdAt.getTime();
		long theirs = other.createdAt == null ? 0L : other.createdAt.getTime();
		return mine > theirs ? -1 : mine < theirs ? 1 : 0;
	}
}
