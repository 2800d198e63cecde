/*
 * Callbacks AmazonS3Manager fires for a download: progress percent, success, cancellation, or an
 * error category with message.
 */
package com.fenrebex.trackkit.amazon;

public interface AmazonS3DownloadHandler {

	public static enum AMAZON_S3_LOAD_ERRORS {
		TIME_TO_SKEWED, NOT_FOUND, INTERNET_ERROR, ERROR
	}

	public void cancel();

	public void successful();

	public void updateProgress(Integer percent);

	public void error(AMAZON_S3_LOAD_ERRORS type, String error);
}
