/*
 * Round-trip tests of AmazonS3Manager against an S3Proxy server backed by jclouds' in-memory
 * "transient" blob store, which is started once for the class on a free port. The manager finds
 * the server through the trackkit.s3.endpoint system property. Calls records handler callbacks,
 * and its await pumps the Robolectric main looper until the first callback arrives. One test
 * uploads a file, downloads it and compares the bytes; the other downloads a key that was never
 * uploaded.
 */
package com.fenrebex.trackkit.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Uploads and downloads through AmazonS3Manager against s3proxy's in-memory store. */
@RunWith(RobolectricTestRunner.class)
public class AmazonS3ManagerTest {

	/**
	 * Shared by all tests in the class; started in startS3Proxy and stopped in stopS3Proxy.
	 */
	private static S3Proxy s3Proxy;

	@BeforeClass
	public static void startS3Proxy() throws Exception {
		// "transient" is jclouds' in-memory store, so every blob is lost when the class finishes.
		BlobStoreContext context = ContextBuilder.newBuilder("transient")
				.build(BlobStoreContext.class);
		// AmazonData's buckets are "tracks_test/...": the S3 bucket is tracks_test, the rest goes
		// into the key
		context.getBlobStore().createContainerInLocation(null, "tracks_test");
		// Port 0 lets the system choose; getPort then gives the real port used in the endpoint
		// property.
		s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:0")).build();
		s3Proxy.start();
		System.setProperty("trackkit.s3.endpoint",
				"http://127.0.0.1:" + s3Proxy.getPort());
	}

	@AfterClass
	public static void stopS3Proxy() throws Exception {
		s3Proxy.stop();
	}

	/** Records the calls a handler gets. */
	private static class Calls implements AmazonS3UploadHandler, AmazonS3DownloadHandler {
		/**
		 * Holds callbacks in arrival order; progress updates are not recorded, so a successful
		 * transfer shows only "successful".
		 */
		final List<String> calls = new ArrayList<>();

		public void cancel() { calls.add("cancel"); }
		public void successful() { calls.add("successful"); }
		public void updateProgress(Integer percent) { }
		/**
		 * The error type is stored by its enum name, for example NOT_FOUND.
		 */
		public void error(AMAZON_S3_UPLOAD_ERRORS type, String error) { calls.add("" + type); }
		public void error(AMAZON_S3_LOAD_ERRORS type, String error) { calls.add("" + type); }

		/** Runs the main looper until a call arrives, at most 20 seconds. */
		List<String> await() throws InterruptedException {
			// 2000 rounds of 10 ms each give a 20-second limit; idling runs whatever is queued on
			// the main looper before each sleep, and the loop stops at the first recorded call.
			for (int i = 0; i < 2000 && calls.isEmpty(); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			// On timeout the list is empty, so the caller's assertion fails with "[]".
			return calls;
		}
	}

	@Test
	public void uploadedImageDownloadsWithTheSameBytes() throws Exception {
		// 100000 bytes of (i * 31) cut to a byte: a pattern that repeats every 256 bytes and is
		// not all zeros.
		byte[] image = new byte[100000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 31);
		}
		File in = new File(AdditionalFunctions.trackKitDirectory(), "in.jpg");
		Files.write(in.toPath(), image);
		Calls up = new Calls();
		AmazonS3Manager.INSTANCE.upload(new AmazonData("photo.jpg",
				AmazonData.BUCKET_TYPE.IMAGE, in), up);
		assertEquals("[successful]", up.await().toString());

		File out = new File(AdditionalFunctions.trackKitDirectory(), "out.jpg");
		Calls down = new Calls();
		// Same name and bucket type as the upload, so the same key is read into a different file.
		AmazonS3Manager.INSTANCE.download(new AmazonData("photo.jpg",
				AmazonData.BUCKET_TYPE.IMAGE, out), down);
		assertEquals("[successful]", down.await().toString());
		assertArrayEquals(image, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void missingKeyIsNotFound() throws Exception {
		// An activity context is registered with LSApplication before this download.
		LSApplication.setActivityContext(Robolectric.buildActivity(Activity.class).setup().get());
		Calls down = new Calls();
		AmazonS3Manager.INSTANCE.download(new AmazonData("missing.jpg",
				AmazonData.BUCKET_TYPE.IMAGE,
				new File(AdditionalFunctions.trackKitDirectory(), "missing.jpg")), down);
		assertEquals("[NOT_FOUND]", down.await().toString());
	}
}
