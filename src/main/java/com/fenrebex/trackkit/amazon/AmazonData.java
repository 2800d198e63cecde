/*
 * Carries the object key, bucket path, local file and optional content type that AmazonS3Manager
 * needs for one transfer; the two constructors differ only in how the bucket and content type are
 * chosen.
 */
package com.fenrebex.trackkit.amazon;

import java.io.File;

public class AmazonData {

	private String name = null;
	private String bucket = null;
	private String contentType = null;
	private File file = null;

	public static enum BUCKET_TYPE {
		IMAGE, SOUND, TRACK
	}

	public AmazonData(String name, String bucket, File file) {
		this.name = name;
		this.bucket = bucket;
		this.file = file;
	}

	/**
	 * TRACK sets only the bucket, so its content type stays null, as it does with the String
	 * constructor.
	 */
	public AmazonData(String name, BUCKET_TYPE type, File file) {
		this.name = name;
		this.file = file;
		switch (type) {
		case IMAGE:
			bucket = "tracks_test/images";
			contentType = "image/jpeg";
			break;
		case SOUND:
			bucket = "tracks_test/audio";
			contentType = "audio/mpeg";
			break;
		case TRACK:
			bucket = "tracks_test";
			break;
		default:
			break;
		}
	}

	public String getName() {
		return name;
	}

	public String getBucket() {
		return bucket;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

}
