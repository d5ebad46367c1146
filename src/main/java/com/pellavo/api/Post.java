/*
 * Models a map post and has two life cycles. Posts from the server are parsed from JSON and kept
 * per id in a static table, so repeated fetches update a single object. Pending posts are made
 * locally with build, stored in a SQLite table through DatabaseHelper (insert, query, destroy,
 * clear), and sent by save, which first uploads any local image or video file and then posts the
 * JSON. The interaction methods call a REST endpoint and then adjust the local counters, the
 * comment list or the subscription flag. The media URL is turned into sized thumbnail URLs by
 * host-specific rules.
 */
package com.pellavo.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pellavo.common.util.PicasaClient;
import com.pellavo.common.util.YouTubeClient;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends ContentResource {

	private static final long serialVersionUID = -555334286801300569L;

	/**
	 * Shared for the life of the process; only posts parsed from server JSON go in, and built or
	 * database-loaded posts stay out.
	 */
	private static Hashtable<Integer, Post> idMap = new Hashtable<Integer, Post>();

	private int id;
	private int markerId;
	private int userId;
	private int likesCount;
	private int dislikesCount;
	private int reportsCount;
	private int commentsCount;
	/**
	 * Set from JSON by parse, and locally by subscribe, unsubscribe and createComment.
	 */
	private boolean subscribed;
	/**
	 * Remote media URL. image and video below hold local file paths waiting for upload;
	 * uploadMedia replaces media with the uploaded URL and clears the path it used.
	 */
	private String media;
	/**
	 * This list is owned by the post, and setComments, addComment and removeComment change it in
	 * place. parse can still set commentsCount from JSON without filling the list.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private User user;

	private String image;
	private String video;

	/**
	 * Private; build passes 0 to mark a post the server has not assigned an id to.
	 */
	private Post(int id) {
		this.id = id;
	}

	public static Post getFromCache(int id) {
		return idMap.get(id);
	}

	private static Post getOrCreateFromCache(int id) {

		Post post = getFromCache(id);

		if (post == null)
			idMap.put(id, post = new Post(id));

		return post;
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getMarkerId() {
		return markerId;
	}

	public void setMarkerId(int markerId) {
		this.markerId = markerId;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getDislikesCount() {
		return dislikesCount;
	}

	public void setDislikesCount(int dislikesCount) {
		this.dislikesCount = dislikesCount;
	}

	public int getReportsCount() {
		return reportsCount;
	}

	public void setReportsCount(int reportsCount) {
		this.reportsCount = reportsCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	private void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	/**
	 * rank is likes minus dislikes plus comments minus three times reports; e.g. 2 likes, 1
	 * dislike, 0 comments and 1 report give 2-1+0-3=-2, so 0.7; zero gives 0.85 and any positive
	 * rank gives 1.0.
	 */
	public float getScale() {
		int rank = getLikesCount() - getDislikesCount() + getCommentsCount() - getReportsCount() * 3; 
		return rank == 0 ? 0.85f : rank > 0 ? 1.0f : 0.7f;
	}

	public String getImageTiny() {
		return imageForSize("tiny", 48);
	}

	public String getImageThumb() {
		return imageForSize("thumb", 90);
	}

	public String getImageMedium() {
		return imageForSize("medium", 320);
	}
	
	/**
	 * media must be non-null, since contains is called on it directly. The first matching host
	 * rule wins. For YouTube, .../v/abc at size 90 becomes img host .../vi/abc/2.jpg and at 320
	 * becomes .../0.jpg. The third rule adds _t only at size 60 or below, so tiny gets it and
	 * thumb does not. Unknown hosts return media unchanged.
	 */
	private String imageForSize(String name, int size) {
		return
			media.contains("oilspill_photos") ?
				media.replace("original", name) :
			(media.contains("ggpht.com") || media.contains("googleusercontent.com")) ?
				media + "?imgmax=" + size		:				// Picasa
			media.contains("labucketbrigade") ?
				(size > 60 ? media : media.replace(".jpg", "_t.jpg")) :
			media.contains("youtube") ?
				media.replace("http://www.youtube.com/v/", "http://img.youtube.com/vi/") + (size > 150 ? "/0" : "/2") + ".jpg" :	// YouTube
			media;
	}

	/**
	 * Rewrites a YouTube /v/ URL to the vnd.youtube: scheme, e.g. .../v/abc gives vnd.youtube:abc;
	 * any other value, null included, is returned as is.
	 */
	public String getMediaLink() {
		return hasMedia() && media.contains("youtube") ? media.replace("http://www.youtube.com/v/", "vnd.youtube:") : media;
	}

	/**
	 * More than five characters are required, so null, empty and very short strings all count as
	 * no media.
	 */
	public boolean hasMedia() {
		return media != null && media.length() > 5;
	}

	public boolean isPlayable() {
		return hasMedia() && media.contains("youtube");	
	}

	/**
	 * Copies the items into the owned list instead of keeping the argument, so a list obtained
	 * earlier from getComments stays current; the count becomes the new size.
	 */
	private void setComments(List<Comment> comments) {
		this.comments.clear();
		this.comments.addAll(comments);
		setCommentsCount(comments.size());
	}

	private void addComment(Comment c) {
		comments.add(c);
		setCommentsCount(getCommentsCount() + 1);
	}

	private void removeComment(Comment c) {
		comments.remove(c);
		// The count drops by one on every call, whatever remove returned.
		setCommentsCount(getCommentsCount() - 1);
	}

	public String toString() {
		return getContent();
	}

	protected static ArrayList<Post> parseMany(String json) throws RestException {
		try {
			JSONArray ary = new JSONArray(json);
			ArrayList<Post> posts = new ArrayList<Post>();
			for (int i = 0; i < ary.length(); ++i)
				posts.add(parse(ary.getJSONObject(i)));
			return posts;
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}

	protected static Post parseOne(String json) throws RestException {
		try {
			return parse(new JSONObject(json));
		}
		catch (Exception e) {
			throw new RestException("Invalid Response from server side", e);
		}
	}
	
	/**
	 * content, lat, lon, marker_id, user_id and the four counts are required. Dates are set only
	 * when present, so a cached post keeps its earlier dates otherwise. media comes from the image
	 * key and is null when that key is absent. Comments and user are replaced only when their keys
	 * are present.
	 */
	private static Post parse(JSONObject json) throws ParseException, JSONException, RestException {

		Post p = getOrCreateFromCache(json.getInt("id"));
		
		p.setContent(json.getString("content"));
		p.setAddress(json.isNull("address") ? null : json.getString("address"));
		p.setMedia(json.optString("image", null));
		if (json.has("created_at"))
			p.setCreatedAt(RestClient.parseDate(json.getString("created_at")));
		if (json.has("updated_at"))
			p.setUpdatedAt(RestClient.parseDate(json.getString("updated_at")));
		p.setLat(json.getDouble("lat"));
		p.setLon(json.getDouble("lon"));
		p.setMarkerId(json.getInt("marker_id"));
		p.setUserId(json.getInt("user_id"));
		p.setLikesCount(json.getInt("likes_count"));
		p.setDislikesCount(json.getInt("dislikes_count"));
		p.setReportsCount(json.getInt("reports_count"));
		p.setCommentsCount(json.getInt("comments_count"));
		p.setSubscribed(json.optBoolean("subscribed", false));
		if (json.has("comments")) {
			p.setComments(Comment.parseMany(json.getString("comments")));
		}
		if (json.has("user")) {
			p.setUser(User.parseOne(json.getString("user")));
		}
		return p;
	}
	
	public static List<Post> all(int lat1, int lon1, int lat2, int lon2, int channelId, int since) throws RestException {
		return parseMany(allRaw(lat1, lon1, lat2, lon2, channelId, since));
	}

	/**
	 * Coordinates come in as microdegrees and go out as degrees through float division, e.g.
	 * 29951065 gives about 29.951065; float keeps about seven significant digits, so the last
	 * digits can round. since is sent only when positive, so 0 requests everything.
	 */
	public static String allRaw(int lat1, int lon1, int lat2, int lon2, int channelId, int since) throws RestException {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("lat1", String.valueOf(lat1 / 1E6F)));
        query.add(new BasicNameValuePair("lon1", String.valueOf(lon1 / 1E6F)));
        query.add(new BasicNameValuePair("lat2", String.valueOf(lat2 / 1E6F)));
        query.add(new BasicNameValuePair("lon2", String.valueOf(lon2 / 1E6F)));
        query.add(new BasicNameValuePair("channel_id", String.valueOf(channelId)));
        if (since > 0)
        	query.add(new BasicNameValuePair("since", String.valueOf(since)));
		return RestClient.get("/posts", query);
	}

	/**
	 * Sends no query parameters.
	 */
	public static List<Post> allByUserId(int userId) throws RestException {
		return parseMany(RestClient.get("/users/" + userId + "/posts", null));
	}

	public static Post get(int id) throws RestException {
		return parseOne(RestClient.get("/posts/" + id));
	}

	public static List<Post> myPosts() throws RestException {
		return parseMany(RestClient.get("/me/my_posts"));
	}

	public static List<Post> engagedPosts() throws RestException {
		return parseMany(RestClient.get("/me/engaged_posts"));
	}

	public static List<Post> subscribedPosts() throws RestException {
		return parseMany(RestClient.get("/me/subscribed_posts"));
	}

	/**
	 * The upload runs first so that getMedia returns the uploaded URL when the JSON is built. The
	 * result is the post parsed from the response, which is the cached instance for the server id,
	 * not this object.
	 */
	public Post save() throws RestException {
		try {
			uploadMedia();
			return parseOne(RestClient.post(
						"/posts", 
						new JSONObject()
							.put("post", 
								new JSONObject()
									.put("content", getContent())
									.put("marker_id", getMarkerId())
									.put("address", getAddress())
									.put("created_at", getCreatedAt())
									.put("lat", getLat())
									.put("lon", getLon())
									.put("image", getMedia()))
							.toString()));
		}
		catch (JSONException e) {
			// Only the JSON building can throw JSONException; REST and upload failures already
			// arrive as RestException.
			throw new RestException("Invalid Post", e);
		}
	}

	/**
	 * Sets id 0 and zero counts; nothing goes to the cache, the database or the server until
	 * insert or save.
	 */
	public static Post build(String content, double lat, double lon, int markerId, String address, String media, 
							 String image, String video, Date createdAt) {
		Post p = new Post(0);
		p.setContent(content);
		p.setMarkerId(markerId);
		p.setAddress(address);
		p.setMedia(media);
		p.setImage(image);
		p.setVideo(video);
		p.setLat(lat);
		p.setLon(lon);
		p.setCreatedAt(createdAt);
		return p;
	}

	/**
	 * The new comment is appended locally and the post is marked subscribed only after the server
	 * returns it.
	 */
	public Comment createComment(String content, double lat, double lon, String address) throws RestException {
		try {
			JSONObject json = new JSONObject().put("comment", new JSONObject().put("content", content).put("address", address).put("lat", lat).put("lon", lon));
			Comment newComment = Comment.parseOne(RestClient.post("/posts/" + getId() + "/comments", json.toString()));
			addComment(newComment);
			setSubscribed(true);
			return newComment;
		}
		catch (JSONException e) {
			throw new RestException("Invalid Comment", e);
		}
	}

	/**
	 * The local list and count change only after the delete request returns without throwing.
	 */
	public boolean deleteComment(Comment c) throws RestException {
		RestClient.delete("/comments/" + c.getId());
		removeComment(c);
		return true;
	}

	/**
	 * Replaces the local list and count with whatever the server returns.
	 */
	public void fetchComments() throws RestException {
		setComments(Comment.parseMany(RestClient.get("/posts/" + getId() + "/comments")));
	}

	public boolean like() throws RestException {
		RestClient.post("/posts/" + getId() + "/likes", null);
		setLikesCount(getLikesCount() + 1);
		return true;
	}

	public boolean dislike() throws RestException {
		RestClient.post("/posts/" + getId() + "/dislikes", null);
		setDislikesCount(getDislikesCount() + 1);
		return true;
	}

	public boolean report() throws RestException {
		RestClient.post("/posts/" + getId() + "/reports", null);
		setReportsCount(getReportsCount() + 1);
		return true;
	}

	/**
	 * Only the server copy is deleted; the cache entry and this object are left as they are.
	 */
	public boolean delete() throws RestException {
		RestClient.delete("/posts/" + getId());
		return true;
	}

	public boolean subscribe() throws RestException {
		RestClient.post("/posts/" + getId() + "/subscribe", null);
		setSubscribed(true);
		return true;
	}

	public boolean unsubscribe() throws RestException {
		RestClient.delete("/posts/" + getId() + "/unsubscribe");
		setSubscribed(false);
		return true;
	}

	/**
	 * An image takes precedence, so at most one file is uploaded per call. Each path is cleared
	 * only after its upload succeeds, so a later save retries a failed upload. Images go up as
	 * JPEG and videos as 3GP. Any failure, I/O included, is wrapped in RestException.
	 */
	private void uploadMedia() throws RestException {
		try {
			if (image != null) {
				File toUpload = new File(image);
				setMedia(PicasaClient.uploadImage(toUpload, "image/jpeg", toUpload.getName(), toUpload.length()));
				image = null;
			}
			else if (video != null) {
				File toUpload = new File(video);
				setMedia(YouTubeClient.upload(toUpload, "video/3gp", toUpload.getName(), toUpload.length()));
				video = null;
			}
		}
		catch (Exception e) {
			throw new RestException("unable to upload media", e);
		}
	}

	//
	// Local Database Support
	//

	static final String TABLE_NAME = "pending_posts";

	/**
	 * The schema uses ID as its primary key; the inherited _ID name is not used as a column.
	 */
	interface Columns extends BaseColumns {
		String ID = "id";
		String MARKER_ID = "marker_id";
		String LAT = "lat";
		String LON = "lon";
		String ADDRESS = "address";
		String CONTENT = "content";
		String MEDIA = "media";
		String CREATED_AT = "created_at";
		String IMAGE = "image";
		String VIDEO = "video";

		String DEFAULT_SORT_ORDER = "created_at";

		String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pellavo.pending_post";
		String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pellavo.pending_post";

		Uri CONTENT_URI = Uri.parse("content://com.pellavo.android.provider/" + TABLE_NAME);
	}

	/**
	 * Returns every pending row in ascending created_at order. Each row becomes a new Post that is
	 * not put in the cache.
	 */
	public static List<Post> query() {

		List<Post> posts = new ArrayList<Post>();
		
		Cursor cursor =
			DatabaseHelper.getReadable().query(
				TABLE_NAME,
				null /* columns */,
				null /* selection, */,
				null /* selectionValues */,
				null /* groupBy */,
				null /* having */,
				Columns.DEFAULT_SORT_ORDER);
		
		while (cursor.moveToNext())
			posts.add(parse(cursor));
		
		cursor.close();
		
		return posts;
	}

	/**
	 * createdAt must be non-null, because it is stored as epoch milliseconds. The id becomes the
	 * new row id, which SQLite reports as -1 when the insert fails.
	 */
	public long insert() {

		ContentValues values = new ContentValues();

		values.put(Columns.MARKER_ID, getMarkerId());
		values.put(Columns.LAT, getLat());
		values.put(Columns.LON, getLon());
		values.put(Columns.CONTENT, getContent());
		values.put(Columns.ADDRESS, getAddress());
		values.put(Columns.MEDIA, getMedia());
		values.put(Columns.CREATED_AT, getCreatedAt().getTime());
		values.put(Columns.IMAGE, getImage());
		values.put(Columns.VIDEO, getVideo());

		id = (int)DatabaseHelper.getWritable().insert(TABLE_NAME, null, values);

		return getId();
	}

	/**
	 * Returns true only when exactly one row was removed.
	 */
	public boolean destroy() {
		return DatabaseHelper.getWritable().delete(TABLE_NAME, Columns.ID + " = " + getId(), null) == 1;
	}
	
	/**
	 * Deletes every pending row and returns how many rows were removed.
	 */
	public static int clear() {
		return DatabaseHelper.getWritable().delete(TABLE_NAME, null, null);
	}
	
	/**
	 * lat and lon are read with getFloat, so they come back at float precision rather than as the
	 * doubles that were stored.
	 */
	private static Post parse(Cursor cursor) {

		Post post = new Post(cursor.getInt(cursor.getColumnIndex(Columns.ID)));

		post.setMarkerId(cursor.getInt(cursor.getColumnIndex(Columns.MARKER_ID)));
		post.setLat(cursor.getFloat(cursor.getColumnIndex(Columns.LAT)));
		post.setLon(cursor.getFloat(cursor.getColumnIndex(Columns.LON)));
		post.setContent(cursor.getString(cursor.getColumnIndex(Columns.CONTENT)));
		post.setAddress(cursor.getString(cursor.getColumnIndex(Columns.ADDRESS)));
		post.setMedia(cursor.getString(cursor.getColumnIndex(Columns.MEDIA)));
		post.setImage(cursor.getString(cursor.getColumnIndex(Columns.IMAGE)));
		post.setVideo(cursor.getString(cursor.getColumnIndex(Columns.VIDEO)));
		post.setCreatedAt(new Date(cursor.getLong(cursor.getColumnIndex(Columns.CREATED_AT))));

		return post;
	}

	/**
	 * id is an INTEGER PRIMARY KEY, which makes it an alias of the SQLite rowid, so the value
	 * insert returns is the value in this column.
	 */
	static String getSchema() {
		return
			"CREATE TABLE " + TABLE_NAME + " (" +
			 Columns.ID + " INTEGER PRIMARY KEY," +
			 Columns.MARKER_ID + " INTEGER," +
			 Columns.LAT + " FLOAT," +
			 Columns.LON + " FLOAT," +
			 Columns.CONTENT + " TEXT," +
			 Columns.ADDRESS + " TEXT," +
			 Columns.MEDIA + " TEXT," +
			 Columns.CREATED_AT + " INTEGER," +
			 Columns.IMAGE + " TEXT," +
			 Columns.VIDEO + " TEXT" +
			");";
	}

}
