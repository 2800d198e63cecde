/*
 * Drives a Google Map for a track-recording app. It draws the recording track piece by piece and a
 * loaded track in one pass, places label, waypoint, segment and realtime-tracking member markers,
 * runs distance and circle-sector measurement tools from map taps and marker drags, and swaps base
 * map types and tile overlays. Listeners registered in the constructor turn user gestures into
 * measurement state and report to a MapControllerHandler delegate, which must be set before
 * measure-mode taps arrive. Some map types raise convertCoordinate, which re-projects every stored
 * overlay and routes new positions through autoConvertCoordinate. A colour change read from
 * OptionsManager rebuilds track lines in the background through UpdateMapTask.
 */
package com.fenrebex.trackkit.map.controller;

import static com.fenrebex.trackkit.AdditionalFunctions.deleteDir;
import static com.fenrebex.trackkit.AdditionalFunctions.drawTextToBitmap;
import static com.fenrebex.trackkit.AdditionalFunctions.trackKitDirectory;
import static com.fenrebex.trackkit.LSAnimation.convertDpToPixel;
import static com.fenrebex.trackkit.map.GeolocationFunctions.azimuthToPoint;
import static com.fenrebex.trackkit.map.GeolocationFunctions.distanceWithCoordinates;
import static com.fenrebex.trackkit.map.GeolocationFunctions.relativeCoordinates;
import static com.fenrebex.trackkit.map.projection.ProjectionConverter.coordinateFix;
import static com.fenrebex.trackkit.map.projection.ProjectionConverter.coordinateUnFix;

import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.label.Label;
import com.fenrebex.trackkit.label.LabelManager;
import com.fenrebex.trackkit.map.GeolocationFunctions;
import com.fenrebex.trackkit.map.fragment.MapFragment;
import com.fenrebex.trackkit.map.fragment.MapTochableWrapperDelegate;
import com.fenrebex.trackkit.map.tile.ArcGisWorldTileProvider;
import com.fenrebex.trackkit.map.tile.AutoCacheTileProvider;
import com.fenrebex.trackkit.map.tile.CycleTileProvider;
import com.fenrebex.trackkit.map.tile.HikeTileProvider;
import com.fenrebex.trackkit.map.tile.MapQuestTileProvider;
import com.fenrebex.trackkit.map.tile.NatGeoWorldTileProvider;
import com.fenrebex.trackkit.map.tile.OpenMapSurferTileProvider;
import com.fenrebex.trackkit.map.tile.OpenStreetTileProvider;
import com.fenrebex.trackkit.map.tile.USGSTileProvider;
import com.fenrebex.trackkit.map.tile.USGSTopoTileProvider;
import com.fenrebex.trackkit.map.tile.YandexSatelliteTileProvider;
import com.fenrebex.trackkit.map.tile.YandexTerrainTileProvider;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.options.OptionsManager.PREFERENCES_VALUES;
import com.fenrebex.trackkit.realtimetracking.RealtimeTrackingManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingGroup;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingPoint;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapController implements IMapController {

	/**
	 * Distance, in the units returned by distanceWithCoordinates, that a gradient run must exceed
	 * before prepareTrack closes it as its own polyline. A colour change that arrives before this
	 * distance has built up does not split the line; the open run just takes the new colour.
	 */
	private final double MIN_LINE_DISTANCE = 30;
	/**
	 * Solid palette, indexed directly by the cached LINE_SOLID_COLOR preference in autoColor. It
	 * also holds the colours that invertColor looks up by exact value.
	 */
	private int[] solidLineColors = new int[] { Color.argb(255, 1, 118, 178),
			Color.argb(255, 236, 27, 35), Color.argb(255, 245, 140, 30),
			Color.argb(255, 172, 207, 53), Color.WHITE };
	/**
	 * Speed gradient of four entries. autoColor picks index 0 up to 5, 1 above 5, 2 above 10 and 3
	 * above 15 of TrackPoint.getSpeed().
	 */
	private int[] speedLineColors = new int[] { Color.argb(255, 254, 73, 2),
			Color.argb(255, 255, 145, 3), Color.argb(255, 242, 254, 2),
			Color.argb(255, 93, 253, 5)

	};

	/**
	 * Vertical-speed gradient of eight entries. autoColor uses index 4 for small or zero values,
	 * indices 3 down to 0 for stronger negative values and 5 up to 7 for stronger positive ones.
	 */
	private int[] verticalSpeedLineColors = new int[] {
			Color.argb(255, 236, 27, 35), Color.argb(255, 186, 67, 26),
			Color.argb(255, 109, 128, 6), Color.argb(255, 47, 179, 6),
			Color.argb(255, 41, 210, 13), Color.argb(255, 33, 188, 80),
			Color.argb(255, 21, 169, 134), Color.argb(255, 2, 130, 248) };
	/**
	 * Altitude gradient of seven entries. The index rises by one at each band above 80, 150, 250,
	 * 500, 1000 and 2000.
	 */
	private int[] altitudeLineColors = new int[] { Color.argb(255, 199, 38, 255),
			Color.argb(255, 148, 28, 255), Color.argb(255, 112, 25, 255),
			Color.argb(255, 63, 23, 255), Color.argb(255, 55, 73, 255),
			Color.argb(255, 46, 136, 255), Color.argb(255, 38, 201, 255) };
	private MapFragment mapFragment;
	private GoogleMap map;
	private Marker locationMarker;
	/**
	 * Start and segment-boundary markers of the recording track. The list is replaced in
	 * setRecordingTrack and set to null in clearRecordingTrack.
	 */
	private ArrayList<Marker> recordingTrackMarkers;
	private ArrayList<Marker> loadedTrackMarkers;
	/**
	 * Waypoint markers, kept in the same order as the owning track's getWaypoints() list. Every
	 * waypoint lookup in this class turns a waypoint into a marker by that shared index, so the
	 * two lists must stay aligned.
	 */
	private ArrayList<Marker> recordingTrackWaypointMarkers;
	private ArrayList<Marker> loadedTrackWaypointMarkers;
	private Polyline measureDistancePolyline;
	private Polyline measurementCircleSectorPolyline;
	private ArrayList<Polyline> recordingTrackPolylines;
	private ArrayList<Polyline> loadedTrackPolylines;
	private Track recordingTrack;
	/**
	 * Resume point for redrawRecordingTrack, together with the next field: the segment index and
	 * the point index within it that were last drawn. Each redraw starts colouring from this
	 * point, so earlier points are not drawn again.
	 */
	private int recordingTrackLastDrawSegment = 0;
	private int recordingTrackLastDrawSegmentPoint = 0;
	private Track loadedTrack = null;
	/**
	 * Track whose polyline options prepareLoadedTrack has built but not yet put on the map.
	 * displayPreparedLoadedTrack moves it into loadedTrack and adds the options.
	 */
	private Track preparedLoadedTrack = null;
	private ArrayList<Marker> measureDistanceMarkers;
	private Polyline pathPolyline;
	private Polyline pathPolyline2;
	private Track pathTrack;
	private Circle locationCircle;
	private Circle measurementCircle;
	/**
	 * Code last passed to setMapType. Codes 10 and 11 are the ones that switch convertCoordinate
	 * on.
	 */
	private int mapType = 1;
	private MapControllerHandler delegate = null;
	private TileOverlay tileOverlay = null;
	private AutoCacheTileProvider tileProvider = null;
	/**
	 * True while overlays are shown in coordinateFix space. New overlay positions go through
	 * autoConvertCoordinate, and coordinates handed to the delegate or to moveCamera are first
	 * passed back through coordinateUnFix.
	 */
	private boolean convertCoordinate = false;
	/**
	 * Value of convertCoordinate at the moment a measurement was saved.
	 * autoMeasurementCoordinateConvert compares the two so that restored points are converted if
	 * the map type changed in between.
	 */
	private boolean measureConverCoordinate;
	private Marker measurementCircleCenterMarker;
	private Marker measurementCircleControllMarker;
	private Marker measurementCircleControll2Marker;
	/**
	 * Azimuths in degrees of the two circle handles. The sector is drawn from the first azimuth to
	 * the second in rising degrees, wrapping past 360 when the first is larger.
	 */
	private double controllPointAzimuth;
	private double controllPoint2Azimuth;
	private double circleRadius;
	private Marker selectedDistanceMarker;
	private boolean measureCircleMode;
	/**
	 * Directory passed with the prepared track. It is stored and then cleared again in
	 * displayPreparedLoadedTrack.
	 */
	private String preparedLoadedTrackDir = null;
	private ArrayList<PolylineOptions> preparedLoadedTrackPolylineOptions = null;
	/**
	 * Handler bound to the thread that built this controller. The inertia timer posts its
	 * measure-line refreshes through it so map objects are not touched from the Timer thread.
	 */
	private Handler handler;
	private Timer timer;
	/**
	 * Screen point whose map coordinate is the far end of the measure line drawn from the location
	 * marker.
	 */
	private Point displayCenter;
	private Polyline measureLine;
	private boolean showMeasureLine;
	/**
	 * Saved circle state in the form [radius, first azimuth, second azimuth, centre latitude,
	 * centre longitude]. It is set to null again once restoreCircle has rebuilt the circle.
	 */
	private double[] restoreMeasurementCircle;
	/**
	 * Saved distance state in the form [selected index, lat0, lng0, lat1, lng1, ...]. It is set to
	 * null again once restoreLine has rebuilt the markers.
	 */
	private double[] restoreMeasurementLine;
	/**
	 * Camera zoom and target saved when measure mode is left. restoreMeasurement moves the camera
	 * back to them.
	 */
	private float measurementZoom;
	private LatLng measurementTarget;
	/**
	 * Realtime member markers keyed by user key. updateRealtimeTrackingGroups replaces this map on
	 * each pass, carrying over entries that are still shown.
	 */
	private HashMap<String, Marker> realtimeTrackingMemberMarkers = null;
	/**
	 * Realtime member trails keyed by user key. They are kept in step with the marker map above.
	 */
	private HashMap<String, Polyline> realtimeTrackingMemberPolylines = null;
	/**
	 * Trail colours indexed by RealtimeTrackingUser.getMarker(). The same index, plus one, picks
	 * the member's rtdot icon.
	 */
	private int[] RTColors = { Color.argb(255, 0, 132, 255),
			Color.argb(255, 255, 0, 13), Color.argb(255, 255, 132, 0),
			Color.argb(255, 195, 255, 0), Color.WHITE };
	/**
	 * Label markers in LabelManager.getLabels() order. Labels are found by index, so this list
	 * must grow and shrink together with the manager's list.
	 */
	private ArrayList<Marker> labelMarkers = null;
	/**
	 * Cached colour type (0 solid, 1 gradient) and palette index. autoColor reads these cached
	 * values, and isNeedUpdateLineColor compares them with the stored preferences.
	 */
	private int currentColorType = 0;
	private int currentColor = 0;
	private boolean invertGradient = false;
	private boolean measureMode;

	/**
	 * Configures the map's UI, registers the listeners and draws the saved labels. It then caches
	 * the colour and measure-line preferences so that later option changes can be detected by
	 * comparison.
	 */
	public MapController(MapFragment mapFragment, GoogleMap map) {
		try {
			this.mapFragment = mapFragment;
			this.map = map;
			// Created on the constructing thread, which must have a Looper. Timer ticks post their
			// work through it.
			handler = new Handler();
			UiSettings settings = this.map.getUiSettings();
			settings.setZoomControlsEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setCompassEnabled(false);
			setListeners();
			initGlobalLabels();
			currentColorType = OptionsManager.INSTANCE.getIntValue(
					PREFERENCES_VALUES.LINE_COLOR_TYPE, 0);
			// Solid and gradient palettes use separate preference keys, so the index is read from
			// the key that matches the type.
			if (currentColorType == 0) {
				currentColor = OptionsManager.INSTANCE.getIntValue(
						PREFERENCES_VALUES.LINE_SOLID_COLOR, 0);
			} else {
				currentColor = OptionsManager.INSTANCE.getIntValue(
						PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 0);
			}
			invertGradient = OptionsManager.INSTANCE.getBooleanValue(
					PREFERENCES_VALUES.INVERT_GRADIENT_COLOR, false);
			showMeasureLine = OptionsManager.INSTANCE.getBooleanValue(
					PREFERENCES_VALUES.MEASURE_LINE, false);
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void clearMapCache() {
		// Clears the active provider's in-memory cache and then deletes the on-disk map/cache
		// folder under trackKitDirectory. Any failure is ignored without logging.
		try {
			if (tileProvider != null)
				tileProvider.clearCache();
			deleteDir(new File(trackKitDirectory(), "map/cache"));
		} catch (Exception e) {
		}

	}

	@Override
	public void saveCacheInfo() {
		// Only tile-overlay map types have a provider. With a Google base map type there is
		// nothing to save.
		if (tileProvider != null) {
			tileProvider.saveCacheInfo(true);
		}

	}

	private void setListeners() {
		try {
			// Taps only matter in measure mode. In circle mode, the first tap creates a circle and
			// a tap outside its radius deletes it. In distance mode, each tap appends a numbered
			// marker, selects it and extends the polyline.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng coordinate) {
					if (measureMode) {
						if (measureCircleMode) {
							if (measurementCircle == null) {
								createNewCircle(coordinate);
							} else {
								double distance = distanceWithCoordinates(
										coordinate,
										measurementCircleCenterMarker
												.getPosition());
								// A tap inside the current circle leaves it unchanged. Only a tap
								// farther from the centre than the radius removes it.
								if (distance > measurementCircle.getRadius()) {
									deleteMeasurementCircle();
								}
							}
						} else {
							// The list is created lazily because clearDistanceMeasurement sets it
							// back to null.
							if (measureDistanceMarkers == null) {
								measureDistanceMarkers = new ArrayList<Marker>();
							}
							// Measurement markers take the tap coordinate unchanged, since tap
							// positions are already in the map's current coordinate space.
							Marker marker = addMeasureMarker(coordinate);
							measureDistanceMarkers.add(marker);
							deselectDistanceMarker(selectedDistanceMarker);
							selectDistanceMarker(marker);
							// A polyline needs two points. On the second marker it is built from
							// all marker positions; after that only the new coordinate is
							// appended. This keeps polyline point i matched to marker i, which the
							// drag handlers rely on.
							if (measureDistanceMarkers.size() > 1) {
								if (measureDistancePolyline == null) {
									ArrayList<LatLng> points = new ArrayList<LatLng>();
									for (Marker mark : measureDistanceMarkers) {
										points.add(mark.getPosition());
									}
									measureDistancePolyline = drawLine(
											0xffB28502, points);
								} else {
									List<LatLng> points = measureDistancePolyline
											.getPoints();
									ArrayList<LatLng> newPoints = new ArrayList<LatLng>(
											points);
									newPoints
											.add(coordinate);
									measureDistancePolyline.setPoints(newPoints);
								}
							}
							// The delegate is used without a null check, so it must be set before
							// measure mode is used.
							delegate.measurementDistanceChange();
						}

					}
				}
			});
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng coordinate) {
					// Long presses are ignored while measuring. Otherwise the coordinate is passed
					// back through coordinateUnFix, so the delegate always receives unconverted
					// coordinates.
					if (!measureMode) {
						if (convertCoordinate) {
							coordinate = coordinateUnFix(coordinate);
						}
						// A waypoint is created only while a track is recording and
						// LABEL_AS_WAYPOINT is set. In every other case a label is created.
						if (recordingTrack != null
								&& OptionsManager.INSTANCE
										.getBooleanValue(PREFERENCES_VALUES.LABEL_AS_WAYPOINT)) {
							delegate.addNewWaypoint(coordinate);
						} else {
							delegate.addNewLabel(coordinate);
						}

					}
				}
			});
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Marker titles work as type tags. Returning true consumes the click, so the
					// map's default info window and camera move are skipped. Untitled track
					// markers and realtime members, whose title is the user name, fall through to
					// the default behaviour.
					boolean createInfo = true;
					String title = marker.getTitle();
					if ((title != null) && title.equals("Waypoint")) {
						int index;
						Waypoint waypoint;
						// A waypoint marker is matched through its index in the recording list
						// first, and otherwise in the loaded list. Both rely on the markers being
						// added in getWaypoints() order.
						if ((recordingTrack != null) && recordingTrackWaypointMarkers.contains(marker)) {
							index = recordingTrackWaypointMarkers
									.indexOf(marker);
							waypoint = recordingTrack.getWaypoint(index);
						} else {
							index = loadedTrackWaypointMarkers.indexOf(marker);
							waypoint = loadedTrack.getWaypoint(index);
						}
						if (waypoint != null) {
							delegate.showWaypointProperties(waypoint);
							// Showing the location marker's info window moves the open info window
							// to that marker.
							if (locationMarker != null) {
								locationMarker.showInfoWindow();
							}
						}
					} else if ((title != null) && title.equals("Label")) {
						// Label markers are matched to labels by position, so labelMarkers must
						// mirror LabelManager's order.
						int index = labelMarkers.indexOf(marker);
						Label label = LabelManager.INSTANCE.getLabel(index);
						if (label != null) {
							delegate.showLabelProperties(label);
							if (locationMarker != null) {
								locationMarker.showInfoWindow();
							}
						}
					} else if ((title != null) && title.equals("DistanceMarker")) {
						// In circle mode, taps on leftover distance markers only consume the click
						// and do not change the selection.
						if (!measureCircleMode) {
							deselectDistanceMarker(selectedDistanceMarker);
							selectDistanceMarker(marker);
							delegate.measurementDistanceChange();
						}
					} else if ((title != null)
							&& (title.equals("CircleCenter")
									|| title.equals("CircleControll") || title
									.equals("CircleControll2"))) {
						// circle markers consume the click
					} else {
						createInfo = false;
					}
					return createInfo;
				}
			});
			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

				@Override
				public void onMarkerDragStart(Marker marker) {
					// Only markers created as draggable raise drag events. Every one of them here
					// (labels, distance markers, circle handles) has a title, so getTitle() is not
					// null. Dragging a circle handle hides the fill until the drag ends.
					if (marker.getTitle().equals("CircleCenter")
							|| marker.getTitle().equals("CircleControll")
							|| marker.getTitle().equals("CircleControll2")) {
						measurementCircle.setFillColor(Color.TRANSPARENT);
					}
				}

				@Override
				public void onMarkerDrag(Marker marker) {
					if (marker.getTitle().equals("DistanceMarker")) {
						// The polyline only exists once there are two markers. The dragged
						// marker's list index is also its point index in the polyline.
						if (measureDistanceMarkers.size() > 1) {
							int index = measureDistanceMarkers.indexOf(marker);
							ArrayList<LatLng> points = new ArrayList<LatLng>(
									measureDistancePolyline.getPoints());
							points.set(index, marker.getPosition());
							measureDistancePolyline.setPoints(points);
						}
					} else if (marker.getTitle().equals("CircleCenter")) {
						// The dragged centre marker has already moved. updateCircleCenter moves
						// the circle, both handles and the sector to match it.
						updateCircleCenter(marker.getPosition());
					} else if (marker.getTitle().equals("CircleControll")) {
						// Dragging the first handle sets both its azimuth and the radius.
						// updateCircleRadius then slides the second handle to the new radius at
						// its unchanged azimuth, so both handles stay on the circle.
						LatLng center = measurementCircleCenterMarker
								.getPosition();
						controllPointAzimuth = azimuthToPoint(center,
								marker.getPosition());
						double delta = distanceWithCoordinates(
								measurementCircleCenterMarker.getPosition(),
								marker.getPosition());
						updateCircleRadius(delta);
					} else if (marker.getTitle().equals("CircleControll2")) {
						LatLng center = measurementCircleCenterMarker
								.getPosition();
						// The mirror image of the first handle: updateCircleRadius2 moves the
						// first handle onto the new radius.
						controllPoint2Azimuth = azimuthToPoint(center,
								marker.getPosition());
						double delta = distanceWithCoordinates(
								measurementCircleCenterMarker.getPosition(),
								marker.getPosition());
						updateCircleRadius2(delta);
					}
				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					// Writes the new label position back, through coordinateUnFix when
					// convertCoordinate is set, and saves the list. During the drag itself only
					// the marker moves.
					if (marker.getTitle().equals("Label")) {
						int index = labelMarkers.indexOf(marker);
						Label label = LabelManager.INSTANCE.getLabel(index);
						label.setCoordinate(convertCoordinate ? coordinateUnFix(marker.getPosition()) : marker.getPosition());
						LabelManager.INSTANCE.saveLabelList();
					} else if (marker.getTitle().equals("DistanceMarker")) {
						if (measureDistanceMarkers.size() > 1) {
							int index = measureDistanceMarkers.indexOf(marker);
							ArrayList<LatLng> points = new ArrayList<LatLng>(
									measureDistancePolyline.getPoints());
							points.set(index, marker.getPosition());
							measureDistancePolyline.setPoints(points);
							// The delegate hears about a distance change once at drag end, not on
							// every drag step.
							delegate.measurementDistanceChange();
						}
					} else if (marker.getTitle().equals("CircleCenter")) {
						updateCircleCenter(marker.getPosition());
						// Restores the fill that onMarkerDragStart cleared.
						measurementCircle.setFillColor(0x1A000000);
					} else if (marker.getTitle().equals("CircleControll")) {
						LatLng center = measurementCircleCenterMarker
								.getPosition();
						controllPointAzimuth = azimuthToPoint(center,
								marker.getPosition());
						double delta = distanceWithCoordinates(
								measurementCircleCenterMarker.getPosition(),
								marker.getPosition());
						updateCircleRadius(delta);
						measurementCircle.setFillColor(0x1A000000);
					} else if (marker.getTitle().equals("CircleControll2")) {
						LatLng center = measurementCircleCenterMarker
								.getPosition();
						controllPoint2Azimuth = azimuthToPoint(center,
								marker.getPosition());
						double delta = distanceWithCoordinates(
								measurementCircleCenterMarker.getPosition(),
								marker.getPosition());
						updateCircleRadius2(delta);
						measurementCircle.setFillColor(0x1A000000);
					}
				}
			});
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition arg0) {
					// The delegate is null-checked here because camera events can arrive before
					// setDelegate is called.
					if (delegate != null) {
						delegate.mapCameraChange(MapController.this);
					}

					if (tileProvider != null) {
						// With a tile overlay, getMapMinZoomLevel() plus 0.99 is the highest zoom
						// allowed. For example, with a value of 17, a camera at zoom 18.2 is moved
						// back to 17.99 at the same target.
						if (arg0.zoom > tileProvider.getMapMinZoomLevel() + 0.99f) {
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									arg0.target,
									tileProvider.getMapMinZoomLevel() + 0.99f));
						}
					}
					// The measure line ends at the map point under displayCenter, so it must be
					// recomputed whenever the camera moves.
					if (showMeasureLine) {
						updateMeasureLine();
					}
				}
			});
			mapFragment.setTochableDelegate(new MapTochableWrapperDelegate() {

				@Override
				public void mapDrag() {
					// Refreshes the measure line on every drag step.
					if (showMeasureLine) {
						updateMeasureLine();
					}
				}

				@Override
				public void mapTouchEnd() {
					// When the touch ends, the timer keeps refreshing the measure line for about a
					// second, as the camera may still be moving.
					if (showMeasureLine) {
						startInertiaTimer();
					}
				}
			});
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Builds one marker per label in LabelManager order, which sets up the index alignment used by
	 * every label lookup.
	 */
	private void initGlobalLabels() {
		try {
			labelMarkers = new ArrayList<Marker>();
			for (Label label : LabelManager.INSTANCE.getLabels()) {
				labelMarkers.add(addLabelMarker(label));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Returns false when the stored colour type and its matching colour still equal the cached
	 * values. Otherwise it caches the new values and returns true; an exception also gives true.
	 * For example, with cached type 0 and colour 2, stored type 0 and solid colour 2 give false,
	 * while a stored type of 1 updates the cache and gives true.
	 */
	private boolean isNeedUpdateLineColor() {
		try {
			if ((currentColorType == OptionsManager.INSTANCE.getIntValue(
					PREFERENCES_VALUES.LINE_COLOR_TYPE, 0))
					&& (((currentColorType == 0) && (currentColor == OptionsManager.INSTANCE
							.getIntValue(PREFERENCES_VALUES.LINE_SOLID_COLOR,
									0)))
					|| ((currentColorType == 1) && (currentColor == OptionsManager.INSTANCE
							.getIntValue(PREFERENCES_VALUES.LINE_GRADIENT_COLOR,
									0))))) {
				return false;
			}
			currentColorType = OptionsManager.INSTANCE.getIntValue(
					PREFERENCES_VALUES.LINE_COLOR_TYPE, 0);
			if (currentColorType == 0) {
				currentColor = OptionsManager.INSTANCE.getIntValue(
						PREFERENCES_VALUES.LINE_SOLID_COLOR, 0);
			} else {
				currentColor = OptionsManager.INSTANCE.getIntValue(
						PREFERENCES_VALUES.LINE_GRADIENT_COLOR, 0);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return true;
	}

	private boolean isNeedInvertLineColor() {
		try {
			// Inversion only applies to gradients. When the stored flag differs from the cached
			// one, the cache is flipped and true is returned, telling updateOptions to mirror the
			// drawn colours.
			if ((currentColorType == 1)
					&& (invertGradient != OptionsManager.INSTANCE
							.getBooleanValue(
									PREFERENCES_VALUES.INVERT_GRADIENT_COLOR,
									false))) {
				invertGradient = OptionsManager.INSTANCE.getBooleanValue(
						PREFERENCES_VALUES.INVERT_GRADIENT_COLOR, false);
				return true;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return false;
	}

	/**
	 * With solid colouring the point is not read, which is why prepareTrack can pass null. With
	 * gradients the palette is chosen by currentColor and the band by thresholds on the point. An
	 * unknown palette index or any exception gives 0.
	 */
	private int autoColor(TrackPoint trackPoint) {
		try {
			if (currentColorType != 1) {
				return solidLineColors[currentColor];
			} else {
				int colorIndex = 0;
				int[] colors = null;
				switch (currentColor) {
				case 0:
					colors = speedLineColors;
					double speed = trackPoint.getSpeed();
					// For example, a speed of 12 is above 10 but not 15, so index 2 is used.
					// Speeds of 5 or less stay at index 0.
					if (speed > 15) {
						colorIndex = 3;
					} else if (speed > 10) {
						colorIndex = 2;
					} else if (speed > 5) {
						colorIndex = 1;
					}
					break;
				case 1:
					colors = verticalSpeedLineColors;
					double verticalSpeed = trackPoint.getVerticalSpeed();
					// Index 4 is the default. For example, -17 has magnitude 17, which is above
					// 15, and is negative, so index 1 is used. Both +7 and 0 give 4.
					colorIndex = 4;
					double vs = Math.abs(verticalSpeed);
					if (vs > 20) {
						if (verticalSpeed < 0) {
							colorIndex = 0;
						} else {
							colorIndex = 7;
						}
					} else if (vs > 15) {
						if (verticalSpeed < 0) {
							colorIndex = 1;
						} else {
							colorIndex = 6;
						}
					} else if (vs > 10) {
						if (verticalSpeed < 0) {
							colorIndex = 2;
						} else {
							colorIndex = 5;
						}
					} else if (vs > 5) {
						if (verticalSpeed < 0) {
							colorIndex = 3;
						} else {
							colorIndex = 4;
						}
					}
					break;
				case 2:
					colors = altitudeLineColors;
					double alt = trackPoint.getAltitude();
					// For example, an altitude of 600 is above 500 but not 1000, so index 4 is
					// used. Altitudes of 80 or less stay at 0.
					if (alt > 2000) {
						colorIndex = 6;
					} else if (alt > 1000) {
						colorIndex = 5;
					} else if (alt > 500) {
						colorIndex = 4;
					} else if (alt > 250) {
						colorIndex = 3;
					} else if (alt > 150) {
						colorIndex = 2;
					} else if (alt > 80) {
						colorIndex = 1;
					}
					break;
				default:
					return 0;
				}
				// Mirrors the index within the palette. For example, speed index 2 of 4 becomes 4
				// - 2 - 1 = 1, and altitude index 4 of 7 becomes 2.
				if (invertGradient) {
					colorIndex = colors.length - colorIndex - 1;
				}
				return colors[colorIndex];

			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return 0;
	}

	/**
	 * Mirrors the colour of each polyline in place when the colour is found in the current
	 * gradient palette. For example, speed index 0 becomes 3. Grey connectors and other colours
	 * are not in the palette and are left as they are. Mirroring twice gives back the original
	 * colours.
	 */
	private void invertColor(ArrayList<Polyline> lineList) {
		try {
			int[] colors = null;
			switch (currentColor) {
			case 0:
				colors = speedLineColors;
				break;
			case 1:
				colors = verticalSpeedLineColors;
				break;
			case 2:
				colors = altitudeLineColors;
				break;
			}
			for (Polyline l : lineList) {
				// When currentColor matches none of the three palettes, colors stays null,
				// indexOfColor returns -1 and no line is changed.
				int i = indexOfColor(colors, l.getColor());
				if (i >= 0) {
					i = colors.length - i - 1;
					l.setColor(colors[i]);
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Linear search by exact ARGB value. Returns -1 for a null palette or when the colour is not
	 * found.
	 */
	private int indexOfColor(int[] colors, int color) {
		if (colors != null) {
			try {
				for (int i = 0; i < colors.length; i++) {
					if (color == colors[i]) {
						return i;
					}
				}
			} catch (Exception e) {
				new Debugger(e, this);
			}

		}
		return -1;
	}

	/**
	 * The first argument is the full ARGB line colour. The width is the LINE_WIDTH preference (3
	 * dp by default) converted to pixels.
	 */
	private Polyline drawLine(int pAlha, ArrayList<LatLng> path) {
		Polyline line = null;
		try {
			line = drawLine(pAlha, path, (int) convertDpToPixel(OptionsManager.INSTANCE.getIntValue(PREFERENCES_VALUES.LINE_WIDTH, 3),
					LSApplication.getAppContext()));
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return line;
	}

	private Polyline drawLine(int alpha, ArrayList<LatLng> path, int pwidth) {
		Polyline line = null;
		try {
			PolylineOptions options = new PolylineOptions();
			options.addAll(path);
			options.color(alpha);
			options.width(pwidth);
			line = map.addPolyline(options);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return line;
	}

	/**
	 * Builds the same options as drawLine but does not add them to the map. This lets prepareTrack
	 * run inside UpdateMapTask.doInBackground, with the map calls made later by drawPrepareTrack.
	 */
	private PolylineOptions createLine(int pAlha, ArrayList<LatLng> path) {
		PolylineOptions line = null;
		try {
			line = createLine(pAlha, path, (int) convertDpToPixel(OptionsManager.INSTANCE.getIntValue(PREFERENCES_VALUES.LINE_WIDTH, 3),
					LSApplication.getAppContext()));
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return line;
	}

	private PolylineOptions createLine(int alpha, ArrayList<LatLng> path, int pwidth) {
		PolylineOptions line = null;
		try {
			PolylineOptions options = new PolylineOptions();
			options.addAll(path);
			options.color(alpha);
			options.width(pwidth);
			line = options;
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return line;
	}

	private void drawRecordingTrack(Track track) {
		try {
			drawTrack(track, recordingTrackPolylines);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Builds options for every segment that has at least two points, and only then adds them all
	 * to the map and to lineArray. Each segment is split into runs of one colour, and neighbouring
	 * runs share their boundary point, so the line has no gap.
	 */
	private void drawTrack(Track track, ArrayList<Polyline> lineArray) {
		try {
			ArrayList<PolylineOptions> pl = new ArrayList<PolylineOptions>();
			ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
			for (int seg = 0; seg < segments.size(); seg++) {
				ArrayList<TrackPoint> ss = segments.get(seg);
				if (ss.size() > 1) {
					// Links this segment to the last point of the nearest earlier non-empty
					// segment with a grey line. The link is skipped when that segment has only one
					// point or when no earlier segment has any.
					if (seg > 0) {
						ArrayList<TrackPoint> segment = segments.get(seg - 1);
						int si = seg - 2;
						while ((segment.size() <= 0) && (si >= 0)) {
							segment = segments.get(si);
							si--;
						}
						if (segment.size() > 1) {
							ArrayList<LatLng> newArray = new ArrayList<LatLng>(2);
							newArray.add(autoConvertCoordinate(segment.get(
									segment.size() - 1).getCoordinate()));
							newArray.add(autoConvertCoordinate(ss.get(0)
									.getCoordinate()));
							PolylineOptions polyline = createLine(Color.GRAY, newArray);
							pl.add(polyline);
						}
					}

					int currentColor = autoColor(ss.get(0));
					int lastpointindex = 0;
					int color;
					// For example, with colours A, A, B, B: at i = 2 the run of points 0 to 2 is
					// emitted in A, and after the loop points 2 to 3 are emitted in B.
					for (int i = 1; i < ss.size(); i++) {
						color = autoColor(ss.get(i));
						if (currentColor != color) {
							ArrayList<LatLng> array = new ArrayList<LatLng>(i
									- lastpointindex + 1);
							for (int ai = lastpointindex; ai <= i; ai++) {
								array.add(autoConvertCoordinate(ss.get(ai)
										.getCoordinate()));
							}
							PolylineOptions polyline = createLine(currentColor,
									array);
							pl.add(polyline);
							currentColor = color;
							lastpointindex = i;
						}
					}
					ArrayList<LatLng> array = new ArrayList<LatLng>(ss.size()
							- lastpointindex);
					for (int ai = lastpointindex; ai < ss.size(); ai++) {
						array.add(autoConvertCoordinate(ss.get(ai)
								.getCoordinate()));
					}
					PolylineOptions options = createLine(currentColor, array);
					pl.add(options);
				}
			}
			for (PolylineOptions polyline : pl) {
				Polyline line = map.addPolyline(polyline);
				lineArray.add(line);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Joins every segment into one point list with no breaks. The white copy is drawn 2 pixels
	 * wider than the blue one, so it shows as an edge around it. clearPath removes both.
	 */
	private void drawPath(Track track) {
		try {
			ArrayList<ArrayList<TrackPoint>> segs = track.getSegments();
			ArrayList<LatLng> paths = new ArrayList<LatLng>();
			for (ArrayList<TrackPoint> arrayList : segs) {
				for (TrackPoint trackPoint : arrayList) {
					paths.add(autoConvertCoordinate(trackPoint.getCoordinate()));
				}
			}
			pathPolyline = drawLine(Color.WHITE, paths);
			pathPolyline.setWidth(pathPolyline.getWidth()+2);
			pathPolyline2 = drawLine(Color.BLUE, paths);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Puts prebuilt options on the map and records the resulting lines. It is kept apart from
	 * prepareTrack so that building the options can happen off the map's thread.
	 */
	private void drawPrepareTrack(
			ArrayList<PolylineOptions> preparedLoadedTrackPolylineOptions2,
			ArrayList<Polyline> loadedTrackPolylines2) {
		try {
			for (PolylineOptions polyline : preparedLoadedTrackPolylineOptions2) {
				Polyline line = map.addPolyline(polyline);
				loadedTrackPolylines2.add(line);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	/**
	 * Builds the same connectors and colour runs as drawTrack without touching the map. With
	 * gradient colouring, it splits only after MIN_LINE_DISTANCE has built up, which keeps very
	 * short coloured pieces out of the result.
	 */
	private void prepareTrack(Track track, ArrayList<PolylineOptions> array) {
		try {
			ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
			for (int seg = 0; seg < segments.size(); seg++) {
				ArrayList<TrackPoint> ss = segments.get(seg);
				if (ss.size() > 1) {
					if (seg > 0) {
						ArrayList<TrackPoint> segment = segments.get(seg - 1);
						int si = seg - 2;
						while ((segment.size() <= 0) && (si >= 0)) {
							segment = segments.get(si);
							si--;
						}
						if (segment.size() > 1) {
							
							ArrayList<LatLng> newArray = new ArrayList<LatLng>(2);
							newArray.add(autoConvertCoordinate(segment.get(
									segment.size() - 1).getCoordinate()));
							newArray.add(autoConvertCoordinate(ss.get(0)
									.getCoordinate()));
							PolylineOptions polyline = createLine(Color.GRAY, newArray);
							array.add(polyline);
						}
					}
					// The solid-or-gradient choice is read straight from the stored preference
					// here, while autoColor colours by the cached currentColorType.
					if (OptionsManager.INSTANCE.getIntValue(
							PREFERENCES_VALUES.LINE_COLOR_TYPE, 0) == 0) {
						ArrayList<LatLng> allarray = new ArrayList<LatLng>(ss.size());
						for (int i = 0; i < ss.size(); i++) {
							allarray.add(autoConvertCoordinate(ss.get(i).getCoordinate()));
						}
						// In solid mode the whole segment becomes one line, and autoColor(null)
						// returns the solid colour without reading a point.
						PolylineOptions options = createLine(autoColor(null), allarray);
						array.add(options);
					} else {
						int currentColor = autoColor(ss.get(0));
						int lastpointindex = 0;
						double currentDist = 0;
						int color;
						for (int i = 1; i < ss.size(); i++) {
							// currentDist counts distance since the last split. For example, with
							// colours A, B, B, C and steps of 10, 25 and 5: at i = 1, 10 is not
							// above 30, so the colour just becomes B. At i = 3, 40 is above 30, so
							// points 0 to 3 are emitted in B and a new run starts at 3 in C.
							currentDist += GeolocationFunctions.distanceWithCoordinates(
									ss.get(i - 1).getCoordinate(), ss.get(i).getCoordinate());
							color = autoColor(ss.get(i));
							if (currentColor != color) {
								if (currentDist > MIN_LINE_DISTANCE) {
									currentDist = 0;
									ArrayList<LatLng> newArray = new ArrayList<LatLng>(i
											- lastpointindex + 1);
									for (int ai = lastpointindex; ai <= i; ai++) {
										newArray.add(autoConvertCoordinate(ss.get(ai).getCoordinate()));
									}
									PolylineOptions polyline = createLine(currentColor, newArray);
									array.add(polyline);
									currentColor = color;
									lastpointindex = i;
								} else {
									currentColor = color;
								}
							}
						}
						ArrayList<LatLng> newArray = new ArrayList<LatLng>(ss.size() - lastpointindex);
						for (int ai = lastpointindex; ai < ss.size(); ai++) {
							newArray.add(autoConvertCoordinate(ss.get(ai).getCoordinate()));
						}
						PolylineOptions options = createLine(currentColor, newArray);
						array.add(options);
					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Places map_path_a at the first point of the first non-empty segment and map_path_b at the
	 * last point of the last non-empty one. Each inner segment boundary gets start and end dots.
	 * If every segment is empty, no marker is added.
	 */
	private void addMarkers(Track track, ArrayList<Marker> array) {
		try {
			ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
			if (segments.size() > 0) {
				int si = 0;
				ArrayList<TrackPoint> segment = segments.get(si);
				while ((segment.size() == 0) && (si + 1 < segments.size())) {
					si++;
					segment = segments.get(si);
				}
				if (segment.size() > 0) {
					array.add(addStartTrackMarker(segment.get(0).getCoordinate()));
					int ei = segments.size() - 1;
					segment = segments.get(ei);
					while ((segment.size() == 0) && (ei - 1 >= 0)) {
						ei--;
						segment = segments.get(ei);
					}
					array.add(addEndTrackMarker(segment.get(segment.size() - 1).getCoordinate()));
					// For example, with segments [], [p1..p5], [], [q1..q3]: si is 1 and ei is 3.
					// That gives an end dot at p5 and a start dot at q1, while p1 and q3 carry the
					// A and B markers.
					for (int i = si; i <= ei; i++) {
						segment = segments.get(i);
						if (segment.size() > 0) {
							if (i != si) {
								array.add(addStartSegmentMarker(segment.get(0).getCoordinate()));
							}
							if (i != ei) {
								array.add(addEndSegmentMarker(segment.get(segment.size() - 1).getCoordinate()));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * The same walk as addMarkers, but without the final B marker and without an end dot on the
	 * last segment, because that segment is still growing. recordingPaused adds its end dot later.
	 */
	private void addRecordingTrackMarkers(Track track, ArrayList<Marker> array) {
		try {
			ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
			if (segments.size() > 0) {
				int si = 0;
				ArrayList<TrackPoint> segment = segments.get(si);
				while ((segment.size() == 0) && (si + 1 < segments.size())) {
					si++;
					segment = segments.get(si);
				}
				if (segment.size() > 0) {
					array.add(addStartTrackMarker(segment.get(0).getCoordinate()));
					int ei = segments.size() - 1;
					segment = segments.get(ei);
					while ((segment.size() == 0) && (ei - 1 >= 0)) {
						ei--;
						segment = segments.get(ei);
					}
					for (int i = si; i <= ei; i++) {
						segment = segments.get(i);
						if (segment.size() > 0) {
							if (i != si) {
								array.add(addStartSegmentMarker(segment.get(0).getCoordinate()));
							}
							if (i != ei) {
								array.add(addEndSegmentMarker(segment.get(segment.size() - 1).getCoordinate()));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Draws only the points added since the last call, starting from the saved segment and point.
	 * A new run in the same colour as the last drawn polyline is merged into it: that polyline is
	 * removed and redrawn with the new points, so one colour run stays a single polyline across
	 * updates.
	 */
	private void redrawRecordingTrack() {
		try {
			if (recordingTrack != null) {
				ArrayList<ArrayList<TrackPoint>> pl = recordingTrack.getSegments();
				for (int seg = recordingTrackLastDrawSegment; seg < pl.size(); seg++) {
					ArrayList<TrackPoint> ss = pl.get(seg);
					if (ss.size() > 1) {
						// Colouring restarts from the saved point, so the first new point is
						// compared with the colour of the last point already drawn.
						int currentColor = autoColor(ss.get(recordingTrackLastDrawSegmentPoint));
						ArrayList<LatLng> array = new ArrayList<LatLng>();
						// When starting a fresh segment, its first point must be included.
						// Otherwise the saved point is already part of the last drawn polyline.
						if (recordingTrackLastDrawSegmentPoint == 0) {
							array.add(autoConvertCoordinate(ss.get(0).getCoordinate()));
						}
						for (int i = recordingTrackLastDrawSegmentPoint + 1; i < ss.size(); i++) {
							int color = autoColor(ss.get(i));
							array.add(autoConvertCoordinate(ss.get(i).getCoordinate()));
							if (currentColor != color) {
								if (recordingTrackPolylines.size() > 0) {
									Polyline polyline = recordingTrackPolylines
											.get(recordingTrackPolylines.size() - 1);
									// A polyline of the same colour is extended by putting its
									// existing points in front of the new ones, then redrawing the
									// whole run as one line.
									if (polyline.getColor() == currentColor) {
										recordingTrackPolylines.remove(polyline);
										polyline.remove();
										List<LatLng> path = polyline.getPoints();
										array.addAll(0, path);
									}
								}
								// A run of a single new point is given its predecessor, so it
								// draws as a segment and not as a lone point.
								if (array.size() == 1) {
									array.add(0,autoConvertCoordinate(ss.get(i - 1).getCoordinate()));
								}
								Polyline line = drawLine(currentColor, array);
								recordingTrackPolylines.add(line);
								array.clear();
								// The boundary point starts the next run so the colours join
								// without a gap, unless it is the last point of the segment.
								if (i + 1 != ss.size()) {
									array.add(autoConvertCoordinate(ss.get(i).getCoordinate()));
								}
								currentColor = color;
							}
						}
						// The same merge for the run still open at the end of the segment, so the
						// newest points extend the tail polyline instead of stacking new ones.
						if (recordingTrackPolylines.size() > 0) {
							Polyline polyline = recordingTrackPolylines.get(recordingTrackPolylines
									.size() - 1);
							if (polyline.getColor() == currentColor) {
								polyline.remove();
								recordingTrackPolylines.remove(polyline);
								List<LatLng> path = polyline.getPoints();
								array.addAll(0, path);
							}
						}
						if (array.size() == 1) {
							array.add(0,
									autoConvertCoordinate(ss.get(recordingTrackLastDrawSegmentPoint)
											.getCoordinate()));
						}
						if (array.size() > 1) {
							Polyline last = drawLine(currentColor, array);
							recordingTrackPolylines.add(last);
						}

					} else if (ss.size() > 0) {
						if (seg == 0) {
							recordingTrackMarkers.add(addStartTrackMarker(ss.get(0).getCoordinate()));
						} else {
							recordingTrackMarkers.add(addStartSegmentMarker(ss.get(0).getCoordinate()));
							ArrayList<TrackPoint> segment = pl.get(seg - 1);
							int si = seg - 2;
							while ((segment.size() <= 0) && (si >= 0)) {
								segment = pl.get(si);
								si--;
							}
							if (segment.size() > 1) {
								ArrayList<LatLng> array2 = new ArrayList<LatLng>();
								array2.add(autoConvertCoordinate(segment.get(segment.size() - 1).getCoordinate()));
								array2.add(autoConvertCoordinate(ss.get(0).getCoordinate()));
								Polyline last2 = drawLine(Color.GRAY, array2);
								recordingTrackPolylines.add(last2);
							}
						}
					}
					// Only the first segment processed resumes mid-way; every later segment starts
					// from its first point.
					recordingTrackLastDrawSegmentPoint = 0;
				}
				if (pl.size() == 0) {
					recordingTrackLastDrawSegment = 0;
					recordingTrackLastDrawSegmentPoint = 0;
				} else {
					// The bookmark becomes the last point of the last segment. For example, if
					// that segment has 6 points, the next call colours from index 5 and draws from
					// index 6 onward.
					recordingTrackLastDrawSegment = pl.size() - 1;
					int size = pl.get(recordingTrackLastDrawSegment).size();
					if (size == 0) {
						recordingTrackLastDrawSegmentPoint = 0;
					} else {
						recordingTrackLastDrawSegmentPoint = size - 1;

					}
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Moves the marker from its current position and rotation to the new location in a straight
	 * line over 300 ms, refreshing about every 16 ms. The accuracy circle follows the marker and
	 * takes the new accuracy as its radius. The runnable stops posting once t reaches 1.
	 */
	private void animateMarker(final Marker marker, final Location toPosition) {
		try {
			final Handler handlerAnimation = new Handler();
			final long start = SystemClock.uptimeMillis();
			final LatLng startLatLng = marker.getPosition();
			final double startRotation = marker.getRotation();
			final LatLng targetLatLng;
			// The target is converted here because the location arrives in unconverted
			// coordinates, while the marker sits in map space.
			if (convertCoordinate) {
				targetLatLng = coordinateFix(new LatLng(toPosition.getLatitude(),
						toPosition.getLongitude()));
			} else {
				targetLatLng = new LatLng(toPosition.getLatitude(),
						toPosition.getLongitude());
			}
			final long duration = 300;

			final Interpolator interpolator = new LinearInterpolator();

			handlerAnimation.post(new Runnable() {
				@Override
				public void run() {
					long elapsed = SystemClock.uptimeMillis() - start;
					// For example, 150 ms after the start t is 0.5, so the marker sits halfway
					// between the start and target coordinates.
					float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
							/ duration));
					double lng = t * targetLatLng.longitude + (1 - t)
							* startLatLng.longitude;
					double lat = t * targetLatLng.latitude + (1 - t)
							* startLatLng.latitude;
					float rotation = (float) (t * toPosition.getBearing() + (1 - t)
							* startRotation);
					marker.setPosition(new LatLng(lat, lng));
					marker.setRotation(rotation);
					locationCircle.setCenter(new LatLng(lat, lng));
					locationCircle.setRadius(toPosition.getAccuracy());
					if (showMeasureLine) {
						updateMeasureLine();
					}
					if (t < 1.0) {
						// Post again 16ms later.
						handlerAnimation.postDelayed(this, 16);
					}
				}
			});
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	/**
	 * Non-draggable icon marker at a track coordinate. The position goes through
	 * autoConvertCoordinate, so callers pass raw track coordinates.
	 */
	private Marker addMarker(LatLng coordinate, int icon, float x, float y) {
		Marker marker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(autoConvertCoordinate(coordinate));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
			markerOptions.anchor(x, y);
			markerOptions.draggable(false);
			marker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	private Marker addStartTrackMarker(LatLng coordinate) {
		Marker marker = null;
		try {
			// The anchor (0.1, 0.95) puts the icon's lower-left area, not its centre, on the track
			// point.
			marker = addMarker(coordinate, R.drawable.map_path_a, 0.1f, 0.95f);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	private Marker addEndTrackMarker(LatLng coordinate) {
		Marker marker = null;
		try {
			marker = addMarker(coordinate, R.drawable.map_path_b, 0.1f, 0.95f);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	private Marker addStartSegmentMarker(LatLng coordinate) {
		Marker marker = null;
		try {
			marker = addMarker(coordinate, R.drawable.map_path_dot_green, 0.5f, 0.5f);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	private Marker addEndSegmentMarker(LatLng coordinate) {
		Marker marker = null;
		try {
			marker = addMarker(coordinate, R.drawable.map_path_dot_orange, 0.5f, 0.5f);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	/**
	 * Waypoint icons are found by resource name "icon_" plus type + 1, so type 0 uses icon_1. The
	 * "Waypoint" title is what the click listener checks for.
	 */
	private Marker addWaypointMarker(Waypoint waypoint) {
		Marker locationMarker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(autoConvertCoordinate(waypoint.getCoordinate()));
			int imageResourceId = LSApplication.getAppContext().getResources().getIdentifier(
					"icon_" + (waypoint.getType() + 1),
					"drawable",
					LSApplication.getAppContext().getPackageName());
			markerOptions.icon(BitmapDescriptorFactory.fromResource(imageResourceId));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.draggable(false);
			markerOptions.title("Waypoint");
			locationMarker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return locationMarker;
	}

	/**
	 * The title is the member's name, so a tap falls through the click listener to the default
	 * info window, which selectRTTMember also opens. The icon is "rtdot" plus marker index + 1.
	 */
	private Marker addRTTMemberMarker(RealtimeTrackingUser member) {
		Marker rttMarker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(autoConvertCoordinate(member.getLastPoint().getCoordinate()));
			markerOptions.title(member.getName());
			int imageResourceId = LSApplication.getAppContext().getResources().getIdentifier(
					"rtdot" + (member.getMarker() + 1),
					"drawable",
					LSApplication.getAppContext().getPackageName());
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(imageResourceId));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.draggable(false);
			rttMarker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return rttMarker;
	}

	/**
	 * Appends markers in getWaypoints() order, which sets up the index alignment that the waypoint
	 * lookups rely on.
	 */
	private void addWaypointMarkerFromTrack(Track track, ArrayList<Marker> array) {
		try {
			if (track.getWaypointsCount() > 0) {
				for (Waypoint waypoint : track.getWaypoints()) {
					array.add(addWaypointMarker(waypoint));
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Unlike waypoints, the label type is used without an offset, so type 3 uses icon_3. Labels
	 * are draggable, and the drag-end handler saves the new position.
	 */
	private Marker addLabelMarker(Label label) {
		Marker locationMarker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(autoConvertCoordinate(label.getCoordinate()));
			int imageResourceId = LSApplication.getAppContext().getResources().getIdentifier(
					"icon_" + label.getType(), "drawable",
					LSApplication.getAppContext().getPackageName());
			markerOptions.icon(BitmapDescriptorFactory.fromResource(imageResourceId));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.draggable(true);
			markerOptions.title("Label");
			locationMarker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return locationMarker;
	}

	/**
	 * Passes the location marker and circle, the camera target, the track, path and realtime
	 * polylines, and every track, waypoint, label and member marker through coordinateFix.
	 * Overlays created after this call are converted by autoConvertCoordinate.
	 */
	private void updateProjectionToWGS84() {
		try {
			if (locationMarker != null) {
				// locationCircle is created together with locationMarker, so checking the marker
				// alone is enough.
				LatLng coordinate = coordinateFix(locationMarker.getPosition());
				locationMarker.setPosition(coordinate);
				locationCircle.setCenter(coordinate);
			}
			map.moveCamera(CameraUpdateFactory.newLatLng(coordinateFix(map
					.getCameraPosition().target)));
			if (recordingTrackPolylines != null) {
				for (Polyline polyline : recordingTrackPolylines) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
			if (loadedTrackPolylines != null) {
				for (Polyline polyline : loadedTrackPolylines) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
			if (pathPolyline != null) {
				List<LatLng> path = pathPolyline.getPoints();
				ArrayList<LatLng> newPath = new ArrayList<LatLng>();
				for (LatLng latLng : path) {
					newPath.add(coordinateFix(latLng));
				}
				pathPolyline.setPoints(newPath);
			}
			if (pathPolyline2 != null) {
				List<LatLng> path = pathPolyline2.getPoints();
				ArrayList<LatLng> newPath = new ArrayList<LatLng>();
				for (LatLng latLng : path) {
					newPath.add(coordinateFix(latLng));
				}
				pathPolyline2.setPoints(newPath);
			}
			if (recordingTrackMarkers != null) {
				for (Marker marker : recordingTrackMarkers) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (recordingTrackWaypointMarkers != null) {
				for (Marker marker : recordingTrackWaypointMarkers) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (loadedTrackMarkers != null) {
				for (Marker marker : loadedTrackMarkers) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (loadedTrackWaypointMarkers != null) {
				for (Marker marker : loadedTrackWaypointMarkers) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (labelMarkers != null) {
				for (Marker marker : labelMarkers) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (realtimeTrackingMemberMarkers != null) {
				for (Marker marker : realtimeTrackingMemberMarkers.values()) {
					marker.setPosition(coordinateFix(marker.getPosition()));
				}
			}
			if (realtimeTrackingMemberPolylines != null) {
				for (Polyline polyline : realtimeTrackingMemberPolylines
						.values()) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * The counterpart of updateProjectionToWGS84: the same overlays are passed through
	 * coordinateUnFix when setMapType turns conversion off.
	 */
	private void updateProjectionToMercator() {
		try {
			if (locationMarker != null) {
				LatLng coordinate = coordinateUnFix(locationMarker
						.getPosition());
				locationMarker.setPosition(coordinate);
				locationCircle.setCenter(coordinate);
			}
			map.moveCamera(CameraUpdateFactory.newLatLng(coordinateUnFix(map
					.getCameraPosition().target)));
			if (recordingTrackPolylines != null) {
				for (Polyline polyline : recordingTrackPolylines) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateUnFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
			if (loadedTrackPolylines != null) {
				for (Polyline polyline : loadedTrackPolylines) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateUnFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
			if (pathPolyline != null) {
				List<LatLng> path = pathPolyline.getPoints();
				ArrayList<LatLng> newPath = new ArrayList<LatLng>();
				for (LatLng latLng : path) {
					newPath.add(coordinateUnFix(latLng));
				}
				pathPolyline.setPoints(newPath);
			}
			if (pathPolyline2 != null) {
				List<LatLng> path = pathPolyline2.getPoints();
				ArrayList<LatLng> newPath = new ArrayList<LatLng>();
				for (LatLng latLng : path) {
					newPath.add(coordinateUnFix(latLng));
				}
				pathPolyline2.setPoints(newPath);
			}
			if (recordingTrackMarkers != null) {
				for (Marker marker : recordingTrackMarkers) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (recordingTrackWaypointMarkers != null) {
				for (Marker marker : recordingTrackWaypointMarkers) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (loadedTrackMarkers != null) {
				for (Marker marker : loadedTrackMarkers) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (loadedTrackWaypointMarkers != null) {
				for (Marker marker : loadedTrackWaypointMarkers) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (labelMarkers != null) {
				for (Marker marker : labelMarkers) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (realtimeTrackingMemberMarkers != null) {
				for (Marker marker : realtimeTrackingMemberMarkers.values()) {
					marker.setPosition(coordinateUnFix(marker.getPosition()));
				}
			}
			if (realtimeTrackingMemberPolylines != null) {
				for (Polyline polyline : realtimeTrackingMemberPolylines
						.values()) {
					List<LatLng> path = polyline.getPoints();
					ArrayList<LatLng> newPath = new ArrayList<LatLng>();
					for (LatLng latLng : path) {
						newPath.add(coordinateUnFix(latLng));
					}
					polyline.setPoints(newPath);
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Identity unless convertCoordinate is set. Any exception is logged and the input is returned
	 * unchanged.
	 */
	private LatLng autoConvertCoordinate(LatLng coordinate) {
		try {
			if (convertCoordinate) {
				return coordinateFix(coordinate);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return coordinate;
	}

	/**
	 * Unlike addMarker, the position is used as given, because measurement taps are already in map
	 * space.
	 */
	private Marker addMeasureMarker(LatLng coordinate) {
		Marker marker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(coordinate);
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.mmode_point));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.draggable(true);
			markerOptions.title("DistanceMarker");
			marker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	/**
	 * Records the selection and redraws the icon with the marker's 1-based number in the list. For
	 * example, the third marker shows "3" on the selected image.
	 */
	private void selectDistanceMarker(Marker marker) {
		try {
			if (marker != null) {
				selectedDistanceMarker = marker;
				marker.setIcon(BitmapDescriptorFactory
						.fromBitmap(drawTextToBitmap(
								LSApplication.getAppContext(),
								R.drawable.mmode_point_selected, String
										.valueOf(measureDistanceMarkers
												.indexOf(marker) + 1))));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	private void deselectDistanceMarker(Marker marker) {
		try {
			// Clears the selection even when the marker is null, so callers pass the old selection
			// before selecting a new one.
			selectedDistanceMarker = null;
			if (marker != null) {
				marker.setIcon(BitmapDescriptorFactory
						.fromBitmap(drawTextToBitmap(
								LSApplication.getAppContext(),
								R.drawable.mmode_point, String
										.valueOf(measureDistanceMarkers
												.indexOf(marker) + 1))));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Renumbers every marker after a deletion so the labels again run 1..n, and keeps the selected
	 * image on the selected one.
	 */
	private void updateDistanceMarkers() {
		try {
			for (Marker marker : measureDistanceMarkers) {
				if (marker.equals(selectedDistanceMarker)) {
					marker.setIcon(BitmapDescriptorFactory
							.fromBitmap(drawTextToBitmap(
									LSApplication.getAppContext(),
									R.drawable.mmode_point_selected, String
											.valueOf(measureDistanceMarkers
													.indexOf(marker) + 1))));
				} else {
					marker.setIcon(BitmapDescriptorFactory
							.fromBitmap(drawTextToBitmap(
									LSApplication.getAppContext(),
									R.drawable.mmode_point, String
											.valueOf(measureDistanceMarkers
													.indexOf(marker) + 1))));
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Picks a radius of one fifth of the visible diagonal. For example, a 5000 diagonal gives
	 * 1000. It places handles at azimuths 0 and 90, which makes a quarter sector, and outlines
	 * that wedge with a polyline. Zoom gestures are turned off when ZOOM_IN_CIRCLE_TOOL is false.
	 */
	private void createNewCircle(LatLng coordinate) {
		try {
			LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;
			LatLng southWest = map.getProjection().getVisibleRegion().latLngBounds.southwest;
			double diagonale = distanceWithCoordinates(northeast, southWest);
			circleRadius = diagonale / 5;
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(coordinate);
			circleOptions.radius(circleRadius);
			circleOptions.fillColor(0x1A000000);
			circleOptions.strokeColor(0x1A000000);
			circleOptions.strokeWidth(convertDpToPixel(1,
					LSApplication.getAppContext()));
			measurementCircle = map.addCircle(circleOptions);
			measurementCircleCenterMarker = addCircleMarker(coordinate,
					"CircleCenter");
			controllPointAzimuth = 0;
			measurementCircleControllMarker = addCircleMarker(
					relativeCoordinates(coordinate, circleRadius,
							Math.toRadians(controllPointAzimuth)),
					"CircleControll");
			controllPoint2Azimuth = 90;
			measurementCircleControll2Marker = addCircleMarker(
					relativeCoordinates(coordinate, circleRadius,
							Math.toRadians(controllPoint2Azimuth)),
					"CircleControll2");
			PolylineOptions sectorOptions = new PolylineOptions();
			sectorOptions.color(Color.BLACK);
			sectorOptions.width(convertDpToPixel(1,
					LSApplication.getAppContext()));
			ArrayList<LatLng> points = generateCircleSectorPoint();
			sectorOptions.addAll(points);
			measurementCircleSectorPolyline = map.addPolyline(sectorOptions);
			delegate.measurementCircleAdded();
			if (!OptionsManager.INSTANCE.getBooleanValue(
					PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL, true)) {
				map.getUiSettings().setZoomGesturesEnabled(false);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Both handles are recomputed from the stored radius and azimuths around the new centre, so
	 * they keep their angle and distance.
	 */
	private void updateCircleCenter(LatLng coordinate) {
		try {

			measurementCircle.setCenter(coordinate);
			measurementCircleControllMarker.setPosition(relativeCoordinates(
					coordinate, circleRadius, Math.toRadians(controllPointAzimuth)));
			measurementCircleControll2Marker.setPosition(relativeCoordinates(
					coordinate, circleRadius, Math.toRadians(controllPoint2Azimuth)));
			measurementCircleSectorPolyline.setPoints(generateCircleSectorPoint());
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Called when the first handle is dragged. The second handle and the sector follow the new
	 * radius, and the delegate is told that the circle changed.
	 */
	private void updateCircleRadius(double newRadius) {
		try {
			circleRadius = newRadius;
			measurementCircle.setRadius(circleRadius);
			measurementCircleControll2Marker.setPosition(relativeCoordinates(
					measurementCircleCenterMarker.getPosition(), circleRadius,
					Math.toRadians(controllPoint2Azimuth)));
			measurementCircleSectorPolyline.setPoints(generateCircleSectorPoint());
			delegate.measurementCircleChanged();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Called when the second handle is dragged. It repositions the first handle instead of the
	 * second.
	 */
	private void updateCircleRadius2(double newRadius) {
		try {
			circleRadius = newRadius;
			measurementCircle.setRadius(circleRadius);
			measurementCircleControllMarker.setPosition(relativeCoordinates(
					measurementCircleCenterMarker.getPosition(), circleRadius,
					Math.toRadians(controllPointAzimuth)));
			measurementCircleSectorPolyline.setPoints(generateCircleSectorPoint());
			delegate.measurementCircleChanged();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	private Marker addCircleMarker(LatLng coordinate, String Title) {
		Marker marker = null;
		try {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(coordinate);
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.mesure_dot_radius));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.draggable(true);
			markerOptions.title(Title);
			marker = map.addMarker(markerOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return marker;
	}

	/**
	 * Returns the closed outline of the sector: the centre, arc points every 0.5 degrees from the
	 * first azimuth to the second, then the centre again. Returns null if anything fails.
	 */
	private ArrayList<LatLng> generateCircleSectorPoint() {
		try {
			LatLng centerCoordinate = measurementCircleCenterMarker
					.getPosition();
			ArrayList<LatLng> sector = new ArrayList<LatLng>();
			sector.add(centerCoordinate);
			double index = 0.5;
			// When the first azimuth is larger, the arc wraps past 360. For example, 300 and 30
			// give 300, 300.5 ... 360, then 0.5 ... 29.5, then 30.
			if (controllPointAzimuth > controllPoint2Azimuth) {
				sector.add(relativeCoordinates(centerCoordinate, circleRadius,
						Math.toRadians(controllPointAzimuth)));
				index += controllPointAzimuth;
				while (index <= 360) {
					sector.add(relativeCoordinates(centerCoordinate,
							circleRadius, Math.toRadians(index)));
					index += 0.5;
				}
				index = 0.5;
				while (index < controllPoint2Azimuth) {
					sector.add(relativeCoordinates(centerCoordinate,
							circleRadius, Math.toRadians(index)));
					index += 0.5;
				}
				sector.add(relativeCoordinates(centerCoordinate, circleRadius,
						Math.toRadians(controllPoint2Azimuth)));
			} else {
				// For example, 0 and 90 give 0, then 0.5 ... 89.5, then 90.
				sector.add(relativeCoordinates(centerCoordinate, circleRadius,
						Math.toRadians(controllPointAzimuth)));
				index = controllPointAzimuth + 0.5;
				while (index < controllPoint2Azimuth) {
					sector.add(relativeCoordinates(centerCoordinate,
							circleRadius, Math.toRadians(index)));
					index += 0.5;
				}
				sector.add(relativeCoordinates(centerCoordinate, circleRadius,
						Math.toRadians(controllPoint2Azimuth)));
			}
			sector.add(centerCoordinate);
			return sector;
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return null;
	}

	/**
	 * Removes all distance markers and the polyline and sets both back to null, then tells the
	 * delegate the distance changed.
	 */
	private void clearDistanceMeasurement() {
		try {
			selectedDistanceMarker = null;
			if (measureDistanceMarkers != null) {
				for (Marker marker : measureDistanceMarkers) {
					marker.remove();
				}
				measureDistanceMarkers = null;
			}
			if (measureDistancePolyline != null) {
				measureDistancePolyline.remove();
				measureDistancePolyline = null;
			}
			delegate.measurementDistanceChange();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Removes the circle overlays and turns zoom gestures back on. Unlike deleteMeasurementCircle,
	 * it keeps the fields set and does not notify the delegate.
	 */
	private void removeMeasurementCircle() {
		try {
			if (measurementCircle != null) {
				measurementCircle.remove();
				measurementCircleSectorPolyline.remove();
				measurementCircleCenterMarker.remove();
				measurementCircleControllMarker.remove();
				measurementCircleControll2Marker.remove();
			}
			map.getUiSettings().setZoomGesturesEnabled(true);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Takes the distance markers and polyline off the map. The marker list itself is kept.
	 */
	private void removeDistanceLine() {
		try {
			if (measureDistanceMarkers != null) {
				for (Marker marker : measureDistanceMarkers) {
					marker.remove();
				}
			}
			if (measureDistancePolyline != null) {
				measureDistancePolyline.remove();
				measureDistancePolyline = null;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Rebuilds any saved circle or line and returns the camera to where it was when measure mode
	 * was left.
	 */
	private void restoreMeasurement() {
		try {
			if (restoreMeasurementCircle != null) {
				restoreCircle();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						measurementTarget, measurementZoom));
			}
			if (restoreMeasurementLine != null) {
				restoreLine();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						measurementTarget, measurementZoom));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	private void restoreLine() {
		try {
			// Element 0 is the selected index; coordinate pairs follow. For example, a length of 7
			// holds three markers. Each marker is first given its plain numbered icon, and the
			// saved selection is marked after all markers exist.
			int indexOfSelected = (int) restoreMeasurementLine[0];
			measureDistanceMarkers = new ArrayList<Marker>();
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			Marker marker = null;
			for (int i = 1; i < restoreMeasurementLine.length; i+=2) {
				marker = addMeasureMarker(autoMeasurementCoordinateConvert(new LatLng(restoreMeasurementLine[i],
						restoreMeasurementLine[i + 1])));
				measureDistanceMarkers.add(marker);
				deselectDistanceMarker(marker);
				points.add(marker.getPosition());
			}
			selectDistanceMarker(measureDistanceMarkers.get(indexOfSelected));
			measureDistancePolyline = drawLine(0xffB28502, points);
			delegate.measurementDistanceChange();
			restoreMeasurementLine = null;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	private void restoreCircle() {
		try {
			// Reads the five values written by getCircleMeasurementState and rebuilds the circle,
			// handles and sector the same way createNewCircle does.
			circleRadius = restoreMeasurementCircle[0];
			controllPointAzimuth = restoreMeasurementCircle[1];
			controllPoint2Azimuth = restoreMeasurementCircle[2];
			LatLng center = autoMeasurementCoordinateConvert(new LatLng(restoreMeasurementCircle[3],
					restoreMeasurementCircle[4]));
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(center);
			circleOptions.radius(circleRadius);
			circleOptions.fillColor(0x1A000000);
			circleOptions.strokeColor(0x1A000000);
			circleOptions.strokeWidth(convertDpToPixel(1,
					LSApplication.getAppContext()));
			measurementCircle = map.addCircle(circleOptions);
			measurementCircleCenterMarker = addCircleMarker(center,
					"CircleCenter");
			measurementCircleControllMarker = addCircleMarker(
					relativeCoordinates(center, circleRadius,
							Math.toRadians(controllPointAzimuth)),
					"CircleControll");
			measurementCircleControll2Marker = addCircleMarker(
					relativeCoordinates(center, circleRadius,
							Math.toRadians(controllPoint2Azimuth)),
					"CircleControll2");
			PolylineOptions sectorOptions = new PolylineOptions();
			sectorOptions.color(Color.BLACK);
			sectorOptions.width(convertDpToPixel(1,
					LSApplication.getAppContext()));
			ArrayList<LatLng> points = generateCircleSectorPoint();
			sectorOptions.addAll(points);
			measurementCircleSectorPolyline = map.addPolyline(sectorOptions);
			if (!OptionsManager.INSTANCE.getBooleanValue(
					PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL, true)) {
				map.getUiSettings().setZoomGesturesEnabled(false);
			}
			delegate.measurementCircleAdded();
			restoreMeasurementCircle=null;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Converts a saved point only when the conversion state has changed since saving. Saved
	 * converted and now unconverted uses coordinateUnFix; the opposite case uses coordinateFix.
	 */
	private LatLng autoMeasurementCoordinateConvert(LatLng coordinate) {
		if (convertCoordinate != measureConverCoordinate) {
			if (measureConverCoordinate) {
				coordinate = coordinateUnFix(coordinate);
			} else {
				coordinate = coordinateFix(coordinate);
			}
		}
		return coordinate;
	}
	/**
	 * Refreshes the measure line every 20 ms for 51 ticks, about one second, while the camera
	 * moves by itself. Starting again cancels the previous timer. The redraw runs through handler,
	 * not on the Timer thread.
	 */
	private void startInertiaTimer(){
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			final Timer inertiaTimer = new Timer();
			timer = inertiaTimer;
			timer.scheduleAtFixedRate(new TimerTask() {
				int i = 0;
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateMeasureLine();
						}
					});
					i++;
					if(i>50){
						inertiaTimer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The field is cleared on the handler thread, and only if no newer
								// timer has replaced this one in the meantime.
								if (timer == inertiaTimer) {
									timer = null;
								}
							}
						});
					}
				}
				
			}, 0, 20);
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}
	/**
	 * Draws or moves a line from the location marker to the map point under displayCenter. It
	 * reports the distance and the azimuth, cut down to an int (45.9 becomes 45), to the delegate.
	 * Nothing happens until both the marker and the display centre exist.
	 */
	public void updateMeasureLine() {
		try {
			if ((locationMarker != null) && (displayCenter != null)) {
				LatLng coordinate = map.getProjection().fromScreenLocation(displayCenter);
				if (measureLine == null) {
					PolylineOptions options = new PolylineOptions();
					options.color(Color.parseColor("#FAA512"));
					options.width(convertDpToPixel(1, LSApplication.getActivityContext()));
					options.add(locationMarker.getPosition());
					options.add(coordinate);
					measureLine = map.addPolyline(options);
				} else {
					ArrayList<LatLng> points = new ArrayList<LatLng>();
					points.add(locationMarker.getPosition());
					points.add(coordinate);
					measureLine.setPoints(points);
				}
				if (delegate != null) {
					delegate.updateMeasureLineValue(
							distanceWithCoordinates(locationMarker.getPosition(), coordinate),
							(int) azimuthToPoint(locationMarker.getPosition(), coordinate));
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setDisplayCenter(Point displayCenter) {
		this.displayCenter = displayCenter;
		// Redraws right away so the line matches the new centre.
		if (showMeasureLine) {
			updateMeasureLine();
		}

	}

	@Override
	public void setShowMeasureLine(boolean showMeasureLine) {
		this.showMeasureLine = showMeasureLine;
		if (showMeasureLine) {
			updateMeasureLine();
		} else {
			// Turning the line off also stops the timer, so no queued refresh brings it back.
			if (measureLine != null) {
				measureLine.remove();
				measureLine = null;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	@Override
	public void deleteMeasurementCircle() {
		try {
			// Only acts on a live circle. It removes all five overlays, clears the fields so a
			// later tap creates a new circle, notifies the delegate and turns zoom gestures back
			// on.
			if (measurementCircle != null) {
				measurementCircle.remove();
				measurementCircleSectorPolyline.remove();
				measurementCircleCenterMarker.remove();
				measurementCircleControllMarker.remove();
				measurementCircleControll2Marker.remove();
				measurementCircle = null;
				measurementCircleSectorPolyline = null;
				measurementCircleCenterMarker = null;
				measurementCircleControllMarker = null;
				measurementCircleControll2Marker = null;
				delegate.measurementCircleRemoved();
				map.getUiSettings().setZoomGesturesEnabled(true);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public double getMeasurementCircleRadius() {
		try {
			if (measurementCircle != null) {
				return measurementCircle.getRadius();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return 0.0;
	}

	@Override
	public double getMeasurementCircleAngle() {
		try {
			double result;
			// Sweep from the first to the second handle in rising degrees. For example, 300 and 30
			// give 60 + 30 = 90, and 0 and 90 give 90.
			if (controllPointAzimuth > controllPoint2Azimuth) {
				result = (360 - controllPointAzimuth) + controllPoint2Azimuth;
			} else {
				result = controllPoint2Azimuth - controllPointAzimuth;
			}
			return result;
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return 0;
	}

	@Override
	public double[] getDistanceMeasurementState() {
		try {
			// Format: [selected index, lat, lng, ...] in map-space coordinates. When no markers
			// exist, the state still waiting to be restored is returned, so it is not lost if
			// saved again.
			if ((measureDistanceMarkers != null) && (measureDistanceMarkers.size()>0)) {
				double[] result = new double[measureDistanceMarkers.size()*2+1];
				result[0]=measureDistanceMarkers.indexOf(selectedDistanceMarker);
				int index = 1;
				for (Marker mark : measureDistanceMarkers) {
					result[index] = mark.getPosition().latitude;
					result[index+1] = mark.getPosition().longitude;
					index+=2;
				}
				return result;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return restoreMeasurementLine;
	}

	@Override
	public double[] getCircleMeasurementState() {
		try {
			// Returns live values while the circle exists, and otherwise any saved state not yet
			// restored.
			if (measurementCircle!=null) {
				return new double[] { circleRadius, controllPointAzimuth,
						controllPoint2Azimuth, measurementCircle.getCenter().latitude,
						measurementCircle.getCenter().longitude };
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return restoreMeasurementCircle;
	}

	@Override
	public double[] getMeasurementState() {
		try {
			if (measurementTarget != null) {
				// Format: [zoom, latitude, longitude, flag]. The flag is 1.1 for converted and 0.0
				// otherwise, and setMeasurementState treats values above 1 as true.
				return new double[] { measurementZoom,
						measurementTarget.latitude, measurementTarget.longitude,
						measureConverCoordinate ? 1.1 : 0.0 };
			} else {
				return new double[] { measurementZoom, 0.0, 0.0,
						measureConverCoordinate ? 1.1 : 0.0 };

			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return null;
	}

	@Override
	public void setDistanceMeasurementState(double[] state) {
		try {
			// Only stored here; the state is applied by restoreMeasurementState or when measure
			// mode is entered.
			restoreMeasurementLine=state;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setCircleMeasurementState(double[] state) {
		try {
			restoreMeasurementCircle = state;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setMeasurementState(double[] state) {
		// The array must hold at least four values in the getMeasurementState format.
		measurementZoom = (float) state[0];
		measurementTarget = new LatLng(state[1], state[2]);
		measureConverCoordinate =  (state[3]>1);
	}

	/**
	 * Rebuilds saved measurements without moving the camera, unlike restoreMeasurement.
	 */
	@Override
	public void restoreMeasurementState() {
		try {
			if (restoreMeasurementCircle != null) {
				restoreCircle();
			}
			if (restoreMeasurementLine != null) {
				restoreLine();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void setRecordingTrack(Track track) {
		try {
			// Takes the previous recording overlays off the map before the lists are replaced.
			if (recordingTrackPolylines != null) {
				for (Polyline line : recordingTrackPolylines) {
					line.remove();
				}
			}
			if (recordingTrackMarkers != null) {
				for (Marker mark : recordingTrackMarkers) {
					mark.remove();
				}
			}
			if (recordingTrackWaypointMarkers != null) {
				for (Marker mark : recordingTrackWaypointMarkers) {
					mark.remove();
				}
			}
			recordingTrack = track;
			recordingTrackPolylines = new ArrayList<Polyline>();
			recordingTrackMarkers = new ArrayList<Marker>();
			recordingTrackWaypointMarkers = new ArrayList<Marker>();
			drawRecordingTrack(recordingTrack);
			addRecordingTrackMarkers(recordingTrack, recordingTrackMarkers);
			// Bookmarks the last point of the last segment so updateRecordingTrack only draws
			// points added after this call. The track is expected to have at least one segment.
			recordingTrackLastDrawSegment = track.getSegments().size() - 1;
			recordingTrackLastDrawSegmentPoint = track.getSegments().get(recordingTrackLastDrawSegment).size() - 1;
			if (recordingTrackLastDrawSegmentPoint < 0) {
				recordingTrackLastDrawSegmentPoint = 0;
			}
			addWaypointMarkerFromTrack(track, recordingTrackWaypointMarkers);
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void updateRecordingTrack() {
		redrawRecordingTrack();

	}

	@Override
	public void zoomIn() {
		try {
			CameraPosition position = map.getCameraPosition();
			// Zooms in by one step only if a tile provider would not reject the result and the
			// circle tool does not lock zoom. For example, with a value of 17, zoom 17.5 may go to
			// 18.5, which the camera listener then brings down to 17.99, while zoom 18.5 is
			// refused.
			if (((tileProvider == null) || !(position.zoom - 1 > tileProvider
					.getMapMinZoomLevel()))
					&& (!measureCircleMode || (measurementCircle == null) || !OptionsManager.INSTANCE
							.getBooleanValue(
									PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL,
									true))) {
				if (position.zoom < map.getMaxZoomLevel()) {
					CameraPosition builder = new CameraPosition.Builder().target(
							position.target).zoom(position.zoom + 1).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(builder));
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void zoomOut() {
		try {
			// Zoom buttons are locked only while a circle exists in circle mode with
			// ZOOM_IN_CIRCLE_TOOL on. When that preference is off, createNewCircle turns off the
			// gesture instead.
			if (!measureCircleMode
					|| (measurementCircle == null)
					|| !OptionsManager.INSTANCE.getBooleanValue(
							PREFERENCES_VALUES.ZOOM_IN_CIRCLE_TOOL, true)) {
				CameraPosition position = map.getCameraPosition();
				if (position.zoom > map.getMinZoomLevel()) {
					CameraPosition builder = new CameraPosition.Builder().target(
							position.target).zoom(position.zoom - 1).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(builder));
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void updateLocationMarker(Location newLocation) {
		try {
			// The first fix creates the marker and accuracy circle directly at the position and
			// centres the camera at zoom 15. Every fix, including the first, then animates the
			// marker.
			if (locationMarker == null) {
				LatLng latLng = new LatLng(newLocation.getLatitude(), newLocation
						.getLongitude());
				if (convertCoordinate) {
					latLng = coordinateFix(latLng);
				}
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(latLng);
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.user_location));
				markerOptions.anchor(0.5f, 0.5f);
				markerOptions.draggable(false);
				locationMarker = map.addMarker(markerOptions);
				CircleOptions circleOptions = new CircleOptions();
				circleOptions.center(latLng);
				circleOptions.radius(newLocation.getAccuracy());
				circleOptions.fillColor(0x2041A0DF);
				circleOptions.strokeColor(0xFF41A0DF);
				circleOptions.strokeWidth(convertDpToPixel(1,
						LSApplication.getAppContext()));
				locationCircle = map.addCircle(circleOptions);

				CameraPosition builder = new CameraPosition.Builder().target(
						latLng).zoom(15).build();
				map.moveCamera(CameraUpdateFactory.newCameraPosition(builder));
			}
			animateMarker(locationMarker, newLocation);
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void moveCamera(Location newLocation) {
		if (newLocation != null) {
			try {
				LatLng latLng = new LatLng(newLocation.getLatitude(), newLocation
						.getLongitude());
				if (convertCoordinate) {
					latLng = coordinateFix(latLng);
				}
				// The camera is animated, so the timer keeps the measure line following it until
				// it settles.
				if(showMeasureLine){
					startInertiaTimer();
				}
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			} catch (Exception e) {
				new Debugger(e, this);
			}
		}
	}

	@Override
	public void clearRecordingTrack() {
		try {
			// The lists are set to null here, so this is meant to follow a setRecordingTrack call.
			recordingTrack = null;
			for (Polyline line : recordingTrackPolylines) {
				line.remove();
			}
			recordingTrackPolylines = null;
			for (Marker mark : recordingTrackMarkers) {
				mark.remove();
			}
			recordingTrackMarkers = null;
			for (Marker mark : recordingTrackWaypointMarkers) {
				mark.remove();
			}
			recordingTrackWaypointMarkers = null;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void recordingPaused() {
		try {
			// Marks where recording stopped with an end dot. addRecordingTrackMarkers leaves that
			// dot off the open last segment.
			TrackPoint last = recordingTrack.getLastPoint();
			if (last != null) {
				recordingTrackMarkers.add(addEndSegmentMarker(last.getCoordinate()));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void prepareLoadedTrack(Track track, String dir) {
		try {
			// Only builds polyline options; no map objects are made until
			// displayPreparedLoadedTrack is called.
			preparedLoadedTrack = track;
			preparedLoadedTrackDir = dir;
			preparedLoadedTrackPolylineOptions = new ArrayList<PolylineOptions>();
			prepareTrack(track, preparedLoadedTrackPolylineOptions);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void displayPreparedLoadedTrack() {
		try {
			// Replaces any loaded track shown now. If nothing was prepared, the old track is
			// cleared and loadedTrack stays null.
			if (loadedTrack != null) {
				clearLoadedTrack();
			}
			loadedTrack = preparedLoadedTrack;
			if (loadedTrack != null) {
				preparedLoadedTrack = null;
				preparedLoadedTrackDir = null;
				loadedTrackPolylines = new ArrayList<Polyline>();
				drawPrepareTrack(preparedLoadedTrackPolylineOptions, loadedTrackPolylines);
				preparedLoadedTrackPolylineOptions = null;
				loadedTrackMarkers = new ArrayList<Marker>();
				addMarkers(loadedTrack, loadedTrackMarkers);
				loadedTrackWaypointMarkers = new ArrayList<Marker>();
				addWaypointMarkerFromTrack(loadedTrack, loadedTrackWaypointMarkers);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void clearLoadedTrack() {
		try {
			loadedTrack = null;
			for (Polyline line : loadedTrackPolylines) {
				line.remove();
			}
			loadedTrackPolylines = null;
			for (Marker mark : loadedTrackMarkers) {
				mark.remove();
			}
			loadedTrackMarkers = null;
			for (Marker mark : loadedTrackWaypointMarkers) {
				mark.remove();
			}
			loadedTrackWaypointMarkers = null;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Takes unconverted coordinates and converts them here, so callers pass positions already
	 * passed through coordinateUnFix.
	 */
	@Override
	public void moveCamera(LatLng coordinate) {
		if (coordinate!=null) {
			try { 
				if (convertCoordinate) {
					coordinate = coordinateFix(coordinate);
				}
				if(showMeasureLine){
					startInertiaTimer();
				}
				map.animateCamera(CameraUpdateFactory.newLatLng(coordinate));
			} catch (Exception e) {
				new Debugger(e, this);
			}
		}
	}

	@Override
	public void setPath(Track track) {
		try {
			pathTrack = track;
			drawPath(pathTrack);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void clearPath() {
		try {
			// Both path lines are created together in drawPath, so checking one is enough.
			if (pathPolyline != null) {
				pathPolyline.remove();
				pathPolyline=null;
				pathPolyline2.remove();
				pathPolyline2=null;
				pathTrack = null;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setMapType(int newMapType) {
		try {
			// Conversion turns on when the new code is 10 or 11 and the old one is not, and turns
			// off in the opposite case. For example, 1 to 10 converts, 10 to 11 leaves things as
			// they are, and 11 to 5 converts back. Existing overlays are moved in every changing
			// case.
			if (((mapType >= 10) && (mapType <= 11)) || (newMapType <= 9)
					|| (newMapType >= 12)) {
				if ((mapType > 9) && (mapType < 12)
						&& ((newMapType < 10) || (newMapType > 11))) {
					convertCoordinate = false;
					updateProjectionToMercator();
				}
			} else {
				convertCoordinate = true;
				updateProjectionToWGS84();
			}
			mapType = newMapType;

			// Removes the previous tile overlay before a new provider is made, so at most one
			// overlay is active.
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay.clearTileCache();
				tileOverlay = null;
				tileProvider = null;
			}
			switch (newMapType) {
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 2:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case 3:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case 4:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			// Tile-based types clear the base map and add the matching provider's overlay with
			// zIndex -1, placing it below the other overlays. Retina tiles follow the RETINA_TILE
			// preference except for codes 10 and 15.
			case 5:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions openStreetTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new OpenStreetTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				openStreetTileOverlayOptions.tileProvider(tileProvider);
				openStreetTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(openStreetTileOverlayOptions);
				break;
			case 6:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions cycleTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new CycleTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				cycleTileOverlayOptions.tileProvider(tileProvider);
				cycleTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(cycleTileOverlayOptions);
				break;
			case 7:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions hikeTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new HikeTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				hikeTileOverlayOptions.tileProvider(tileProvider);
				hikeTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(hikeTileOverlayOptions);
				break;
			case 8:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions mapQuestTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new MapQuestTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				mapQuestTileOverlayOptions.tileProvider(tileProvider);
				mapQuestTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(mapQuestTileOverlayOptions);
				break;
			case 9:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions mapOpenMapSurferTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new OpenMapSurferTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				mapOpenMapSurferTileOverlayOptions.tileProvider(tileProvider);
				mapOpenMapSurferTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(mapOpenMapSurferTileOverlayOptions);
				break;
			case 10:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions yandexTerrainTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new YandexTerrainTileProvider();
				tileProvider.setRetinaTiles(false);
				yandexTerrainTileOverlayOptions.tileProvider(tileProvider);
				yandexTerrainTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(yandexTerrainTileOverlayOptions);
				break;
			case 11:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions yandexSatelliteTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new YandexSatelliteTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				yandexSatelliteTileOverlayOptions.tileProvider(tileProvider);
				yandexSatelliteTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(yandexSatelliteTileOverlayOptions);
				break;
			case 12:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions arcgisWorldTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new ArcGisWorldTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				arcgisWorldTileOverlayOptions.tileProvider(tileProvider);
				arcgisWorldTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(arcgisWorldTileOverlayOptions);
				break;
			case 13:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions NatGeoWorldTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new NatGeoWorldTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				NatGeoWorldTileOverlayOptions.tileProvider(tileProvider);
				NatGeoWorldTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(NatGeoWorldTileOverlayOptions);
				break;
			case 14:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileOverlayOptions USGSTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new USGSTileProvider();
				tileProvider.setRetinaTiles(OptionsManager.INSTANCE
						.getBooleanValue(PREFERENCES_VALUES.RETINA_TILE, false));
				USGSTileOverlayOptions.tileProvider(tileProvider);
				USGSTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(USGSTileOverlayOptions);
				break;
			// Code 15 lays its overlay over the satellite base map instead of clearing the base.
			case 15:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				TileOverlayOptions USGSTopoTileOverlayOptions = new TileOverlayOptions();
				tileProvider = new USGSTopoTileProvider();
				tileProvider.setRetinaTiles(false);
				USGSTopoTileOverlayOptions.tileProvider(tileProvider);
				USGSTopoTileOverlayOptions.zIndex(-1);
				tileOverlay = map.addTileOverlay(USGSTopoTileOverlayOptions);
				break;
			default:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				break;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public int getMapType() {
		try {
			return mapType;
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return 1;

	}

	@Override
	public void selectWaypoint(Waypoint waypoint) {
		try {
			int index = 0;
			// A recording track takes precedence over a loaded one. The marker position is passed
			// back through coordinateUnFix because moveCamera converts it again.
			if (recordingTrack != null) {
				index = recordingTrack.getWaypoints().indexOf(waypoint);
				Marker marker = recordingTrackWaypointMarkers.get(index);
				moveCamera(convertCoordinate ? coordinateUnFix(marker.getPosition()) : marker.getPosition());
			} else if (loadedTrack != null) {
				index = loadedTrack.getWaypoints().indexOf(waypoint);
				Marker marker = loadedTrackWaypointMarkers.get(index);
				LatLng coordinate = marker.getPosition();
				if (convertCoordinate) {
					coordinate = coordinateUnFix(coordinate);
				}
				moveCamera(coordinate);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void deleteRecordingTrackWaypointMarker(ArrayList<Waypoint> waypoints) {
		try {
			if (recordingTrack != null) {
				// Markers are collected by index before any is removed, because removing first
				// would shift the indices of the remaining ones. The waypoints must still be in
				// the track's list when this is called.
				ArrayList<Marker> deleteMarkers = new ArrayList<Marker>(waypoints.size());
				for (Waypoint waypoint : waypoints) {
					int index;
					index = recordingTrack.getWaypoints().indexOf(waypoint);
					Marker marker = recordingTrackWaypointMarkers.get(index);
					deleteMarkers.add(marker);
				}
				for (Marker marker : deleteMarkers) {
					marker.remove();
					recordingTrackWaypointMarkers.remove(marker);
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void deleteLoadedTrackWaypointMarker(ArrayList<Waypoint> waypoints) {
		try {
			if (loadedTrack != null) {
				ArrayList<Marker> deleteMarkers = new ArrayList<Marker>(waypoints.size());
				for (Waypoint waypoint : waypoints) {
					int index;
					index = loadedTrack.getWaypoints().indexOf(waypoint);
					Marker marker = loadedTrackWaypointMarkers.get(index);
					deleteMarkers.add(marker);
				}
				for (Marker marker : deleteMarkers) {
					marker.remove();
					loadedTrackWaypointMarkers.remove(marker);
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void addWaypointToMap(Waypoint waypoint) {
		try {
			// The marker is appended, so the waypoint should sit at the end of the recording
			// track's waypoint list to keep the indices matched.
			recordingTrackWaypointMarkers.add(addWaypointMarker(waypoint));
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setDelegate(MapControllerHandler handler) {
		try {
			delegate = handler;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	/**
	 * Builds bounds from the visible south edge up to the screen point's latitude and from the
	 * point's longitude to the visible east edge. It reports whether the location marker lies in
	 * that area below and to the right of the point. Note the (y, x) argument order.
	 */
	@Override
	public boolean detectMarkerPosition(int y, int x) {
		boolean result = false;
		if (locationMarker != null) {
			LatLng center = map.getProjection().fromScreenLocation(
					new Point(x, y));
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			LatLngBounds bound = new LatLngBounds(new LatLng(
					bounds.southwest.latitude, center.longitude), new LatLng(
					center.latitude, bounds.northeast.longitude));
			result = bound.contains(locationMarker.getPosition());
		}
		return result;
	}

	@Override
	public boolean detectCoordinatePosition(int y, int x,LatLng coordinate) {
		boolean result = false;
		if (coordinate != null) {
			LatLng center = map.getProjection().fromScreenLocation(
					new Point(x, y));
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			LatLngBounds bound = new LatLngBounds(new LatLng(
					bounds.southwest.latitude, center.longitude), new LatLng(
					center.latitude, bounds.northeast.longitude));
			result = bound.contains(coordinate);
		}
		return result;
	}

	@Override
	public void updateOptions(UpdateMapHandler handler) {
		try {
			boolean needRetina = false;
			// Retina changes are applied in place, and the tile cache is cleared so tiles reload.
			// Codes 10 and 15 always keep retina off.
			if ((tileOverlay != null) && (tileProvider != null)) {
				needRetina = OptionsManager.INSTANCE.getBooleanValue(
						PREFERENCES_VALUES.RETINA_TILE, false);
				if (tileProvider.isRetinaTiles() != needRetina) {
					if ((mapType != 10) && (mapType != 15)) {
						tileProvider.setRetinaTiles(needRetina);
						tileOverlay.clearTileCache();
					}
				}
			}
			int width = (int) convertDpToPixel(OptionsManager.INSTANCE.getIntValue(PREFERENCES_VALUES.LINE_WIDTH, 3),
					LSApplication.getAppContext());
			if (pathPolyline != null) {
				pathPolyline.setWidth(width+2);
			}
			if (pathPolyline2 != null) {
				pathPolyline2.setWidth(width);
			}
			// If colours are unchanged, existing lines are resized and, when the invert flag
			// flipped, mirrored in place. Otherwise the lines are rebuilt in the background, where
			// the new width and colours are applied. Only the rebuild path calls handler.complete.
			if (!isNeedUpdateLineColor()) {
				if (recordingTrackPolylines != null) {
					for (Polyline polyline : recordingTrackPolylines) {
						polyline.setWidth(width);
					}
				}
				if (loadedTrackPolylines != null) {
					for (Polyline polyline : loadedTrackPolylines) {
						polyline.setWidth(width);
					}
				}
				if (isNeedInvertLineColor()) {
					if (recordingTrackPolylines != null) {
						invertColor(recordingTrackPolylines);
					}
					if (loadedTrackPolylines != null) {
						invertColor(loadedTrackPolylines);
					}
				}
			} else {
				// Called only to update the cached invertGradient, so that autoColor applies the
				// new flag during the rebuild.
				isNeedInvertLineColor();
				UpdateMapTask task = new UpdateMapTask();
				task.handler = handler;
				task.execute();
			}
			updateRealtimeTrackingGroups();
			setShowMeasureLine(OptionsManager.INSTANCE.getBooleanValue(PREFERENCES_VALUES.MEASURE_LINE, false));
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void selectLabel(Label label) {
		try {
			// The marker is found at the label's index in LabelManager, and its position is passed
			// back through coordinateUnFix before moveCamera converts it.
			int index = LabelManager.INSTANCE.getLabels().indexOf(label);
			Marker marker = labelMarkers.get(index);
			LatLng coordinate = marker.getPosition();
			if (convertCoordinate) {
				coordinate = coordinateUnFix(coordinate);
			}
			moveCamera(coordinate);
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void deleteLabelsMarker(ArrayList<Label> labels) {
		try {
			// Collects the markers first, then removes them, so removing one does not shift the
			// index used for the next.
			ArrayList<Marker> deleteMarkers = new ArrayList<Marker>(labels.size());
			for (Label label : labels) {
				int index = LabelManager.INSTANCE.getLabels().indexOf(label);
				Marker marker = labelMarkers.get(index);
				deleteMarkers.add(marker);
			}
			for (Marker marker : deleteMarkers) {
				marker.remove();
				labelMarkers.remove(marker);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	/**
	 * Reconciles member overlays with the groups. Markers and polylines found in the old maps are
	 * moved into the new maps and updated in place. Whatever is left in the old maps afterwards
	 * belongs to users no longer shown and is removed from the map. On the very first run the old
	 * and new maps are the same object, so nothing is removed. With no groups left, all member
	 * overlays are removed.
	 */
	@Override
	public void updateRealtimeTrackingGroups() {
		try {
			// Without a group list nothing is changed, so existing member overlays stay on the
			// map.
			if (RealtimeTrackingManager.INSTANCE.getGroups() != null) {
				HashMap<String, Marker> newmarkers = new HashMap<String, Marker>();
				// On the first pass the old and new maps are the same object, so the look-ups
				// below find nothing and every overlay is created new.
				if (realtimeTrackingMemberMarkers == null) {
					realtimeTrackingMemberMarkers = newmarkers;
				}
				HashMap<String, Polyline> newpolylines = new HashMap<String, Polyline>();
				if (realtimeTrackingMemberPolylines == null) {
					realtimeTrackingMemberPolylines = newpolylines;
				}
				for (RealtimeTrackingGroup group : RealtimeTrackingManager.INSTANCE.getGroups()) {
					if (group != null) {
						if (group.isShow()) {
							ArrayList<RealtimeTrackingUser> users;
							if (OptionsManager.INSTANCE.getBooleanValue(
									PREFERENCES_VALUES.HIDE_INACTIVE_USERS, true)) {
								users = group.getActiveMembers();
							} else {
								users = group.getMembers();
							}
							if (users != null) {
								for (RealtimeTrackingUser user : users) {
									if (user.isShow()) {
										// The member whose key equals the group's public key is
										// not drawn.
										if (!user.getKey().equals(group.getPublicKey())) {
											if (user.getLastPoint() != null) {
												Marker topMarker = realtimeTrackingMemberMarkers
														.get(user.getKey());
												if (topMarker != null) {
													// Taking a found marker out of the old map marks it
													// as still in use. Whatever is left in the old map
													// afterwards is removed.
													realtimeTrackingMemberMarkers.remove(user.getKey());
													topMarker.setPosition(autoConvertCoordinate(user
																			.getLastPoint().getCoordinate()));
													newmarkers.put(user.getKey(),
																	topMarker);
												} else {
													newmarkers.put(
													user.getKey(),
													addRTTMemberMarker(user));
												}
												Polyline topPolyline = realtimeTrackingMemberPolylines
														.get(user.getKey());
												if (topPolyline != null) {
													realtimeTrackingMemberPolylines.remove(user.getKey());
													List<LatLng> points = topPolyline.getPoints();
													ArrayList<LatLng> newPoints = new ArrayList<LatLng>(points);
													ArrayList<RealtimeTrackingPoint> rtPoints = new ArrayList<RealtimeTrackingPoint>(
															user.getPoints().values());
													// Only points past the polyline's current count are
													// appended. This relies on the user's points map
													// keeping earlier points in the same order. For
													// example, a 10-point trail with 13 known points
													// gains points 10 to 12.
													for (int i = newPoints.size(); i < rtPoints.size(); i++) {
														LatLng point = rtPoints.get(i).getCoordinate();
														newPoints.add(autoConvertCoordinate(point));
													}
													topPolyline.setPoints(newPoints);
													newpolylines
															.put(user.getKey(),
																	topPolyline);
												} else {
													if ((user.getPoints()!=null) && (user.getPoints().size()>0)) {
														ArrayList<LatLng> newPoints = new ArrayList<LatLng>();
														for (RealtimeTrackingPoint point : user
																.getPoints().values()) {
															newPoints.add(autoConvertCoordinate(point.getCoordinate()));
														}
														Polyline pol = drawLine(
																RTColors[user.getMarker()],
																newPoints);
														newpolylines.put(user
																.getKey(), pol);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Compares by identity. On the first pass both names point to the same map, so
				// nothing is removed.
				if (realtimeTrackingMemberMarkers != newmarkers) {
					Collection<Marker> values = realtimeTrackingMemberMarkers
							.values();
					if (values != null) {
						for (Marker mar : values) {
							mar.remove();
						}
					}
				}
				realtimeTrackingMemberMarkers = newmarkers;
				if (realtimeTrackingMemberPolylines != newpolylines) {
					Collection<Polyline> values = realtimeTrackingMemberPolylines
							.values();
					if (values != null) {
						for (Polyline pol : values) {
							pol.remove();
						}
					}
				}
				realtimeTrackingMemberPolylines = newpolylines;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void selectRTTMember(RealtimeTrackingUser user) {
		try {
			if (user != null) {
				// Moves the camera to the member and opens the info window that shows the member's
				// name.
				Marker marker = realtimeTrackingMemberMarkers
						.get(user.getKey());
				if (marker != null) {
					LatLng coordinate = marker.getPosition();
					if (convertCoordinate) {
						coordinate = coordinateUnFix(coordinate);
					}
					moveCamera(coordinate);
					marker.showInfoWindow();
				}
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void updateWaypointMarker(Waypoint waypoint) {
		try {
			Marker marker = null;
			int index = 0;
			// The recording track is searched first, then the loaded track. The icon is computed
			// again from the waypoint's current type using the same name rule as
			// addWaypointMarker.
			if (recordingTrack != null) {
				index = recordingTrack.getWaypoints().indexOf(waypoint);
				marker = recordingTrackWaypointMarkers.get(index);
			} else if (loadedTrack != null) {
				index = loadedTrack.getWaypoints().indexOf(waypoint);
				marker = loadedTrackWaypointMarkers.get(index);
			}
			if (marker != null) {
				int imageResourceId = LSApplication.getAppContext().getResources().getIdentifier(
						"icon_" + (waypoint.getType() + 1),
						"drawable",
						LSApplication.getAppContext().getPackageName());
				marker.setIcon(BitmapDescriptorFactory
						.fromResource(imageResourceId));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void removeWaypointMarker(Waypoint waypoint) {
		try {
			Marker marker = null;
			int index = 0;
			// Must run while the waypoint is still in the track's list, because the marker is
			// found by its index there. The marker is taken out of the same list it was found in.
			if (recordingTrack != null) {
				index = recordingTrack.getWaypoints().indexOf(waypoint);
				marker = recordingTrackWaypointMarkers.get(index);
			} else if (loadedTrack != null) {
				index = loadedTrack.getWaypoints().indexOf(waypoint);
				marker = loadedTrackWaypointMarkers.get(index);
			}
			if (marker != null) {
				if (recordingTrack != null) {
					recordingTrackWaypointMarkers.remove(marker);
				} else if (loadedTrack != null) {
					loadedTrackWaypointMarkers.remove(marker);
				}
				marker.remove();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}

	}

	@Override
	public void updateLabelMarker(Label label) {
		try {
			// Must run while the label is still in LabelManager's list, since the marker is found
			// by that index.
			Marker marker = labelMarkers.get(LabelManager.INSTANCE.getLabels()
					.indexOf(label));
			if (marker != null) {
				int imageResourceId = LSApplication.getAppContext().getResources().getIdentifier(
						"icon_" + label.getType(), "drawable",
						LSApplication.getAppContext().getPackageName());
				marker.setIcon(BitmapDescriptorFactory
						.fromResource(imageResourceId));
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void removeLabelMarker(Label label) {
		try {
			Marker marker = labelMarkers.get(LabelManager.INSTANCE.getLabels()
					.indexOf(label));
			if (marker != null) {
				labelMarkers.remove(marker);
				marker.remove();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void addLabelToMap(Label label) {
		try {
			// Appended at the end, which matches a label just added to the end of LabelManager's
			// list.
			labelMarkers.add(addLabelMarker(label));
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setMeasureMode(boolean mode) {
		try {
			// On leaving measure mode, the camera, conversion state and both measurements are
			// saved unless CLEAR_MEASUREMENT is set. Saving must come before clearing, because the
			// getters read the live markers and circle. Entering measure mode restores them.
			measureMode = mode;
			if (!mode) {
				if (!OptionsManager.INSTANCE.getBooleanValue(PREFERENCES_VALUES.CLEAR_MEASUREMENT, false)) {
					measurementZoom = map.getCameraPosition().zoom;
					measurementTarget = map.getCameraPosition().target;
					measureConverCoordinate = convertCoordinate;
					restoreMeasurementCircle = getCircleMeasurementState();
					restoreMeasurementLine = getDistanceMeasurementState();
				}
				clearDistanceMeasurement();
				deleteMeasurementCircle();
			} else {
				restoreMeasurement();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void setMeasureCircleMode(boolean mode) {
		try {
			measureCircleMode = mode;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public boolean getMeasureCircleMode() {
		return measureCircleMode;
	}

	@Override
	public boolean isSaveCircle() {
		return (measurementCircle != null);
	}

	@Override
	public void clearMeasurement() {
		try {
			// Clears only the tool that is active; the other tool's measurement stays.
			if (measureCircleMode) {
				deleteMeasurementCircle();

			} else {
				clearDistanceMeasurement();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public void deleteSelectedMeasurementMarker() {
		try {
			if (selectedDistanceMarker != null) {
				selectedDistanceMarker.remove();
				// The index is taken before the marker leaves the list, so the same point can be
				// removed from the polyline. For example, deleting marker 2 of 4 removes polyline
				// point 1, selects the old fourth marker and renumbers it to 3.
				int index = measureDistanceMarkers.indexOf(selectedDistanceMarker);
				measureDistanceMarkers.remove(selectedDistanceMarker);
				selectedDistanceMarker = null;
				if (measureDistanceMarkers.size() > 0) {
					selectDistanceMarker(measureDistanceMarkers.get(measureDistanceMarkers.size() - 1));
				} 
				if (measureDistancePolyline != null) {
					ArrayList<LatLng> points = new ArrayList<LatLng>(measureDistancePolyline.getPoints());
					points.remove(index);
					if (points.size()>0) {
						measureDistancePolyline.setPoints(points);
					} else {
						measureDistancePolyline.remove();
						measureDistancePolyline = null;
					}
				}
				delegate.measurementDistanceChange();
				updateDistanceMarkers();
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	@Override
	public int indexOfSelectedMeasurementMarker() {
		try {
			if (selectedDistanceMarker != null) {
				return measureDistanceMarkers.indexOf(selectedDistanceMarker);
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return -1;
	}

	@Override
	public ArrayList<LatLng> getAllMeasurementPoints() {
		try {
			if (measureDistanceMarkers != null) {
				ArrayList<LatLng> list = new ArrayList<LatLng>();
				for (Marker mark : measureDistanceMarkers) {
					list.add(mark.getPosition());
				}
				return list;
			}
		} catch (Exception e) {
			new Debugger(e, this);
		}
		return null;
	}

	/**
	 * Rebuilds the polyline options for the recording and loaded tracks off the main thread, then
	 * swaps the lines on the main thread in onPostExecute. The recording result is kept in a field
	 * because doInBackground can return only one list.
	 */
	private class UpdateMapTask extends AsyncTask<Void, Void, ArrayList<PolylineOptions>> {

		/**
		 * Optional callback; complete() is called after every run, whether or not any lines were
		 * replaced.
		 */
		public UpdateMapHandler handler = null;
		private ArrayList<PolylineOptions> recordingPolylineOptions = null;

		@Override
		protected ArrayList<PolylineOptions> doInBackground(Void... params) {
			ArrayList<PolylineOptions> newPolylines = null;
			// A track is rebuilt only if its line list exists. The fields and track data are read
			// from the background thread.
			if (recordingTrackPolylines != null) {
				if (recordingTrack != null) {
					recordingPolylineOptions = new ArrayList<PolylineOptions>();
					prepareTrack(recordingTrack, recordingPolylineOptions);
				}
			}
			if (loadedTrackPolylines != null) {
				if (loadedTrack != null) {
					newPolylines = new ArrayList<PolylineOptions>();
					prepareTrack(loadedTrack, newPolylines);
				}
			}
			return newPolylines;
		}

		@Override
		protected void onPostExecute(ArrayList<PolylineOptions> result) {
			if ((result != null) || (recordingPolylineOptions != null)) {
				if (loadedTrackPolylines != null) {
					// Each set of old lines is removed and the list refilled only if that track is
					// still shown when the task finishes, so a track cleared in the meantime is
					// not redrawn.
					if ((loadedTrack != null) && (result != null)) {
						for (Polyline line : loadedTrackPolylines) {
							line.remove();
						}
						loadedTrackPolylines.clear();
						drawPrepareTrack(result, loadedTrackPolylines);
					}
				}
				if (recordingTrackPolylines != null) {
					if ((recordingTrack != null) && (recordingPolylineOptions != null)) {
						for (Polyline line : recordingTrackPolylines) {
							line.remove();
						}
						recordingTrackPolylines.clear();
						drawPrepareTrack(recordingPolylineOptions, recordingTrackPolylines);
					}
				}
			}
			if (handler != null) {
				handler.complete();
			}
		}

	}

}
