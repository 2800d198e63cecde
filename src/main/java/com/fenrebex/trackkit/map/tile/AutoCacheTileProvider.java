/*
 * Serves 256-pixel map tiles from a per-map disk cache and downloads through the subclass's
 * getTileUrl on a miss. getTile either fetches one tile via getTileImage or, when retina tiles are
 * on and the screen is dense, stitches four next-zoom tiles into one image. getTileImage consults
 * an in-memory list of cached tile names and reads the file, and otherwise downloads the tile and
 * hands the bytes to saveTile. That list is serialized to tileList.list, loaded and trimmed in the
 * constructor, and rewritten only when its size drifts far enough from the last save.
 */
package com.fenrebex.trackkit.map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AutoCacheTileProvider implements TileProvider {

    /**
     * A non-forced save is skipped while the list size differs from the last saved size by 20 or
     * less: with 100 saved, a size of 120 skips and 121 writes.
     */
    private static final int MIN_DIFF_FOR_SAVE = 20;
    private static final int BUFFER_SIZE = 0x4000;
    private static final int WIDTH = 256;
    private static final int HEIGHT = 256;
    /**
     * autoClearCache trims the list to this many names, dropping the earliest added.
     */
    private static final int MAX_CACHED_TILES = 1000;
    /**
     * Names have the form "zoom/x/y", matching the file path under the map folder; the field is
     * null until loaded or after a failed load.
     */
    private CopyOnWriteArrayList<String> cachedTiles = null;
    private boolean retinaTiles = false;
    private volatile int savedCountOfTiles = 0;
    private final ReentrantLock saveLock = new ReentrantLock();

    public AutoCacheTileProvider() {
        // Both steps call getMapName, so it runs before subclass field initializers and must not
        // depend on subclass instance fields.
        loadCacheInfo();
        autoClearCache();
    }

    /**
     * Empties only the in-memory name list; tile files and tileList.list stay on disk, and later
     * requests re-download tiles and overwrite their files.
     */
    public void clearCache() {

        try {

            if (cachedTiles != null) {
                cachedTiles.clear();
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    private byte[] loadTileImage(int x, int y, int zoom) {

        byte[] data = null;

        InputStream in = null;
        ByteArrayOutputStream buffer = null;

        // The URL may be null; openStream then throws NullPointerException, which the generic
        // catch logs, and null is returned.
        URL imageUrl = getTileUrl(x, y, zoom);

        try {

            buffer = new ByteArrayOutputStream();

            in = imageUrl.openStream();

            byte[] data1 = new byte[BUFFER_SIZE];

            int nRead;

            while ((nRead = in.read(data1, 0, data1.length)) != -1) {
                buffer.write(data1, 0, nRead);
            }

            buffer.flush();

            // Bytes are kept only after a full read, so a failure mid-stream leaves data null.
            data = buffer.toByteArray();

        } catch (FileNotFoundException e) {
            // missing tile on the server: nothing to load
        } catch (UnknownHostException e) {
            // no network: nothing to load
        } catch (IOException e) {
            // read failure: nothing to load
        } catch (Exception e) {
            new Debugger(e, this);
        } finally {

            try {

                if (in != null) {
                    in.close();
                }

                if (buffer != null) {
                    buffer.close();
                }

            } catch (Exception e) {
                new Debugger(e, this);
            }

        }
        return data;
    }

    private void saveTile(String tileName, int x, int y, int zoom, byte[] tileData) {

        try {

            // The directory and file name rebuild the tileName path zoom/x/y.tile, which loadTile
            // and autoClearCache also expect.
            File tileDir = new File(AdditionalFunctions.trackKitDirectory(), String.format("map/cache/%s/%d/%d",
                    getMapName(), zoom, x));

            tileDir.mkdirs();

            File tilePath = new File(tileDir, String.format("%d.tile", y));

            try (FileOutputStream fos = new FileOutputStream(tilePath)) {

                fos.write(tileData);

            } catch (IOException e) {
                // The name is not recorded when writing fails, so a partial file is not read back
                // through the list and gets overwritten on the next download.
                return;
            }

            // Lazily creates the list once if loading left it null.
            synchronized (this) {
                if (cachedTiles == null) {
                    cachedTiles = new CopyOnWriteArrayList<>();
                }
            }

            cachedTiles.add(tileName);

            saveCacheInfo(false);

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private byte[] loadTile(String tileName) {

        byte[] data = null;

        try {

            File tileFile = new File(AdditionalFunctions.trackKitDirectory(), "map/cache/" + getMapName() + String
                    .format("/%s.tile", tileName));

            // Returning null makes getTileImage drop the stale name and download the tile again.
            if (!tileFile.exists()) {
                return null;
            }

            InputStream in = null;
            ByteArrayOutputStream buffer = null;

            try {

                buffer = new ByteArrayOutputStream();
                in = new FileInputStream(tileFile);

                byte[] data1 = new byte[BUFFER_SIZE];

                int nRead;

                while ((nRead = in.read(data1, 0, data1.length)) != -1) {
                    buffer.write(data1, 0, nRead);
                }

                buffer.flush();

                data = buffer.toByteArray();

            } catch (FileNotFoundException e) {
                // file vanished after the existence check: treat as not cached
            } finally {

                try {

                    if (in != null) {
                        in.close();
                    }

                    if (buffer != null) {
                        buffer.close();
                    }

                } catch (IOException e) {}


            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

        return data;
    }

    public void saveCacheInfo(boolean force) {

        try {

            // An empty or null list is never written, so emptying the list leaves the old file in
            // place.
            if (cachedTiles != null && cachedTiles.size() > 0) {

                if (!force) {

                    if (Math.abs(savedCountOfTiles - cachedTiles.size()) <= MIN_DIFF_FOR_SAVE) {
                        return;
                    }
                }

                File listPathDir = new File(AdditionalFunctions.trackKitDirectory(), "map/cache/" + getMapName());

                listPathDir.mkdirs();

                // The lock keeps concurrent saves from writing the same file at once.
                saveLock.lock();

                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(listPathDir, "tileList.list"));
                     ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream)) {

                    oos.writeObject(cachedTiles);
                    savedCountOfTiles = cachedTiles.size();

                } finally {
                    saveLock.unlock();
                }
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }
    }

    private void loadCacheInfo() {

        try {

            File listPath = new File(AdditionalFunctions.trackKitDirectory(), "map/cache/" + getMapName() + "/tileList.list");

            if (listPath.exists()) {

                FileInputStream fis = new FileInputStream(listPath);
                try {
                ObjectInputStream ois = new ObjectInputStream(fis);

                try {

                    // Unchecked cast: the file must hold a serialized CopyOnWriteArrayList of
                    // names.
                    cachedTiles = (CopyOnWriteArrayList<String>) ois.readObject();
                    savedCountOfTiles = cachedTiles.size();

                } catch (EOFException e) {
                    // This is reached when the stream header is present but the object is cut
                    // short; a completely empty file fails earlier in the ObjectInputStream
                    // constructor and lands in the outer catch.
                    ois.close();

                    if (cachedTiles == null) {
                        cachedTiles = new CopyOnWriteArrayList<>();
                    }

                    return;
                }

                ois.close();
                } finally {
                    fis.close();
                }

            } else {
                cachedTiles = new CopyOnWriteArrayList<>();
            }

        } catch (Exception e) {
            // Any other failure leaves cachedTiles null; isTile then reports misses, and saveTile
            // creates the list on the first save.
            new Debugger(e, this);
        }

    }

    private void autoClearCache() {

        try {

            if (cachedTiles != null) {

                if (cachedTiles.size() > MAX_CACHED_TILES) {

                    File cachePath = new File(AdditionalFunctions.trackKitDirectory(), "map/cache/" + getMapName());
                    ArrayList<String> deletedTiles = new ArrayList<>();

                    String tileName;

                    // The bound stays fixed because the list is not changed inside the loop: with
                    // 1050 names, entries 0 to 49 are deleted, leaving 1000.
                    for (int i = 0; i < cachedTiles.size() - MAX_CACHED_TILES; i++) {

                        tileName = cachedTiles.get(i);
                        File tileFile = new File(cachePath, String.format("%s.tile", tileName));
                        tileFile.delete();
                        deletedTiles.add(tileName);

                    }

                    if (deletedTiles.size() > 0) {
                        cachedTiles.removeAll(deletedTiles);
                        // A trim of 20 or fewer names is not persisted by this non-forced save.
                        saveCacheInfo(false);
                    }

                }

            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

    }

    private boolean isTile(String tileName) {

        try {

            if (cachedTiles != null) {
                return cachedTiles.contains(tileName);
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

        return false;
    }

    private boolean drawRetinaTile() {

        try {

            if (isRetinaTiles()) {

                // A density of 2.0 qualifies and 1.5 does not.
                if (LSApplication.getAppContext().getResources().getDisplayMetrics().density >= 1.75f) {
                    return true;
                }

            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

        return false;
    }

    private byte[] getTileImage(int x, int y, int zoom) {

        byte[] result = null;

        // getMapMaxZoomLevel acts as the lower bound and getMapMinZoomLevel as the upper one; for
        // CycleMap, zoom 19 returns null.
        if (zoom < getMapMaxZoomLevel() || zoom > getMapMinZoomLevel()) {
            return result;
        }

        try {

            String tileName = String.format("%d/%d/%d", zoom, x, y);

            if (isTile(tileName)) {

                result = loadTile(tileName);

                // The name is listed but unreadable, so it is dropped, the list is saved and the
                // tile is downloaded again.
                if (result == null) {
                    cachedTiles.remove(tileName);
                    saveCacheInfo(false);
                    result = loadTileImage(x, y, zoom);

                    if (result != null) {
                        saveTile(tileName, x, y, zoom, result);
                    }

                }

            } else {
                result = loadTileImage(x, y, zoom);

                if (result != null) {
                    saveTile(tileName, x, y, zoom, result);
                }

            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

        return result;
    }

    private byte[] getRetinaTileImage(int x, int y, int zoom) {

        byte[] result = null;

        if (zoom < getMapMaxZoomLevel() || zoom > getMapMinZoomLevel()) {
            return result;
        }

        try {

            // No finer zoom exists at the upper bound, so a plain tile is returned.
            if (zoom == getMapMinZoomLevel()) {
                return getTileImage(x, y, zoom);
            }

            // The four children at zoom+1 cover this tile: for x=3 and y=5 they are (6,10),
            // (7,10), (6,11) and (7,11), drawn top-left, top-right, bottom-left and bottom-right.
            byte[] zoom_1_1 = getTileImage(x * 2, y * 2, zoom + 1);
            byte[] zoom_1_2 = getTileImage(x * 2 + 1, y * 2, zoom + 1);
            byte[] zoom_2_1 = getTileImage(x * 2, y * 2 + 1, zoom + 1);
            byte[] zoom_2_2 = getTileImage(x * 2 + 1, y * 2 + 1, zoom + 1);

            // If any child is missing, the whole tile is null.
            if (zoom_1_1 != null && zoom_1_2 != null && zoom_2_1 != null && zoom_2_2 != null) {

                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                Bitmap result1 = Bitmap.createBitmap(WIDTH * 2, HEIGHT * 2, conf);
                Canvas canvas = new Canvas(result1);

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(zoom_1_1, 0, zoom_1_1.length);
                Bitmap bitmap2 = BitmapFactory.decodeByteArray(zoom_1_2, 0, zoom_1_2.length);
                Bitmap bitmap3 = BitmapFactory.decodeByteArray(zoom_2_1, 0, zoom_2_1.length);
                Bitmap bitmap4 = BitmapFactory.decodeByteArray(zoom_2_2, 0, zoom_2_2.length);

                canvas.drawBitmap(bitmap1, 0, 0, null);
                canvas.drawBitmap(bitmap2, WIDTH, 0, null);
                canvas.drawBitmap(bitmap3, 0, HEIGHT, null);
                canvas.drawBitmap(bitmap4, WIDTH, HEIGHT, null);

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                result1.compress(Bitmap.CompressFormat.PNG, 100, blob);

                result = blob.toByteArray();
            }

        } catch (Exception e) {
            new Debugger(e, this);
        }

        return result;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        try {

            byte[] result;

            if (drawRetinaTile()) {
                result = getRetinaTileImage(x, y, zoom);

            } else {
                result = getTileImage(x, y, zoom);
            }

            // Null comes back when the zoom is out of range or when neither cache nor network
            // produced bytes.
            if (result != null) {
                return new Tile(WIDTH, HEIGHT, result);
            }
        } catch (Exception e) {
            new Debugger(e, this);
        }

        return null;
    }

    public boolean isRetinaTiles() {
        return retinaTiles;
    }

    public void setRetinaTiles(boolean retinaTiles) {
        this.retinaTiles = retinaTiles;
    }

    /**
     * Called only on cache misses; it may return null, which yields no tile.
     */
    protected abstract URL getTileUrl(int x, int y, int zoom);

    public abstract String getMapName();

    public abstract int getMapMaxZoomLevel();

    public abstract int getMapMinZoomLevel();
}
