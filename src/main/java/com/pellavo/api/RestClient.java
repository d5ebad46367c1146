/*
 * Wraps one shared Apache HttpClient for a JSON REST service and holds all of its state in static
 * fields. startup builds the client once, and the get, post, put and delete helpers each build a
 * URI from a path, send it through execute, and return the body text or throw RestException. The
 * shared state is the client, the auth token that a request interceptor reads on every call, and a
 * UTC date format used by parseDate and formatDate. startup must run before any request or date
 * use, and shutdown releases the pooled connections until the next startup.
 */
package com.pellavo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pellavo.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RestClient {

	private static final String TAG = "-----------RestClient-----------";
	/**
	 * Scheme name used both to register the socket factory in startup and to build every URI, so
	 * the two always agree.
	 */
	private static final String PROTOCOL = "http";
	/**
	 * Suffix added to each path by the two-argument constructURI, so get("/users/5") requests
	 * /users/5.json; getText and getUrl pass an empty suffix instead.
	 */
	private static final String FORMAT = ".json";

	public static final String HOST = "service.example";
	public static final int PORT = 80;

	private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

	private static final int SOCKET_TIMEOUT = 20000;
	private static final int BUFFER_SIZE = 8192;
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Null until startup and again after shutdown; every request helper dereferences it.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * Read by the request interceptor on each request; null or empty means requests go out without
	 * credentials.
	 */
	private static String mAuthToken = null;

	private static final ResponseHandler<String> mResponseHandler = new ResponseHandler<String>(){
		public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
			final StatusLine statusLine = response.getStatusLine();
			final HttpEntity entity = response.getEntity();

			// Any status of 300 or more counts as an error, redirects included, since startup
			// turns redirect following off; a 302 becomes an HttpResponseException with code 302
			// and the body text as message, or the reason phrase when there is no body.
			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),
						(entity == null) ? statusLine.getReasonPhrase() : EntityUtils.toString(entity));
			} else {
				// A success with no entity yields null rather than an empty string.
				return (entity == null) ? null : EntityUtils.toString(entity);
			}
		}
	};

	/**
	 * The pattern ends in a literal Z, not a zone field, so the zone set in startup decides how
	 * text is read and written; before startup the device's default zone applies.
	 */
	private static final DateFormat REST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private RestClient(){}

	/**
	 * Must run before any request; it also fixes the shared date format to UTC.
	 */
	public static void startup(Context context){
		REST_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

		final HttpParams params = new BasicHttpParams();

		// set connection timeout & socket timeout
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
		// Pooled connections are reused without HttpClient's stale-connection check before each
		// request.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// disable redirect
		HttpClientParams.setRedirecting(params, false);

		// set user agent
		HttpProtocolParams.setUserAgent(params, buildUserAgent(context));

		// set content charset
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// set protocol HTTP 1.1
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// register http scheme
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only plain HTTP on the fixed port is registered, which matches the URIs constructURI
		// builds.
		schemeRegistry.register(new Scheme(PROTOCOL, PlainSocketFactory.getSocketFactory(), PORT));

		// construct thread safe client
		final ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		// The thread-safe manager pools connections so tasks and services on different threads can
		// share this one client.
		httpClient = new DefaultHttpClient(connManager, params);

		httpClient.addRequestInterceptor(new CurlLogger());
		// Index 0 puts this ahead of the other request interceptors, so the auth state already
		// holds the token when the client's own authentication step builds the Authorization
		// header, without waiting for a challenge.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor(){
			public void process(final HttpRequest request, final HttpContext context)
					throws HttpException, IOException {
				// The token goes out as the Basic user name with a fixed password string; an empty
				// token leaves the request unauthenticated.
				if(mAuthToken != null && mAuthToken.length() > 0){
					final AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(new UsernamePasswordCredentials(mAuthToken, "X"));
				}
			}
		}, 0);
	}

	/**
	 * App name resource plus package version name and code, e.g. name App, version 1.2 and code 7
	 * give "App/1.2(7) Android (gzip)"; if the package lookup fails, "unknown" takes the version's
	 * place.
	 */
	private static String buildUserAgent(Context context){
		String userAgent;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent = context.getResources().getString(R.string.app_name) + "/" +
					packageInfo.versionName + "(" + packageInfo.versionCode + ") Android (gzip)";
		} catch (PackageManager.NameNotFoundException ex) {
			userAgent = context.getResources().getString(R.string.app_name) +
					"/unknown Android (gzip)";
		}

		return userAgent;
	}

	/**
	 * Reads back the value startup stored, so it needs a live client.
	 */
	public static String getUserAgent(){
		return HttpProtocolParams.getUserAgent(httpClient.getParams());
	}

	public static void setAuthToken(String token){
		mAuthToken = token;
	}

	public static String getAuthToken(){
		return mAuthToken;
	}

	public static void removeAuthToken(){
		mAuthToken = null;
	}

	/**
	 * A second call does nothing, since the first leaves httpClient null; startup is needed again
	 * before further requests.
	 */
	public static void shutdown(){
		if(httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	/**
	 * Maps every failure to RestException: HTTP errors keep the handler's exception as cause, I/O
	 * failures get a network message, and anything else is wrapped with its own message.
	 */
	private static String execute(HttpUriRequest req) throws RestException {
		long start = System.currentTimeMillis();

		try {

			// The handler reads the entity fully into a string, which frees the pooled connection
			// for the next request.
			return mResponseHandler.handleResponse(httpClient.execute(req));

		} catch(HttpResponseException hre) {
			throw new RestException(hre);
		} catch(IOException ioe) {
			throw new RestException("Network error, make sure you have internet connection.", ioe);
		} catch(Throwable t){
			throw new RestException(t);
		} finally {

			// Logs the pool size and elapsed milliseconds on success and failure alike.
			Log.d(TAG, ((ThreadSafeClientConnManager)httpClient.getConnectionManager()).getConnectionsInPool() + "----" +
					(System.currentTimeMillis() - start) + "---- milliseconds to hear back from: " + req.getURI().toString());
		}
	}

	// SimpleDateFormat is not thread-safe, and tasks and services parse and format at once.
	public static synchronized Date parseDate(String s) {
		// Null, empty or blank input returns null without a parse attempt; unparseable text logs a
		// warning and also returns null.
		if (s == null || s.trim().length() == 0) return null;

		Date date = null;

		try {
			date = REST_DATE_FORMAT.parse(s);
		} catch (Exception e) {
			Log.w(TAG, "Unable to parse date: " + s);
		}

		return date;
	}

	public static synchronized String formatDate(Date dateTime) {
		// Null in, null out; otherwise the text follows the pattern in the zone startup set.
		return (dateTime == null) ? null : REST_DATE_FORMAT.format(dateTime);
	}

	/**
	 * Empty suffix, so the path is sent exactly as given, with no .json and no query.
	 */
	public static String getText(String url) throws RestException{
		return execute(new HttpGet(constructURI(url, null, "")));
	}
	
	public static String get(String url) throws RestException {
		return get(url, null);
	}

	/**
	 * params become a UTF-8 form-encoded query after the .json path, e.g. page=2 and q=a b give
	 * ?page=2&q=a+b.
	 */
	public static String get(String url, List<NameValuePair> params) throws RestException {
		return execute(new HttpGet(constructURI(url, params)));
	}
	
	/**
	 * Only a non-empty body gets the JSON content type and a signature header; null or "" sends a
	 * bare POST.
	 */
	public static String post(String url, String content) throws RestException {
		try {
			final HttpPost httpPost = new HttpPost(constructURI(url, null));
			if(content != null && content.length() > 0){
				httpPost.setEntity(new StringEntity(content, HTTP.UTF_8));
				httpPost.setHeader("Content-type", CONTENT_TYPE);
				// The signature is computed over the same string sent as the body.
				httpPost.setHeader("signature", signature(content));
			}
			return execute(httpPost);
		} catch(UnsupportedEncodingException e){
			throw new RestException(e);
		}
	}

	public static String put(String url) throws RestException{
		return put(url, null);
	}
	
	/**
	 * The response body is read and discarded.
	 */
	public static void delete(String url) throws RestException {
		execute(new HttpDelete(constructURI(url, null)));
	}
	
	/**
	 * Same steps as post, but no signature header is added.
	 */
	public static String put(String url, String content) throws RestException {
		try {
			final HttpPut httpPut = new HttpPut(constructURI(url, null));
			if(content != null && content.length() > 0){
				httpPut.setEntity(new StringEntity(content, HTTP.UTF_8));
				httpPut.setHeader("Content-type", CONTENT_TYPE);
			}
			return execute(httpPut);
		} catch(UnsupportedEncodingException e){
			throw new RestException(e);
		}
	}

	/**
	 * Absolute URL for a path with no .json suffix, or null when the path cannot form a valid URI.
	 */
	public static String getUrl(String urlPath){
		try {
			return constructURI(urlPath, null, "").toString();
		} catch(RestException re){
			return null;
		}
	}

	private static URI constructURI(String urlPath, List<NameValuePair> params) throws RestException {
		return constructURI(urlPath, params, FORMAT);
	}

	/**
	 * Example: path "/users/5" with FORMAT gives a URI on HOST and PORT with path /users/5.json; a
	 * null params list leaves the query off.
	 */
	private static URI constructURI(String urlPath, List<NameValuePair> params, String format) throws RestException {
		try {
			String queryString = params != null ? URLEncodedUtils.format(params, HTTP.UTF_8) : null;
			return URIUtils.createURI(PROTOCOL, HOST, PORT,
					urlPath + format, queryString, null);
		} catch(URISyntaxException e){
			// Syntax errors become a RestException naming the path.
			throw new RestException("Invalid URI: " + urlPath, e);
		}
	}

	/**
	 * The request interceptor that logs the current request in cURL format.
	 */
	final static class CurlLogger implements HttpRequestInterceptor{

		/**
		 * Only logs; it never changes the request.
		 */
		public void process(HttpRequest request, HttpContext context) throws IOException {
			if (request instanceof HttpUriRequest) {
				Log.d(TAG, toCurl((HttpUriRequest) request));
			}
		}

		/**
		 * Generates a cURL command for the given request, with credentials and body masked.
		 */
		private String toCurl(HttpUriRequest request) throws IOException {
			StringBuilder builder = new StringBuilder();

			builder.append("curl ");

			// Any Authorization header is logged by name with its value hidden; all other headers
			// appear in full.
			for (Header header: request.getAllHeaders()) {
				builder.append("--header \"");
				if ("Authorization".equalsIgnoreCase(header.getName())) {
					builder.append(header.getName()).append(": [REDACTED]");
				} else {
					builder.append(header.toString().trim());
				}
				builder.append("\" ");
			}

			URI uri = request.getURI();

			// If this is a wrapped request, use the URI from the original
			// request instead.
			if (request instanceof RequestWrapper) {
				// The wrapper's own URI can be relative once the client rewrites it, so the
				// original's absolute URI makes a runnable command.
				HttpRequest original = ((RequestWrapper) request).getOriginal();
				if (original instanceof HttpUriRequest) {
					uri = ((HttpUriRequest) original).getURI();
				}
			}

			builder.append('"');
			builder.append(uri);
			builder.append('"');

			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest =
						(HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				// Non-repeatable bodies are skipped, since reading them here would consume what
				// the client still has to send.
				if (entity != null && entity.isRepeatable()) {
					// An unknown length of -1 also falls in this branch and gets the placeholder.
					if (entity.getContentLength() < 1024) {
						// the body may carry passwords, so it is not written out
						builder.append(" --data-ascii '")
								.append("[REDACTED]")
								.append("'");
					} else {
						builder.append(" [TOO MUCH DATA TO INCLUDE]");
					}
				}
			}

			return builder.toString();
		}
	}

	/**
	 * SHA-1 over a fixed prefix followed by the body in UTF-8, encoded with the Base64 helper;
	 * either checked exception yields null.
	 */
	private static String signature(String content){
		String signature;

		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			digester.update(("SIGNATURE_SECRET--" + content).getBytes(HTTP.UTF_8));
			signature = Base64.encode(digester.digest());
		} catch(NoSuchAlgorithmException e){
			signature = null;
		} catch(UnsupportedEncodingException e){
			signature = null;
		}
		return signature;
	}

	public static final String ASSET_BASE_URL = "http://assets.service.example/images/";
}
