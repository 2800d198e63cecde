package com.fenrebex.trackkit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;

import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File containing many different methods used to work with files on SD card
 */
public abstract class AdditionalFunctions {

    // name of base directory for TrackKit files on SD card
    private final static String BASE_DIR_NAME = "trackkit";

    // Some arrays for storing different constants
    // labels of different activity types
    public static int[] activityTypes = {R.string.driving, R.string.riding, R.string.atv, R.string.walking,
            R.string.hiking, R.string.running, R.string.cycling, R.string.motorcycle, R.string.swimming,
            R.string.windsurfing, R.string.boating, R.string.skiing, R.string.climbing, R.string.flying,
            R.string.train, R.string.geocaching};

    // Different times of sensor interval updates
    public static int[] sensorInterval = {1, 5, 10, 30, 60};

    // Numerical values and String array with labels of 9 time intervals possible choosed
    public static int[] frequency = {1, 5, 10, 30, 60, 300, 600, 1800, 3600};
    /**
     * Each label matches the value at the same index in frequency, e.g. index 4 is 60 seconds
     * shown as "1 min", so the two arrays must change together.
     */
    public static String[] frequencyString = {"1 sec", "5 sec", "10 sec", "30 sec",
            "1 min", "5 min", "10 min", "30 min", "1 h"};


    /**
     * Deletes all folders from SD card starting from fileOrDirectory
     *
     * @param fileOrDirectory file of start directory
     */
    public static void deleteDir(File fileOrDirectory) {
        // Children are removed first because File.delete() removes a directory only when it is
        // empty.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteDir(child);

        fileOrDirectory.delete();
    }

    /**
     * Copies all files from <b>tracks</b> directory on SD card to placed in <b>outputDir</b>, except
     * of files ended with <b>".json"</b>
     *
     * @param trackDirName name of the directory from which files are going to be copied
     * @param outputDir directory which is going to be the destination of process
     */
    public static void copyContentOfTrack(String trackDirName, File outputDir) {
        // The source is the per-track folder under "tracks" in the TrackKit base directory.
        File tracksDir = new File(trackKitDirectory(), "tracks/" + trackDirName);

        // Interface used to accept every file with an extension except JSON files
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // A dot at index 0 does not count as an extension, so ".nomedia" and names without
                // a dot are rejected. The test is case-sensitive, so "a.json" is skipped but
                // "a.JSON" is copied.
                if (filename.lastIndexOf('.') > 0) {
                    // get last index for '.' char
                    int lastIndex = filename.lastIndexOf('.');

                    // get extension
                    if (!filename.substring(lastIndex).equals(".json"))
                        return true;
                }
                return false;
            }
        };

        // A missing track directory copies nothing and leaves outputDir untouched.
        if (tracksDir.exists() && tracksDir.isDirectory()) {
            // get all the files from a directory
            File[] fList = tracksDir.listFiles(filter);
            for (File file : fList) {
                // Each file keeps its name, and an existing destination file of that name is
                // overwritten.
                copyFile(file, new File(outputDir, file.getName()));
            }
        }
    }

    /**
     * Method for moving file from one location to another and removing it from source. It's
     * an adaptation of copyFile() method below.
     *
     * @param inputFile first file
     * @param outputFile second file
     * @return true if a copy process was successful, otherwise false
     */
    public static boolean moveFile(File inputFile, File outputFile) {
        InputStream in = null;
        OutputStream out = null;
        // The source is deleted only after the output was written and closed without an exception,
        // so a failed copy leaves the source in place. The return value reflects the copy, not the
        // result of delete().
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            // Only the `read` bytes of each chunk are written, because the last chunk is usually
            // shorter than the buffer.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);

            in.close();

            // write the output file
            out.flush();
            out.close();

            // With ownerOnly set to false these flags apply to every user, not just the owner.
            outputFile.setExecutable(true, false);
            outputFile.setReadable(true, false);
            outputFile.setWritable(true, false);
            // delete the original file
            inputFile.delete();

            return true;
        } catch (Exception ignore) {
            // On failure both streams are closed as far as possible, and a partly written output
            // file can remain.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException ignored) { }
        }

        return false;
    }

    /**
     * Method for copying file from one location to another with leaving it in source. It's
     * an adaptation of moveFile() method above.
     *
     * @param inputFile first file
     * @param outputFile second file
     * @return true if a copy process was successful, otherwise false
     */
    public static boolean copyFile(File inputFile, File outputFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // A missing source returns false without creating the output. Any exception during the
            // copy also returns false.
            if(inputFile.exists()) {
                in = new FileInputStream(inputFile);
                out = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);

                in.close();

                // write the output file
                out.flush();
                out.close();

                outputFile.setExecutable(true, false);
                outputFile.setReadable(true, false);
                outputFile.setWritable(true, false);

                return true;
            }
        } catch (Exception ignore) {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) { }
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) { }
        }

        return false;
    }

    /**
     * Return size in bytes of folder with <b>file</b>
     *
     * @param file directory path
     * @return size in bytes
     */
    public static long getFileFolderSize(File file) {
        // Lengths of regular files are summed recursively and directory entries add nothing. A
        // path that does not exist gives 0.
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile())
                    size += child.length();
                else
                    size += getFileFolderSize(child);
            }
        } else if (file.isFile())
            size += file.length();

        return size;
    }

    /**
     * Return main TrackKit folder on SD card
     *
     * @return main TrackKit folder on SD card
     */
    public static File trackKitDirectory() {
        File base;
        try {
            // The directory and the ".nomedia" marker, which keeps media scanners out, are only
            // created when the marker is missing. On any exception null is returned, so callers
            // must handle null.
            base = new File(getBaseStorage(), BASE_DIR_NAME);
            // If ".nomedia" flag file doesn't exist in main TrackKit directory
            File flagFile = new File(base, ".nomedia");
            if(!flagFile.exists()) {
                //Then create ones
                base.mkdir();
                flagFile.createNewFile();
            }
        } catch (Exception ignore) {
            new Debugger(ignore);
            base = null;
        }
        return base;
    }

    /**
     * Return logs directory for TrackKit application
     *
     * @return logs directory for TrackKit application
     */
    public static File trackKitLogDirectory() {
        File logDir;

        try {
            // Only the path is built here, and the logs directory is not created.
            logDir = new File(getBaseStorage(), BASE_DIR_NAME + "/logs/");
        } catch (Exception ignore) {
            new Debugger(ignore);
            logDir = null;
        }

        return logDir;
    }

    /**
     * Generate MD5 Sum for text
     *
     * @param text text for generating MD5 check sum
     * @return MD5 sums for text
     */
    public final static String md5(final String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on it. Null text or any failure yields "".
            digest.update(text.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff", not
                // "ffffffff". The loop pads single digits, e.g. 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception ignore) {
            new Debugger(ignore);
        }

        return "";
    }

    private static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * The stream is read to its end in 4 KB chunks and is not closed here, so the caller owns it.
     * Read errors are caught and give "".
     */
    public static String md5(InputStream is) throws IOException {
        String ret = "";
        try {
            byte[] bytes = new byte[4096];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int read;
            while ((read = is.read(bytes)) != -1) {
                digest.update(bytes, 0, read);
            }
            byte[] messageDigest = digest.digest();

            StringBuilder sb = new StringBuilder(32);

            for (byte b : messageDigest) {
                // The high nibble is written first. Masking with 0x0f discards the sign bits from
                // the shift, e.g. byte 0xAB (-85) gives 'a' then 'b'.
                sb.append(hexDigits[(b >> 4) & 0x0f]);
                sb.append(hexDigits[b & 0x0f]);
            }

            ret = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Method used for resizing image to preview
     *
     * @param strSrcFile  string that contain full path of flie to resize
     * @param destFile destination file
     */
    public final static void resizeImageToPreview(String strSrcFile, File destFile) {
        // If either argument is null, nothing is written.
        if (strSrcFile != null && destFile != null)
            try {
                Bitmap src = BitmapFactory.decodeFile(strSrcFile);

                if (src != null) {

                    // Resize
                    Bitmap newImage = Bitmap.createScaledBitmap(src, 100, 100, true);

                    // Thumbnail is saved as JPEG
                    FileOutputStream fw = new FileOutputStream(destFile);
                    newImage.compress(Bitmap.CompressFormat.JPEG, 90, fw);
                    fw.close();
                }
            } catch (Exception e) {
                new Debugger(e);
            }
    }

    /**
     * Method for resizing image to 1280 depending on which edge of photo is larger
     *
     * @param src Bitmap of photo that is going to be resized
     * @return Bitmap of resized photo
     */
    public final static Bitmap resizeImageTo1280(Bitmap src) {
        // The longer edge becomes 1280 and smaller images are enlarged, e.g. 4000x3000 gives
        // 1280x960. A square image takes the else branch. A null src gives null.
        Bitmap newImage = null;
        try {
            // Resize value
            int height, width;

            // Determine if it's landscape or portrait
            if(src.getHeight() > src.getWidth()) {
                // Height goes to 1280 while width is proportional to it
                height = 1280;
                // The int cast truncates, e.g. 3000x4000 gives 960x1280.
                width = (int)(src.getWidth() * (1280.0 / src.getHeight()));
            } else {
                // Width goes to 1280 while height is proportional to it
                width = 1280;
                height = (int)(src.getHeight() * (1280.0 / src.getWidth()));
            }
            // Resize
            newImage = Bitmap.createScaledBitmap(src, width, height, true);
        }catch (Exception ignore){
            new Debugger(ignore);
            newImage = null;
        }

        return newImage;
    }

    public static int getExifOrientationAttribute(File f) {
        // 0 is returned when f is null or the file cannot be read, which differs from
        // ORIENTATION_NORMAL returned for a missing tag.
        int orientation = 0;

        if (f != null)
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }catch (Exception ignore){
            new Debugger(ignore);
            orientation = 0;
        }

        return orientation;
    }

    /**
     * The file is overwritten in place as a JPEG at quality 80. If decoding fails, the file is
     * left untouched.
     */
    public static void rotateImageFileFromOrientation(File f, int orientation) {
        try {
            if (f != null) {
                Bitmap tmpBmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (tmpBmp != null) tmpBmp = rotateBitmapFromOrientation(tmpBmp, orientation);
                if (tmpBmp != null) AdditionalFunctions.saveBitmap(tmpBmp, f);
            }
        } catch (Exception e) {
            new Debugger(e);
        }
    }

    public static void rotateImageFileFromOrientation(File f, int orientation, int angle) {
        try {
            if (f != null) {
                Bitmap tmpBmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (tmpBmp != null) tmpBmp = rotateBitmapFromOrientation(tmpBmp, orientation, angle);
                if (tmpBmp != null) AdditionalFunctions.saveBitmap(tmpBmp, f);
            }
        } catch (Exception e) {
            new Debugger(e);
        }
    }

    /**
     * Only the 90, 180 and 270 orientations rotate. Flipped, transposed and other values return
     * the source itself.
     */
    public static Bitmap rotateBitmapFromOrientation(Bitmap source, int orientation) {

        // Without a rotating orientation the source is returned unchanged
        Bitmap newImage = source;

        try {
            if (source == null)
                return null;

            // If orientation is portrait, then it's just rotation of image
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                // Create matrix for rotation
                Matrix matrix = new Matrix();

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    newImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    newImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    newImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                }
            }
        } catch (Exception e) {
            new Debugger(e);
            newImage = null;
        }

        return newImage;
    }

    /**
     * A new bitmap is always created, even for zero rotation. Angles add modulo 360, e.g.
     * deviceRotation 270 with ROTATE_180 gives 450 % 360 = 90.
     */
    public static Bitmap rotateBitmapFromOrientation(Bitmap source, int orientation, int deviceRotation) {

        Bitmap newImage = null;

        try {
            if (source == null)
                return null;

            // Create matrix for rotation
            Matrix matrix = new Matrix();
            int rotation = deviceRotation;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = deviceRotation + 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = deviceRotation + 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = deviceRotation + 270;
            }

            matrix.postRotate(rotation % 360);
            newImage = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        } catch (Exception e) {
            new Debugger(e);
            newImage = null;
        }

        return newImage;
    }

    public final static Bitmap createTrackKitBitmap(Bitmap src, int orientation) {

        Bitmap newImage = null;
        try {
            if (src == null)
                return null;

            // Resizing comes before rotating, so the rotation works on an image whose longer edge
            // is 1280 pixels. If the resize fails, null is returned.
            newImage = resizeImageTo1280(src);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                // Create matrix for rotation
                Matrix matrix = new Matrix();

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(), newImage.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(), newImage.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(), newImage.getHeight(), matrix, true);
                }
            }
        } catch (Exception ignore) {
            new Debugger(ignore);
            newImage = null;

        }
        return newImage;
    }

    /**
     * Save Bitmap array to certain location on SD card
     *
     * @param src Bitmap array
     * @param destFile destination path on SD card
     * @throws IOException
     */
    public static void saveBitmap(Bitmap src, File destFile) throws IOException {
        OutputStream fOut = null;
        try {
            // The bitmap is written as a JPEG at quality 80. Open and compress errors are logged,
            // not thrown, so only close() can raise IOException.
            fOut = new FileOutputStream(destFile);

            src.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

        } catch (Exception ignore) {
            new Debugger(ignore);
        } finally {
            if (fOut != null)
                fOut.close();
        }

    }

    public static float convertSpToPixels(float sp, Context context) {
        float pixel = 0;
        try {
            // For example 14 sp at scaledDensity 2.0 gives 28 px. A null context or other failure
            // gives 0.
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            pixel = sp * scaledDensity;
        } catch (Exception e) {
            new Debugger(e);
        }
        return pixel;
    }

    public static Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {

        Bitmap bitmap = null;
        try {
            Resources resources = gContext.getResources();
            float scale = resources.getDisplayMetrics().density;
            // A resource that does not decode to a bitmap gives null, and the resulting exception
            // makes the method return null.
            bitmap = BitmapFactory.decodeResource(resources, gResId);

            android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);

            // new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text color - white
            paint.setColor(Color.WHITE);
            // text size in pixels
            paint.setTextSize((int) (12 * scale));

            // draw text to the Canvas center
            RectF bounds = new RectF();
            bounds.right = paint.measureText(gText, 0, gText.length());
            bounds.bottom = paint.descent() - paint.ascent();

            // bounds.left and bounds.top are 0, so x and y centre the text box, e.g. a 200 px wide
            // bitmap with 80 px of text gives x = 60.
            float x = bounds.left + (bitmap.getWidth() - bounds.right) / 2.0f;
            float y = bounds.top + (bitmap.getHeight() - bounds.bottom) / 2.0f;

            // drawText takes the baseline, and ascent is negative, so subtracting it moves the
            // baseline down so that the top of the text box sits at y.
            canvas.drawText(gText, x, y - paint.ascent(), paint);
        } catch (Exception e) {
            new Debugger(e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Checks if main TrackKit directory is on base storage is exists, in that case it should be
     * moved to proper location
     *
     * @return true is main TrackKit directory on base storage exists, otherwise false
     */
    public static boolean isOldDirectoryAvailable() {
        // Old location for all data files of TrackKit application
        File basePath = new File(Environment.getExternalStorageDirectory(), BASE_DIR_NAME);

        // The old location is directly under the external storage root rather than the app's own
        // storage.
        return basePath.exists();
    }

    /**
     * Move specific directories with data from old location to specific one
     */
    public static void moveOldDirectory() {
        // Old location for all data files of TrackKit application
        File basePath = new File(Environment.getExternalStorageDirectory(), BASE_DIR_NAME);

        // Tracks directory - containing data for all recorded tracks
        File tracks = new File(basePath, "tracks");
        // Labels directory - containing data for all created labels
        File labels = new File(basePath, "labels");

        // Move each of above mentioned directories and it's content to specific location
        if (tracks.exists())
            move(tracks, new File(trackKitDirectory(), "tracks"));
        // Only tracks and labels are moved. Anything else in the old directory is lost when
        // deleteDir runs.
        if (labels.exists())
            move(labels, new File(trackKitDirectory(), "labels"));

        // Delete old directory
        deleteDir(basePath);
    }

    /**
     * Moving directory <b>origin</b> to <b>destination</b> and if it is a folder the content too
     *
     * @param origin source directory or file
     * @param destination destination to place custom directory or file
     */
    private static void move(File origin, File destination) {
        if (origin.isDirectory()){
            destination.mkdir();
            // The child's name relative to origin is found by stripping the origin path, e.g.
            // /a/tracks/t1 under /a/tracks gives "/t1" inside destination. Source directories are
            // left for deleteDir to remove.
            for (File child : origin.listFiles())
                move(child, new File(destination, child.getAbsolutePath().replace(origin.getAbsolutePath(), "")));
        } else
            moveFile(origin, destination);
    }

    private static File getBaseStorage() {
        File extDirectory = LSApplication.getAppContext().getExternalFilesDir(null);

        // When external storage is unavailable, getExternalFilesDir returns null and internal app
        // storage is used instead.
        return extDirectory == null ? LSApplication.getAppContext().getFilesDir() : extDirectory;
    }

}
