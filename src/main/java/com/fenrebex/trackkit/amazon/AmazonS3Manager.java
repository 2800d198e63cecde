/*
 * Runs S3 downloads and uploads as Android background tasks through one TransferManager held by
 * the single enum constant. download and upload copy an AmazonData's file, bucket and key into a
 * fresh Downloader or Uploader and start it. Each task reports progress, success and cancellation
 * to its handler, and the downloader also reports S3 errors. Only the most recently started task
 * of each kind is kept, so cancel reaches just those two.
 */
package com.fenrebex.trackkit.amazon;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;

public enum AmazonS3Manager {

	INSTANCE;

	private final String ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	private final String SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	private TransferManager transferManager = null;

	/**
	 * Builds the shared TransferManager when the enum constant is first used; a failure is only
	 * logged and leaves transferManager null, so later transfers fail inside their own try blocks.
	 */
	AmazonS3Manager() {
		try {
			transferManager = new TransferManager(new BasicAWSCredentials(
					ACCESS_KEY_ID, SECRET_KEY));
			// trackkit.s3.endpoint points the client at another S3 server, e.g. one on this machine
			String endpoint = System.getProperty("trackkit.s3.endpoint");
			if (endpoint != null) {
				transferManager.getAmazonS3Client().setEndpoint(endpoint);
				// Path-style access puts the bucket in the URL path instead of the host name.
				transferManager.getAmazonS3Client().setS3ClientOptions(
						new S3ClientOptions().withPathStyleAccess(true));
			}
		} catch (Exception e) {
			new Debugger(e);
		}
	}

	private Downloader downloader = null;
	private Uploader uploader = null;

	/**
	 * Replaces any earlier downloader reference without cancelling it; the key is the task's
	 * single argument. A failure while starting, including a null downloadData, is only logged and
	 * no callback fires.
	 */
	public void download(AmazonData downloadData,
			AmazonS3DownloadHandler delegate) {
		try {
			downloader = new Downloader();
			downloader.setOutputFile(downloadData.getFile());
			downloader.setBucket(downloadData.getBucket());
			downloader.setDelegate(delegate);
			downloader.execute(downloadData.getName());
		} catch (Exception e) {
			new Debugger(e);
		}
	}

	/**
	 * Does nothing for null data; otherwise starts an Uploader the same way download starts a
	 * Downloader, also passing the content type.
	 */
	public void upload(AmazonData downloadData, AmazonS3UploadHandler delegate) {
		if (downloadData != null) {
			try {
				uploader = new Uploader();
				uploader.setInputFile(downloadData.getFile());
				uploader.setBucket(downloadData.getBucket());
				uploader.setDelegate(delegate);
				uploader.setContentType(downloadData.getContentType());
				uploader.execute(downloadData.getName());
			} catch (Exception e) {
				new Debugger(e);
			}
		}
	}

	/**
	 * Flags each running task as cancelled and aborts its transfer if one exists yet;
	 * cancel(false) does not interrupt the worker, so the abort is what ends waitForCompletion.
	 */
	public void cancel() {
		try {
			if (downloader != null
					&& downloader.getStatus() == AsyncTask.Status.RUNNING) {
				downloader.cancel(false);
				if (downloader.download != null) {
					downloader.download.abort();
				}
			}
			if (uploader != null
					&& uploader.getStatus() == AsyncTask.Status.RUNNING) {
				uploader.cancel(false);
				if (uploader.upload != null) {
					uploader.upload.abort();
				}
			}
		} catch (Exception e) {
			new Debugger(e);
		}
	}

	private class Downloader extends AsyncTask<String, Integer, Void> {

		private File outputFile;
		/**
		 * Written by the worker thread and read by cancel() and onCancelled, hence volatile.
		 */
		private volatile Download download = null;
		private AmazonS3DownloadHandler delegate = null;
		private String bucket = null;
		/**
		 * Set when the download fails; it stops onPostExecute from reporting success.
		 */
		private boolean downloadError = false;

		public void setDelegate(AmazonS3DownloadHandler delegate) {
			this.delegate = delegate;
		}

		public void setBucket(String bucket) {
			this.bucket = bucket;
		}

		public void setOutputFile(File outputFile) {
			this.outputFile = outputFile;
		}

		/**
		 * Runs on the worker thread: starts the transfer into outputFile, then blocks until it
		 * ends. Errors set downloadError so onPostExecute skips successful; a cancelled task never
		 * reaches onPostExecute, so the handler hears cancel from here.
		 */
		protected Void doInBackground(String... filename) {
			try {
				try {
					download = transferManager.download(this.bucket,
							filename[0], this.outputFile);
				} catch (final AmazonS3Exception e) {
					this.downloadError = true;
					if (delegate != null) {
						Activity activity = (Activity) LSApplication
								.getActivityContext();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								switch (e.getStatusCode()) {
								// Both 403 and 404 are reported as NOT_FOUND with the same
								// localized message; any other status becomes INTERNET_ERROR with
								// the exception's own message.
								case 403:
									delegate.error(
											AmazonS3DownloadHandler.AMAZON_S3_LOAD_ERRORS.NOT_FOUND,
											LSApplication
													.getAppContext()
													.getString(
															R.string.cant_get_data));
									break;
								case 404:
									delegate.error(
											AmazonS3DownloadHandler.AMAZON_S3_LOAD_ERRORS.NOT_FOUND,
											LSApplication
													.getAppContext()
													.getString(
															R.string.cant_get_data));
									break;
								default:
									delegate.error(
											AmazonS3DownloadHandler.AMAZON_S3_LOAD_ERRORS.INTERNET_ERROR,
											e.getMessage());
									break;
								}
							}
						});
					}
					return null;
				}
				download.addProgressListener(new ProgressListener() {
					public void progressChanged(ProgressEvent progressEvent) {
						// Event code 0 marks a plain byte-transfer progress event
						if (progressEvent.getEventCode() == 0) {
							publishProgress((int) download.getProgress()
									.getPercentTransferred());
						}
					}
				});
				// Blocks the worker until the transfer ends or cancel() aborts it.
				if (isCancelled()) {
					download.abort();
				}
				download.waitForCompletion();
				if (isCancelled()) {
					if (this.delegate != null) {
						this.delegate.cancel();
					}
				}
			} catch (Exception e) {
				// Any failure marks the task as failed; if the task was also cancelled the handler
				// gets cancel, otherwise the failure is only logged.
				this.downloadError = true;
				if (isCancelled() && this.delegate != null) {
					this.delegate.cancel();
				}
				new Debugger(e);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... percent) {
			if (this.delegate != null) {
				this.delegate.updateProgress(percent[0]);
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (download != null) {
					download.abort();
				}
			} catch (Exception e) {
				new Debugger(e);
			}
		}

		/**
		 * Reached only for tasks that were not cancelled; success is reported unless an error was
		 * recorded.
		 */
		protected void onPostExecute(Void result) {
			if (this.delegate != null && !downloadError) {
				this.delegate.successful();
			}
		}
	}

	/**
	 * Same lifecycle as Downloader.
	 */
	private class Uploader extends AsyncTask<String, Integer, Void> {

		private File inputFile;
		private volatile Upload upload = null;
		private boolean uploadError = false;
		private AmazonS3UploadHandler delegate = null;
		private String bucket = null;
		private String contentType = null;

		public void setDelegate(AmazonS3UploadHandler delegate) {
			this.delegate = delegate;
		}

		public void setBucket(String bucket) {
			this.bucket = bucket;
		}

		public void setInputFile(File inputFile) {
			this.inputFile = inputFile;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		/**
		 * Builds a put request with the stored content type and a public-read ACL, so the object
		 * can be read without credentials, then waits like Downloader. Failures here are only
		 * logged and never passed to the handler's error method.
		 */
		protected Void doInBackground(String... filename) {
			try {
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentType(this.contentType);
				PutObjectRequest putObjectRequest = new PutObjectRequest(
						this.bucket, filename[0], this.inputFile);
				putObjectRequest.setMetadata(metadata);
				putObjectRequest
						.setCannedAcl(CannedAccessControlList.PublicRead);
				upload = transferManager.upload(putObjectRequest);
				upload.addProgressListener(new ProgressListener() {
					public void progressChanged(ProgressEvent progressEvent) {
						// Event code 0 marks a plain byte-transfer progress event
						if (progressEvent.getEventCode() == 0) {
							publishProgress((int) upload.getProgress()
									.getPercentTransferred());
						}
					}
				});
				// Catches a cancel() that arrived before upload was assigned, as in Downloader.
				if (isCancelled()) {
					upload.abort();
				}
				upload.waitForCompletion();
				if (isCancelled()) {
					if (this.delegate != null) {
						this.delegate.cancel();
					}
				}
			} catch (Exception e) {
				this.uploadError = true;
				if (isCancelled() && this.delegate != null) {
					this.delegate.cancel();
				}
				new Debugger(e);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... percent) {
			if (this.delegate != null) {
				this.delegate.updateProgress(percent[0]);
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (upload != null) {
					upload.abort();
				}
			} catch (Exception e) {
				new Debugger(e);
			}
		}

		protected void onPostExecute(Void result) {
			if (this.delegate != null && !uploadError) {
				this.delegate.successful();
			}
		}
	}
}
