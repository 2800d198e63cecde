package com.fenrebex.trackkit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.map.controller.IMapController;
import com.fenrebex.trackkit.map.controller.UpdateMapHandler;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.realtimetracking.group.RealtimeTrackingUser;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.recorder.ITrackRecorderDelegate;
import com.fenrebex.trackkit.track.recorder.TrackRecorder;
import com.fenrebex.trackkit.track.service.ITrackRecorderManagerDelegate;
import com.fenrebex.trackkit.ui.label.list.LabelListDelegate;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesFragment;
import com.fenrebex.trackkit.ui.label.properties.LabelPropertiesHandler;
import com.fenrebex.trackkit.ui.options.OptionsFragment;
import com.fenrebex.trackkit.ui.options.OptionsFragmentHandler;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragment;
import com.fenrebex.trackkit.ui.realtimetracking.RealtimeTrackingFragmentHandler;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragment;
import com.fenrebex.trackkit.ui.savetrackdialog.SaveTrackFragmentDelegate;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragment;
import com.fenrebex.trackkit.ui.server.userprofile.UserProfileFragmentHandler;
import com.fenrebex.trackkit.ui.track.info.TrackInfoHandler;
import com.fenrebex.trackkit.ui.track.list.TrackListDelegate;
import com.fenrebex.trackkit.ui.track.list.TrackListFragment;
import com.fenrebex.trackkit.ui.waypoint.list.IWaypointListDelegate;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesFragment;
import com.fenrebex.trackkit.ui.waypoint.properties.WaypointPropertiesHandler;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements
						ITrackRecorderManagerDelegate,
						ITrackRecorderDelegate,
						RealtimeTrackingFragmentHandler,
						OptionsFragmentHandler,
						UserProfileFragmentHandler,
						TrackListDelegate,
						SaveTrackFragmentDelegate,
						IWaypointListDelegate,
						WaypointPropertiesHandler,
						LabelListDelegate,
						LabelPropertiesHandler,
						TrackInfoHandler{
	//active track to recording
	private TrackRecorder trackRecorder;
	//loaded Track to show
	private TrackCache loadedTrackCache;
	/**
	 * Set from a track list entry; null when the file could not be read.
	 */
	private Track loadedTrack;
	//track save ----------------------------------------------------------------------------------
	private Track editTrack;
	/**
	 * Together with editTrack, marks an edit in progress for the save fragment.
	 */
	private TrackCache editTrackCache;
	//track optimization
	private Track optimizationTrack;
	/**
	 * The stored cache of the track before optimization.
	 */
	private TrackCache optimizationOldTrackCache;
	//merge tracks to save
	private Track mergeTrack;
	/**
	 * The source track caches of a pending merge; null when no merge is in progress.
	 */
	private ArrayList<TrackCache> mergeBaseTrackCaches;
	//--------------------------------------------------------------------------------------
	private Button recButton;
	private Button toStartButton;
	private Button quickCamButton;
	private DrawerLayout drawerLayout = null;
	//map controller
	private IMapController mapController;

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		//menu key opens the track menu unless the drawer is locked closed
		//---------------------------------------------------
		if(drawerLayout.getDrawerLockMode(Gravity.LEFT) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED){
			switch(keycode) {
			case KeyEvent.KEYCODE_MENU:
				trackMenuButtonClick(null);
				return true;
			}
		}
		//---------------------------------------------------
		return super.onKeyDown(keycode, e);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			//location permission requested by the record button
			case 6916:
				// if request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Location updates start before the record press is replayed, so the recording
					// that asked for permission continues without a second tap.
					startLocationsUpdate(false);
					recButtonClick(recButton);
				}
				break;
			//location permission
			case 39053:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationsUpdate(false);
				}
				break;
			//microphone permission
			case 54603:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WaypointPropertiesFragment waypointPropertiesFragment;
					waypointPropertiesFragment = (WaypointPropertiesFragment)getSupportFragmentManager().findFragmentByTag("WaypointPropertiesFragment");
					// A waypoint dialog takes precedence: the break leaves the switch, so at most
					// one properties fragment is told that audio is allowed.
					if(waypointPropertiesFragment != null){
						waypointPropertiesFragment.audioPermissionGranted();
						break;
					}
					LabelPropertiesFragment labelPropertiesFragment;
					labelPropertiesFragment = (LabelPropertiesFragment)getSupportFragmentManager().findFragmentByTag("LabelPropertiesFragment");
					if(labelPropertiesFragment != null){
						labelPropertiesFragment.audioPermissionGranted();
					}
				}
				break;
			//camera permission for a new waypoint
			case 55724:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					quickCamButtonClick(quickCamButton);
				}
				break;
			//storage permission to restore old data
			case 64763:
				// Denial shows a dialog whose Recover button asks again with the same code, so
				// this branch repeats until the user grants access or cancels.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (AdditionalFunctions.isOldDirectoryAvailable()) {
						AdditionalFunctions.moveOldDirectory();
						// Called only after the old directory has been moved.
						LocalTrackList.INSTANCE.getTrackList();
					}
					// Runs on every grant, even when there is no old directory to move.
					initialize(null);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(R.string.data_recover);
					builder.setMessage(R.string.recover_data_msg);
					builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									64763);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//stop application ask for old data restoration
							OptionsManager.INSTANCE.setBooleanValue(OptionsManager.PREFERENCES_VALUES.CANCELED_OLD_DATA_RESTORE, true);
						}
					});

					builder.show();
				}
				break;
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// real time tracking handlers
	// --------------------------------------
	@Override
	public void closeReatimeTrackingFragment(RealtimeTrackingFragment rttFragment) {
		// Exceptions in fragment callbacks are passed to Debugger instead of going back to the
		// caller.
		try {
			hideFragment(rttFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex, this);
		}
	}

	@Override
	public void updateMarkers(RealtimeTrackingFragment rttFragment) {
		try {
			if(mapController != null) mapController.updateRealtimeTrackingGroups();
		} catch (Exception ex){
			new Debugger(ex, this);
		}
	}

	@Override
	public void showMemberMarker(RealtimeTrackingFragment rttFragment, RealtimeTrackingUser member) {
		try {
			hideFragment(rttFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			if (mapController != null) {
				mapController.selectRTTMember(member);
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void closeOptionsFragment(OptionsFragment optionsFragment){
		try {
			hideFragment(optionsFragment);
			// Options are applied before the map is updated, so the map reads the new values; the
			// completion callback has nothing to do.
			setOptions();
			if (mapController != null)
			{
				mapController.updateOptions(new UpdateMapHandler() {
					@Override
					public void complete() {
						return;
					}
				});
			}
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showUserProfileFragment(OptionsFragment optionsFragment, int startView){
		try {
			UserProfileFragment upf = new UserProfileFragment();
			upf.setStartView(startView);
			showFragment(upf, "UserProfileFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void clearMapCache(OptionsFragment optionsFragment) {
		try {
			if(mapController != null)
				mapController.clearMapCache();
		} catch (Exception ex) {
			new Debugger(ex, this);
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// user profile handlers
	// --------------------------------------
	@Override
	public void closeUserProfileFragment(UserProfileFragment optionsFragment){
		try {
			hideFragment(optionsFragment);
			// A profile fragment can be opened over the options or track list fragment, so the
			// drawer is unlocked only when no other fragment stays on screen.
			if (lastFragment())
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void userProfileFragmentClosed(UserProfileFragment optionsFragment){
		try {
			//check autorization status in options fragment
			FragmentManager fm = getSupportFragmentManager();
			OptionsFragment operationsFR = (OptionsFragment)fm.findFragmentByTag("OptionsFragment");
			if(operationsFR != null){
				operationsFR.checkAuthorization();
			}
			//check autorization status in tracklist fragment
			TrackListFragment tracklistFR = (TrackListFragment)fm.findFragmentByTag("TrackListFragment");
			if(tracklistFR != null){
				tracklistFR.checkAuthorization();
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// track list handlers
	// --------------------------------------
	@Override
	public void closeTrackList(TrackListFragment trackListFragment){
		try {
			hideFragment(trackListFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void trackListPrepareTrack(TrackListFragment trackListFragment, TrackCache tc){
		try {
			// The cache is kept even when the file cannot be read; the display step clears it when
			// loadedTrack is null.
			loadedTrackCache = tc;
			loadedTrack = Track.trackFromFile(tc.getFileName());
			if(loadedTrack != null){
				// Unlike the other handlers, mapController is not null-checked here or in the
				// display step.
				mapController.prepareLoadedTrack(loadedTrack, loadedTrackCache.getFileName());
			}
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void trackListDisplayPreparedTrack(TrackListFragment trackListFragment){
		try {
			if(loadedTrack != null) {
				mapController.displayPreparedLoadedTrack();
				LatLng firstCoordinate = loadedTrackCache.getFirstCoordinate();
				if (firstCoordinate != null) {
					mapController.moveCamera(firstCoordinate);
					// The to-start button is hidden once the camera is on the new track's first
					// point.
					if(toStartButton.getVisibility() == View.VISIBLE)
						hideToStartButton();
				}
				showTrackInfoButton();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(LSApplication.getActivityContext());
				builder.setMessage(R.string.track_damaged).setTitle(R.string.error_title);

				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();

				// Clears the cache so a damaged track leaves nothing loaded; the track list closes
				// in both cases.
				loadedTrackCache = null;
			}
			closeTrackList(trackListFragment);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showUserProfileFragment(TrackListFragment trackListFragment, int startView){
		try {
			UserProfileFragment fragment = new UserProfileFragment();
			fragment.setStartView(startView);
			showFragment(fragment, "UserProfileFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showTrackSaveFragment(TrackListFragment trackListFragment, Track track, TrackCache editTrackCache){
		try {
			// The stored track and cache tell cancel and save which flow the shared
			// "SaveTrackFragment" belongs to.
			MainActivity.this.editTrack = track;
			MainActivity.this.editTrackCache = editTrackCache;
			SaveTrackFragment trackFragment = new SaveTrackFragment();
			trackFragment.setDirName(editTrackCache.getFileName());
			trackFragment.setName(track.getName());
			trackFragment.setNote(track.getNote());
			trackFragment.setTag(track.getTag());
			trackFragment.setActivity(track.getType());
			showFragment(trackFragment,"SaveTrackFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showOptimizationTrackSaveFragment(TrackListFragment trackListFragment, Track track, TrackCache oldTrackCache){
		try {
			// Kept apart from editTrack so cancel and save can tell optimization from a plain
			// edit.
			MainActivity.this.optimizationTrack = track;
			MainActivity.this.optimizationOldTrackCache = oldTrackCache;
			SaveTrackFragment trackFragment = new SaveTrackFragment();
			trackFragment.setDirName(oldTrackCache.getFileName());
			trackFragment.setName(track.getName());
			trackFragment.setNote(track.getNote());
			trackFragment.setTag(track.getTag());
			trackFragment.setActivity(track.getType());
			showFragment(trackFragment,"SaveTrackFragment");
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}

	@Override
	public void showMergeTrackSaveFragment(TrackListFragment trackListFragment, Track track, ArrayList<TrackCache> baseTrackCacheList){
		// With a null track or list nothing is stored or shown; the check sits outside try, so it
		// never reaches Debugger.
		if(track != null && baseTrackCacheList != null) {
			try {
				MainActivity.this.mergeTrack = track;
				MainActivity.this.mergeBaseTrackCaches = baseTrackCacheList;
				// The merge form gets only the track's create date instead of the name, note, tag
				// and type set for edits.
				SaveTrackFragment trackFragment = new SaveTrackFragment(track.getCreateDate());
				showFragment(trackFragment,"SaveTrackFragment");
			} catch (Exception ex){
				new Debugger(ex,this);
			}
		}
	}
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	// save track fragment handlers
	// --------------------------------------
	@Override
	public void cancelButtonClick(SaveTrackFragment saveTrackFragment){
		try {
			//save edited track
			if(editTrack != null && editTrackCache != null){
				editTrack = null;
				editTrackCache = null;
			//save new track
			}else if(trackRecorder != null && trackRecorder.isPause()){
				// A paused recording is not dropped on cancel; the pause dialog decides what
				// happens to it.
				showPauseRecordingDialog();
			//track optimization
			}else if(optimizationTrack != null){
				optimizationTrack = null;
				optimizationOldTrackCache = null;
			//merge tracks
			}else if(mergeTrack != null){
				mergeTrack = null;
				mergeBaseTrackCaches = null;
			}
			// The save fragment is hidden whichever branch ran, including when no flow matched.
			hideFragment(saveTrackFragment);
		} catch (Exception ex){
			new Debugger(ex,this);
		}
	}
}
