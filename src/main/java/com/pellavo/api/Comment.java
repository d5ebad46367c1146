/*
 * Models a comment on a post, inheriting content, address, date and location from ContentResource.
 * Instances are kept per id in a static table, so parsing the same id again updates the existing
 * object in place, and every holder of that reference sees the new values. The only way to create
 * one is through parse, via parseOne or parseMany. like, dislike and report post to the server and
 * then add one to the matching local counter.
 */
package com.pellavo.api;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends ContentResource {

	private static final long serialVersionUID = 7234363203279408987L;

	/**
	 * Shared for the life of the process; this class never removes entries from it.
	 */
	private static Hashtable<Integer, Comment> idMap = new Hashtable<Integer, Comment>();

	private int id;
	private int postId;
	private int userId;
	private int commentReportsCount;
	private int commentLikesCount;
	private int commentDislikesCount;
	private User user;
	
	/**
	 * Private, so every instance is created by getOrCreateFromCache and is registered under its
	 * id.
	 */
	private Comment(int id) {
		this.id = id;
	}

	/**
	 * Returns null for an id that has not been parsed yet.
	 */
	public static Comment getFromCache(int id) {
		return idMap.get(id);
	}

	/**
	 * On a miss it stores the new instance before returning it, so later lookups of the same id
	 * return the same object.
	 */
	private static Comment getOrCreateFromCache(int id) {

		Comment comment = getFromCache(id);

		if (comment == null)
			idMap.put(id, comment = new Comment(id));

		return comment;
	}

	public int getId() {
		return id;
	}
	
	public int getPostId() {
		return postId;
	}
	
	public void setPostId(int postId) {
		this.postId = postId;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCommentReportsCount() {
		return commentReportsCount;
	}

	public void setCommentReportsCount(int commentReportsCount) {
		this.commentReportsCount = commentReportsCount;
	}

	public int getCommentLikesCount() {
		return commentLikesCount;
	}

	public void setCommentLikesCount(int commentLikesCount) {
		this.commentLikesCount = commentLikesCount;
	}

	public int getCommentDislikesCount() {
		return commentDislikesCount;
	}

	public void setCommentDislikesCount(int commentDislikesCount) {
		this.commentDislikesCount = commentDislikesCount;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String toString() {
		return getContent();
	}

	protected static List<Comment> parseMany(String json) throws RestException {
		try {
			JSONArray ary = new JSONArray(json);
			List<Comment> comments = new ArrayList<Comment>();
			for (int i = 0; i < ary.length(); ++i)
				comments.add(parse(ary.getJSONObject(i)));
			return comments;
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}

	protected static Comment parseOne(String json) throws RestException {
		try {
			return parse(new JSONObject(json));
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}
	
	/**
	 * lat and lon use optDouble with no fallback and so become NaN when absent. The reports count
	 * is never read here, so it keeps any earlier local value. When there is no user key, the user
	 * set by an earlier parse of the same id is kept. The nested user object is turned back into a
	 * string and parsed by User.parseOne.
	 */
	private static Comment parse(JSONObject json) throws ParseException, JSONException, RestException {

		Comment c = getOrCreateFromCache(json.getInt("id"));
		
		c.setContent(json.getString("content"));
		c.setAddress(json.isNull("address") ? null : json.getString("address"));
		c.setCreatedAt(RestClient.parseDate(json.getString("created_at")));
		c.setLat(json.optDouble("lat"));
		c.setLon(json.optDouble("lon"));
		c.setUserId(json.getInt("user_id"));
		c.setPostId(json.getInt("post_id"));
		c.setCommentLikesCount(json.getInt("comment_likes_count"));
		c.setCommentDislikesCount(json.getInt("comment_dislikes_count"));
		if (json.has("user")) {
			c.setUser(User.parseOne(json.getString("user")));
		}
		return c;
	}
	
	public static List<Comment> subscribedByUserSince(long since) throws RestException {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		// since is in epoch milliseconds and is sent as a compact date-time string that ends with
		// the time zone.
		query.add(new BasicNameValuePair("since", DateFormat.format("yyyyMMddkkmmssz", since).toString()));
		return parseMany(RestClient.get("/comments/forme", query));
	}

	/**
	 * The counter changes only after the post returns without throwing; the result is always true,
	 * and failures arrive as RestException.
	 */
	public boolean like() throws RestException {
		RestClient.post("/comments/" + getId() + "/comment_likes", null);
		setCommentLikesCount(getCommentLikesCount() + 1);
		return true;
	}

	public boolean dislike() throws RestException {
		RestClient.post("/comments/" + getId() + "/comment_dislikes", null);
		setCommentDislikesCount(getCommentDislikesCount() + 1);
		return true;
	}

	public boolean report() throws RestException {
		RestClient.post("/comments/" + getId() + "/comment_reports", null);
		setCommentReportsCount(getCommentReportsCount() + 1);
		return true;
	}

}
