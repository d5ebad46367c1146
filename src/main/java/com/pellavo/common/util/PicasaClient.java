/*
 * Posts one file in a single HTTP request and returns the reply as the hosted address. uploadImage
 * fixes the target, while upload takes it as a parameter so YouTubeClient can reuse it. Each call
 * builds its own client and shuts it down afterwards, so no connection outlives the call.
 */
package com.pellavo.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Uploads a picture to the photo host: the file's bytes are POSTed to UPLOAD_URL with its content
 * type and a Slug header holding the file name, and the reply body is the hosted image URL, such
 * as http://lh3.ggpht.com/abc.jpg.
 */
public final class PicasaClient {
	private static final String UPLOAD_URL = "http://upload.ggpht.com/upload";
	private static final int TIMEOUT = 60000;

	private PicasaClient() { }

	public static String uploadImage(File file, String contentType, String name, long length) throws IOException {
		return upload(UPLOAD_URL, file, contentType, name);
	}

	/**
	 * Posts the file and gives the trimmed reply body; an error status throws.
	 */
	static String upload(String url, File file, String contentType, String name) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Both the connect timeout and the wait between reads are 60 s, so a stalled upload
			// fails with an exception instead of hanging.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			HttpPost post = new HttpPost(url);
			post.setHeader("Slug", name);
			post.setEntity(new FileEntity(file, contentType));
			// BasicResponseHandler throws for a status of 300 or more and otherwise returns the
			// body; trim drops surrounding whitespace such as a trailing newline.
			return client.execute(post, new BasicResponseHandler()).trim();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
