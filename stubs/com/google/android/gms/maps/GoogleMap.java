/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps (play-services-maps, which
 * needs Google Play services on the device). It draws nothing. It keeps its markers, polylines,
 * circles, tile overlays, camera, map type, UiSettings and listeners; tile overlays ask their
 * TileProvider off the main thread for the tiles of the visible area, as the real map does.
 * The host (tests, launcher) hands it what a person would cause through the perform* methods,
 * and sees what it holds through the get* accessors.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    /** Tile requests run here, off the main thread. */
    private static final ExecutorService TILE_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "GoogleMap stand-in tiles");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private final List<Future<?>> tileRequests = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int mapType = MAP_TYPE_NORMAL;
    private View view;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap() {
    }

    /** The blank view the map covers; its size sets the projection. */
    void setView(View view) {
        this.view = view;
    }

    // -- overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** The new overlay's provider is asked for the visible tiles at once. */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays, this::loadTiles);
        tileOverlays.add(overlay);
        loadTiles();
        return overlay;
    }

    // -- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Sets the camera at once (zoom kept within the map's levels), then calls the camera-change
     * listener on the main thread and asks the tile overlays for the tiles now visible.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
        camera = new CameraPosition.Builder().target(target).zoom(zoom).build();
        mainHandler.post(() -> {
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(camera);
            }
        });
        loadTiles();
    }

    /** The animation takes no time: the camera lands where it would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** A snapshot for the view's size (the screen's before it is laid out) and the camera. */
    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if (width == 0 || height == 0) {
            width = Resources.getSystem().getDisplayMetrics().widthPixels;
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera.target, camera.zoom, width, height);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    // -- listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    // -- tiles

    /**
     * Asks every tile overlay's provider, off the main thread, for the tiles of the visible area
     * at the camera's whole zoom level that the overlay does not hold yet.
     */
    private void loadTiles() {
        if (tileOverlays.isEmpty()) {
            return;
        }
        Projection projection = getProjection();
        int zoom = (int) Math.floor(camera.zoom);
        int count = 1 << zoom;
        double tileSize = Projection.TILE_SIZE * Math.pow(2, camera.zoom - zoom);
        int minX = (int) Math.floor(projection.left() / tileSize);
        int maxX = (int) Math.floor((projection.left() + projection.getWidth()) / tileSize);
        int minY = Math.max(0, (int) Math.floor(projection.top() / tileSize));
        int maxY = Math.min(count - 1, (int) Math.floor((projection.top() + projection.getHeight()) / tileSize));
        if (maxX - minX >= count) {
            minX = 0;
            maxX = count - 1;
        }
        for (TileOverlay overlay : tileOverlays) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    final int tileX = ((x % count) + count) % count, tileY = y;
                    synchronized (tileRequests) {
                        tileRequests.removeIf(Future::isDone);
                        tileRequests.add(TILE_EXECUTOR.submit(() -> overlay.loadTile(tileX, tileY, zoom)));
                    }
                }
            }
        }
    }

    // -- host: what a person would cause, and what the map holds

    /** A tap on the map at point (not on a marker). */
    public void performClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A long press on the map at point. */
    public void performLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * A tap on marker. Unless the listener returns true, the map does what the real one does by
     * default: it shows the marker's info window and moves the camera to it.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /**
     * Drags a draggable marker on the map through positions: drag start, then for each position
     * the marker moves there and onMarkerDrag is called, then drag end. Returns false (and calls
     * nothing) for a marker that is not draggable or not on the map.
     */
    public boolean performMarkerDrag(Marker marker, LatLng... positions) {
        if (!marker.isDraggable() || !markers.contains(marker)) {
            return false;
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        for (LatLng position : positions) {
            marker.setPosition(position);
            if (onMarkerDragListener != null) {
                onMarkerDragListener.onMarkerDrag(marker);
            }
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    /** Waits until the tile requests made so far are answered; false on timeout. */
    public boolean awaitTiles(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Future<?> request;
            synchronized (tileRequests) {
                if (tileRequests.isEmpty()) {
                    return true;
                }
                request = tileRequests.get(0);
            }
            try {
                request.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                return false;
            } catch (Exception e) {
                // the provider threw: the tile stays missing, as on the real map
            }
            synchronized (tileRequests) {
                tileRequests.remove(request);
            }
        }
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }
}
