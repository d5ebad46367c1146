/*
 * Models a service user and its client-side session. Parsing goes through a static id-keyed cache,
 * so every response about one id updates a single shared User in place. Static calls send JSON
 * through RestClient; create and signin store the returned user as currentUser and pass its token
 * to RestClient. signinFromToken restores the same state from saved values without a request, and
 * signout clears both.
 */
package com.pellavo.api;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = 7456765573639740438L;

	/**
	 * Holds one User per id, so references kept elsewhere see every later parse of that id.
	 */
	private static Hashtable<Integer, User> idMap = new Hashtable<Integer, User>();
	/**
	 * Null when signed out; set only by create, signin and signinFromToken.
	 */
	private static User currentUser;

	private int id;
	private String password;
	private Date createdAt;
	private int score;
	private String email;
	private String authenticationToken;
	private String name;
	private Integer yob;
	private String location;
	private String website;
	private String bio;
	private Boolean gender;
	private String avatar;

	private List<Post> recentPosts = new ArrayList<Post>();

	private User(int uid){
		id = uid;
	}

	public static User getFromCache(int uid){
		return idMap.get(uid);
	}

	/**
	 * Creates and registers a bare User holding only the id when none is cached; later parsing
	 * fills in the rest.
	 */
	static User getOrCreateFromCache(int uid){
		User user = getFromCache(uid);
		if(user == null){
			user = new User(uid);
			idMap.put(uid, user);
		}
		return user;
	}

	public int getId(){
		return id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getAuthenticationToken(){
		return authenticationToken;
	}

	public void setEmail(String email){
		this.email = email;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setAuthenticationToken(String token){
		this.authenticationToken = token;
	}

	public String getAvatar(){
		return getAvatar(48);
	}

	/**
	 * Appends the size and the number of whole hours since the epoch, so the URL changes once an
	 * hour; e.g. size 48 at 7,200,000 ms gives avatar + "48&date=2".
	 */
	public String getAvatar(int size){
		return avatar + size + "&date=" + (System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS);
	}

	public void setAvatar(String avatar){
		this.avatar = avatar;
	}

	public Integer getYob() {
		return yob;
	}

	public Boolean getGender() {
		return gender;
	}

	public String getLocation() {
		return location;
	}

	public String getWebsite() {
		return website;
	}

	public String getBio() {
		return bio;
	}

	public void setYob(Integer yob) {
		this.yob = yob;
	}

	public void setGender(Boolean gender) {
		this.gender = gender;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public List<Post> getRecentPosts() {
		return recentPosts;
	}

	public void setRecentPosts(List<Post> recentPosts) {
		this.recentPosts = recentPosts;
	}

	/**
	 * Sorts by Post's natural order only if the list held posts before, e.g. 3 existing plus 2 new
	 * gives 5 > 2.
	 */
	private void addRecentPosts(List<Post> posts){
		this.recentPosts.addAll(posts);
		if(this.recentPosts.size() > posts.size())
			Collections.sort(this.recentPosts);
	}
	
	/**
	 * Expects a JSON array of objects that each wrap the user under a "user" key; any failure
	 * becomes a RestException.
	 */
	protected static List<User> parseMany(String response) throws RestException {
		try {
			JSONArray jsonArray = new JSONArray(response);
			ArrayList<User> users = new ArrayList<User>();
			for(int i = 0; i < jsonArray.length(); i++){
				users.add(parse(jsonArray.getJSONObject(i).getJSONObject("user")));
			}
			return users;
		} catch(Exception e){
			throw new RestException("Invalid Location from server side", e);
		}
	}

	protected static User parseOne(String response) throws RestException {
		try {
			return parse(new JSONObject(response));
		} catch(Exception e){
			throw new RestException("Invalid response from server side", e);
		}
	}
	
	/**
	 * id and name are required and throw if missing; avatar is reset on every parse and is null
	 * when its key is absent. The optional fields are left unchanged when absent, and location
	 * through gender are cleared by an explicit JSON null.
	 */
	protected static User parse(JSONObject jsonObject) throws ParseException, JSONException, RestException {
		User user = getOrCreateFromCache(jsonObject.getInt("id"));
		user.setAvatar(jsonObject.optString("avatar", null));
		user.setName(jsonObject.getString("name"));
		if(jsonObject.has("location"))
			user.setLocation(jsonObject.isNull("location") ? null : jsonObject.getString("location"));
		if(jsonObject.has("website"))
			user.setWebsite(jsonObject.isNull("website") ? null : jsonObject.getString("website"));
		if(jsonObject.has("bio"))
			user.setBio(jsonObject.isNull("bio") ? null : jsonObject.getString("bio"));
		if(jsonObject.has("yob"))
			user.setYob(jsonObject.isNull("yob") ? null : jsonObject.getInt("yob"));
		if(jsonObject.has("gender"))
			user.setGender(jsonObject.isNull("gender") ? null : jsonObject.getBoolean("gender"));

		if(jsonObject.has("score"))
			user.setScore(jsonObject.getInt("score"));
		if(jsonObject.has("email"))
			user.setEmail(jsonObject.getString("email"));
		if(jsonObject.has("authentication_token"))
			user.setAuthenticationToken(jsonObject.getString("authentication_token"));
		if(jsonObject.has("created_at"))
			user.setCreatedAt(RestClient.parseDate(jsonObject.getString("created_at")));
		// The array is read back as JSON text and handed to Post.parseMany, which replaces the
		// list rather than adding to it.
		if(jsonObject.has("recent_posts"))
			user.setRecentPosts(Post.parseMany(jsonObject.getString("recent_posts")));

		return user;
	}

	/**
	 * GET /users/{uid}.json; the result is the cached instance for that id, updated from the
	 * response.
	 */
	public static User find(int uid) throws RestException {
		return parseOne(RestClient.get("/users/" + uid));
	}

	/**
	 * The response is ignored; the method returns true or throws.
	 */
	public static boolean merge(int oldId, String oldPwd) throws RestException {
		try {
			RestClient.put("/me/merge", new JSONObject()
				.put("from_user", new JSONObject()
					.put("id", oldId)
					.put("password", oldPwd))
				.toString());
			return true;
		} catch(JSONException e){
			throw new RestException("Unable to merge user", e);
		}
	}

	public static boolean create(String email, String password, String name, String bio) throws RestException {
		try {
			currentUser = parseOne(RestClient.post("/users", 
				new JSONObject().put("user", new JSONObject()
					.put("email", email)
					.put("password", password)
					.put("name", name)
					.put("bio", bio))
				.toString()));
			RestClient.setAuthToken(currentUser.getAuthenticationToken());
			return true;
		} catch(JSONException e){
			throw new RestException("Invalid User", e);
		}
	}

	/**
	 * org.json drops a key whose value is null, so null arguments are left out of the body; the
	 * password is sent twice, as password and password_confirmation.
	 */
	public static boolean update(String email, String password, String name, String location, String website, String bio, Integer yob, Boolean gender) throws RestException {
		try {
			RestClient.put("/users",
				new JSONObject().put("user", new JSONObject()
					.put("email", email)
					.put("password", password)
					.put("password_confirmation", password)
					.put("name", name)
					.put("location", location)
					.put("website", website)
					.put("bio", bio)
					.put("yob", yob)
					.put("gender", gender))
				.toString());
			return true;
		} catch(JSONException e){
			throw new RestException("Invalid response", e);
		}
	}

	public static boolean signin(String email, String password) throws RestException {
		try {
			currentUser = parseOne(RestClient.post("/users/sign_in", 
				new JSONObject().put("user", new JSONObject()
					.put("email", email)
					.put("password", password))
				.toString()));
			RestClient.setAuthToken(currentUser.getAuthenticationToken());
			return true;
		} catch(JSONException e){
			throw new RestException("Authentication failed", e);
		}
	}

	/**
	 * Sends no request: a token of 10 characters or fewer, or an id of 0 or less, returns false
	 * and changes nothing.
	 */
	public static boolean signinFromToken(String token, int id, String email, String name){
		if(token != null && token.length() > 10 && id > 0){
			RestClient.setAuthToken(token);
			currentUser = getOrCreateFromCache(id);
			currentUser.setAuthenticationToken(token);
			currentUser.setEmail(email);
			currentUser.setName(name);
			return true;
		} else {
			return false;
		}
	}

	public static boolean signout(){
		currentUser = null;
		RestClient.removeAuthToken();
		return true;
	}

	public static User getCurrentUser(){
		return currentUser;
	}

	public static int getCurrentUserId(){
		// -1 stands for signed out, because the check uses currentUser rather than the token.
		return currentUser == null ? -1 : currentUser.getId();
	}
	
}
