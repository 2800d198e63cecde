/*
 * Callbacks for an upload: progress percent, success and cancellation, plus an error method with
 * two categories.
 */
package com.fenrebex.trackkit.amazon;

public interface AmazonS3UploadHandler {

	public static enum AMAZON_S3_UPLOAD_ERRORS {
		INTERNET_ERROR, ERROR
	}

	public void cancel();

	public void successful();

	public void updateProgress(Integer percent);

	public void error(AMAZON_S3_UPLOAD_ERRORS type, String error);
}
