/*
 * Sends a video through PicasaClient.upload with its own target, so it shares that method's
 * timeouts, its Slug header and its throwing on an error status.
 */
package com.pellavo.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a video to the video host the way PicasaClient uploads a picture; the reply body is the
 * video's URL, http://www.youtube.com/v/<id>.
 */
public final class YouTubeClient {
	private static final String UPLOAD_URL = "http://uploads.youtube.com/upload";

	private YouTubeClient() { }

	public static String upload(File file, String contentType, String name, long length) throws IOException {
		return PicasaClient.upload(UPLOAD_URL, file, contentType, name);
	}
}
