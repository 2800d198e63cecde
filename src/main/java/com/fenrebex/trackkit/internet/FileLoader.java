/*
 * Downloads the content at a URL into a local file on an AsyncTask background thread and reports
 * progress, completion, cancellation or failure to a FileLoaderHandler delegate. load saves the
 * target file and starts a Loader only when both the file and the delegate are set; otherwise
 * nothing starts and no callback fires. Loader copies the stream in 1 KB chunks and returns any
 * exception as its result instead of throwing it. Its UI-thread callbacks pass that result to the
 * delegate and then clear the loader reference, which is what isLoading reads.
 */
package com.fenrebex.trackkit.internet;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileLoader {

    /**
     * Shared with the running Loader, which writes into it on the background thread and passes it
     * to compleat on success.
     */
    private File outputFile = null;
    private FileLoaderHandler delegate = null;
    /**
     * Non-null from load until onPostExecute or onCancelled sets it back to null, so isLoading is
     * true for exactly that span.
     */
    private Loader loader = null;

    public FileLoader() {}

    public FileLoader(FileLoaderHandler delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(FileLoaderHandler delegate) {
        this.delegate = delegate;
    }

    /**
     * This method start the process of downloading file.
     * @param URL - file URL address.
     * @param outputFile - instance of file to save downloaded data. Folder must exist.
     */
    public void load(URL URL, File outputFile) {
        this.outputFile = outputFile;
        if (outputFile != null && delegate != null) {
            loader = new Loader();
            // AsyncTask.execute must be called on the UI thread, so load must be called there as
            // well.
            loader.execute(URL);
        }
    }

    public void cancel() {
        if (loader != null) {
            // cancel(false) does not interrupt the thread: the read loop notices isCancelled
            // between chunks, and AsyncTask then calls onCancelled instead of onPostExecute.
            loader.cancel(false);
        }
    }

    public boolean isLoading() {
        return loader != null;
    }

    /**
     * Ignores IOException so that closing in the finally block cannot replace the result the task
     * already returned.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    private class Loader extends AsyncTask<URL, Integer, Exception> {

        @Override
        protected Exception doInBackground(URL... URLs) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = URLs[0];
                // This connection is used only to read the content length; the bytes come from a
                // separate stream opened by url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(outputFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // On cancel the chunk just read is dropped before it is written, and the loop
                    // stops.
                    if (isCancelled()) break;
                    total += count;
                    // Percent of the reported content length. For example, 4096 of 8192 bytes
                    // gives 50. No length reported (-1) gives no progress.
                    if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return null;
            } catch (Exception e) {
                // Any exception, runtime ones included, becomes the task result, and onPostExecute
                // sends it to delegate.error.
                return e;
            } finally {
                // Also runs after the streams were closed on the success path; closing them again
                // is harmless.
                closeQuietly(output);
                closeQuietly(input);
            }
        }

        @Override
        protected void onCancelled() {
            delegate.canceled();
            loader = null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception == null) {
                delegate.compleat(outputFile);
            } else {
                delegate.error(exception);
            }
            loader = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            delegate.progressChange(values[0]);
        }
    }
}
