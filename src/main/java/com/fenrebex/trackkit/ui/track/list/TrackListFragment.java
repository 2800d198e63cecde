/*
 * Shows the user's tracks in a single list view that switches between the local track store and
 * the server's track list, and runs the actions on them: sorting, multi-select delete and merge,
 * GPX import, export or sending as GPX, KMZ or CSV, point reduction, upload, download and update.
 * Two BaseAdapters read either the master lists held by the LocalTrackList and ServerManager
 * singletons or sorted copies kept in fields, and the row listeners map a row position back to a
 * track in the same way. Downloads and uploads share the progress dialog field; once it is null or
 * canceled, the next step of the transfer deletes its temporary folder and stops. Slow work runs
 * on RxJava worker threads, plain threads or an AsyncTask, and its results come back to the main
 * thread. The hosting activity must implement TrackListDelegate, through which save, profile and
 * track display screens are reached and the list is closed.
 */
package com.fenrebex.trackkit.ui.track.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.LSAnimation;
import com.fenrebex.trackkit.LSApplication;
import com.fenrebex.trackkit.R;
import com.fenrebex.trackkit.connectivity.ConnectivityReceiver;
import com.fenrebex.trackkit.connectivity.ConnectivityReceiverHandler;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.documentprocessing.CSVWriter;
import com.fenrebex.trackkit.documentprocessing.GPXParser;
import com.fenrebex.trackkit.documentprocessing.GPXWriter;
import com.fenrebex.trackkit.documentprocessing.KMLWriter;
import com.fenrebex.trackkit.internet.FileLoader;
import com.fenrebex.trackkit.internet.FileLoaderHandler;
import com.fenrebex.trackkit.options.OptionsManager;
import com.fenrebex.trackkit.server.ServerManager;
import com.fenrebex.trackkit.server.ServerManagerChangeAccessHandler;
import com.fenrebex.trackkit.server.ServerManagerDeleteHandler;
import com.fenrebex.trackkit.server.ServerManagerGetTrackHandler;
import com.fenrebex.trackkit.server.ServerManagerSendTrackHandler;
import com.fenrebex.trackkit.server.ServerManagerTrackListHandler;
import com.fenrebex.trackkit.server.track.ServerDownloadedTrack;
import com.fenrebex.trackkit.server.track.ServerGetFile;
import com.fenrebex.trackkit.server.track.ServerListTrack;
import com.fenrebex.trackkit.server.track.ServerSendFile;
import com.fenrebex.trackkit.server.track.ServerTrack;
import com.fenrebex.trackkit.track.LocalTrackList;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackCache;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.track.TrackPointsReducer;
import com.fenrebex.trackkit.track.merge.TrackMergeManager;
import com.fenrebex.trackkit.track.merge.TrackMergeManagerDelegate;
import com.fenrebex.trackkit.ui.actionview.ActionViewButton;
import com.fenrebex.trackkit.ui.actionview.ActionViewButtonType;
import com.fenrebex.trackkit.ui.actionview.ActionViewFragment;
import com.fenrebex.trackkit.ui.actionview.ActionViewGroupButtons;
import com.fenrebex.trackkit.ui.actionview.IActionViewDelegate;
import com.fenrebex.trackkit.ui.actionview.IActionViewGroupDelegate;
import com.fenrebex.trackkit.ui.filedialog.FileDialog;
import com.fenrebex.trackkit.ui.filedialog.OpenFileDialog;
import com.fenrebex.trackkit.ui.progressdialog.ProgressDialogFragment;
import com.fenrebex.trackkit.ui.progressdialog.ProgressDialogFragmentHandler;
import com.fenrebex.trackkit.ui.track.list.row.ListRow;
import com.fenrebex.trackkit.ui.track.list.row.ServerTrackListRow;
import com.fenrebex.trackkit.ui.track.list.row.ServerTrackListRowListener;
import com.fenrebex.trackkit.ui.track.list.row.TrackListRow;
import com.fenrebex.trackkit.ui.track.list.row.TrackListRowListener;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * As TrackMergeManagerDelegate it receives merge progress, completion and cancellation while it is
 * registered on TrackMergeManager.INSTANCE, which happens when a merge starts and again in
 * onResume.
 */
public class TrackListFragment extends Fragment implements TrackMergeManagerDelegate
{
    /**
     * Set from the hosting activity in onAttach and cleared in onDetach, so each use checks for
     * null first, except the background track loader, which is only started after such a check.
     */
    public TrackListDelegate delegate = null;

    private RelativeLayout fragmentView = null;
    private ListView listView = null;
    private ProgressBar progressBar;
    private TextView listMessageTextView = null;
    private Button sortButton;
    private Button deleteButton;
    private Button menuButton;
    private Button selectAllButton;
    private Button mapButton;
    private Button localListButton;
    private Button serverListButton;
    private Button refreshServerListButton;
    private Button deleteModeButton;
    private Button importButton;
    private Button mergeButton;
    private Button mergeCompleateButton;
    private Button cancelButton;
    private Button logInButton;
    private Button registerButton;
    private View profileVIew;
    private View topMenuView = null;

    /**
     * Sorting method:
     * 0 - default
     * 1 - date
     * 2 - time
     * 3 - distance
     * 4 - Tag
     * 5 - type
     */
    private int sortType = 0;
    /**
     * When true the comparators negate their result, so the chosen key sorts in descending order;
     * choosing the current sort type again flips it.
     */
    private boolean increaseSort = false;
    /**
     * The one action sheet on screen at a time; sort, optimization, save and share dialogs each
     * create it, show it, and hide and clear it when a button is pressed.
     */
    private ActionViewFragment actionView = null;
    /**
     * Copy of the local list in the current sort order; read in place of LocalTrackList whenever
     * sortType is above 0, and rebuilt from a fresh copy after any change to the local list.
     */
    private ArrayList<TrackCache> sortedTrackList = null;
    /**
     * Tracks ticked in delete mode or merge mode; created empty when either mode starts and set to
     * null when it ends.
     */
    private ArrayList<TrackCache> checkedTrackList = null;
    /**
     * Sorted copy of ServerManager.INSTANCE.tracks, used in place of it whenever sortType is above
     * 0.
     */
    private ArrayList<ServerListTrack> sortedServerTrackList = null;
    /**
     * Server tracks ticked in delete mode; only setDeleteMode creates and clears it.
     */
    private ArrayList<ServerListTrack> checkedServerTrackList = null;
    private boolean deleteMode = false;
    private boolean mergeMode = false;

    /**
     * 0 when the local list is shown and 1 when the server list is shown; the switch buttons
     * change it together with the adapter.
     */
    private int currentList = 0;

    /**
     * Reports connectivity changes and answers isInternet; the server adapter shows no rows while
     * it says there is no connection.
     */
    private ConnectivityReceiver connectivityReceiver = null;
    /**
     * Dialog of the current download or upload; transfer callbacks treat a null or canceled dialog
     * as a request to stop and clean up.
     */
    private ProgressDialogFragment progress = null;
    /**
     * Loader of the media files of a download; cleared in completeDownload and canceled from the
     * dialog or in onPause.
     */
    private FileLoader fileLoader;
    /**
     * Media item whose file is currently being fetched, so the completion callback knows which
     * waypoint or media item gets the MD5 of the written file.
     */
    private ServerGetFile getTrackItem = null;

    /**
     * true while the list of server tracks is being loaded
     */
    private boolean loadingTrackList = false;
    /**
     * Server row whose swipe menu is open; opening another row's menu closes this one first.
     */
    private ServerTrackListRow lastServerActiveRow;
    /**
     * Folder under tracks/ of a download that has not finished yet, removed in onPause;
     * completeDownload clears it.
     */
    private String lastDownloadDir;
    /**
     * True when a tapped server track should be opened once its download completes; the download
     * button sets it to false.
     */
    private boolean openAfterDownload = false;
    /**
     * Export or send worker; kept so onDetach can interrupt it, and cleared on the main thread
     * when it finishes.
     */
    private Thread thread;
    /**
     * Carries the track loaded on the upload worker thread to onNext on the main thread, which
     * takes it and clears the field.
     */
    private Track uploadTrack;
    /**
     * Progress dialog of a running merge; shown at most once, and rebuilt in onResume when a merge
     * is still running.
     */
    private ProgressDialogFragment mergeProgressDialogFragment;

    private ListAdapter serverListAdapter = null;
    private ListAdapter localListAdapter = null;
    private TrackListRow lastLocalActiveRow;
    /**
     * Prefix of the public share link; the server track id and ".gpx" are appended to it in
     * linkButtonClick.
     */
    private final String SITE_URL_FOR_SHARE = "http://share.example/maps_s3/index.php?track=";

    public TrackListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Any failure while building the view is reported to Debugger, and null is returned in
        // place of a view.
        try
        {
            fragmentView = (RelativeLayout) inflater.inflate(R.layout.track_list, container, false);

            // Outlets must be bound before listeners are attached, and the connectivity receiver
            // must exist before the adapters, because the server adapter's getCount and the row
            // styles read it.
            setOutlets();
            setListeners();
            registerInternetReceiver();
            // The local adapter is installed on the list right away; the server adapter is only
            // built here and installed when the server tab is chosen.
            setLocalListAdapter();
            setServerListAdapter();
            setLocalListMessage();

            fragmentView.findViewById(R.id.trackListProgressView).setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // Consumes touches while the progress bar is visible, so the list underneath
                    // cannot be used during a running operation.
                    return progressBar.getVisibility() == View.VISIBLE;
                }
            });

            // Giving the root an empty click listener makes it clickable, so taps on empty areas
            // do not reach views placed behind this fragment.
            fragmentView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
            return null;
        }

        return fragmentView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Dropping the dialog reference makes pending download and upload callbacks see the
            // operation as canceled when they next check it.
            progress = null;
            //cancel all requests
            ServerManager.INSTANCE.cancelSendTrack();
            ServerManager.INSTANCE.cancelGetTrack();
            if (fileLoader != null)
            {
                fileLoader.cancel();
            }

            //delete temporary files
            AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "uploadingTrack"));
            // A download still in progress leaves its folder named in lastDownloadDir; it is
            // deleted so no half-written track stays in tracks/.
            if (lastDownloadDir != null)
            {
                AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + lastDownloadDir));
            }

            // The merge keeps running without this fragment; onResume reconnects to it or picks up
            // its result.
            TrackMergeManager.INSTANCE.delegate = null;
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // A merge still running gets this fragment back as delegate and a new progress dialog
            // set to the current progress.
            if (TrackMergeManager.INSTANCE.isMerging())
            {
                TrackMergeManager.INSTANCE.delegate = this;
                showMergeProgressDialog();
                mergeProgressDialogFragment.setProgress(TrackMergeManager.INSTANCE.getProgress());
            } else
            {
                if (mergeProgressDialogFragment != null)
                {
                    mergeProgressDialogFragment.hide();
                    mergeProgressDialogFragment = null;
                }
                // A merge that finished while the fragment was paused left its track in the
                // manager; it is handed to the save screen once and then cleared so it is not
                // offered again.
                if (TrackMergeManager.INSTANCE.getNewTrack() != null)
                {
                    if (delegate != null)
                    {
                        delegate.showMergeTrackSaveFragment(this, TrackMergeManager.INSTANCE.getNewTrack(), TrackMergeManager.INSTANCE.getBaseTrackCaches());
                    }
                    TrackMergeManager.INSTANCE.clearTrack();
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Stopping the receiver here pairs with registerInternetReceiver in onCreateView, so a
        // rebuilt view does not leave a second receiver registered.
        unregisterInternetReceiver();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The activity must implement TrackListDelegate; any other host makes this cast throw
        // ClassCastException.
        delegate = (TrackListDelegate) activity;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        delegate = (TrackListDelegate) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        delegate = null;
        // An export or send worker is interrupted, and its finally block then skips posting back
        // to a fragment that is gone.
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Re-binds the visible rows so they pick up model changes made elsewhere. Under a sort the
     * sorted copy is rebuilt first, since tracks may have been added or removed.
     */
    public void updateList()
    {
        try
        {
            if (listView != null)
            {
                // With a sort active the adapter reads sortedTrackList, so it is rebuilt from the
                // current local list before rows are redrawn.
                if (sortType > 0)
                {
                    sortedTrackList = LocalTrackList.INSTANCE.getCopyLocalTrackList();
                    sortTrackList();
                }
                listView.invalidateViews();
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Refreshes the server tab after the authorization state may have changed: it hides the login
     * panel and shows the refresh button, then loads the list when none is held and the device is
     * online, or updates the message otherwise. It does nothing while the local tab is shown.
     */
    public void checkAuthorization()
    {
        try
        {
            if (currentList == 1)
            {
                profileVIew.setVisibility(View.INVISIBLE);
                refreshServerListButton.setVisibility(View.VISIBLE);
                if (!ServerManager.INSTANCE.hasServerTrackList() && connectivityReceiver.isInternet())
                {
                    loadServerTrackList();
                } else
                {
                    setServerListMessage();
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Binds each view field to its view in the inflated layout; it must run before setListeners
     * and the adapters, which use these fields.
     */
    private void setOutlets()
    {
        try
        {
            listView = (ListView) fragmentView.findViewById(R.id.trackListListView);
            sortButton = (Button) fragmentView.findViewById(R.id.trackListSortButton);
            deleteButton = (Button) fragmentView.findViewById(R.id.trackListDeleteButton);
            menuButton = (Button) fragmentView.findViewById(R.id.trackListMenuButton);
            selectAllButton = (Button) fragmentView.findViewById(R.id.trackListSelectAllButton);
            mapButton = (Button) fragmentView.findViewById(R.id.trackListMapButton);
            localListButton = (Button) fragmentView.findViewById(R.id.localTracksButton);
            serverListButton = (Button) fragmentView.findViewById(R.id.serverTracksButton);
            refreshServerListButton = (Button) fragmentView.findViewById(R.id.trackListRefreshServerListButton);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.trackListProgressBar);
            listMessageTextView = (TextView) fragmentView.findViewById(R.id.trackListMessageListTextView);
            topMenuView = fragmentView.findViewById(R.id.trackListTopMenu);
            deleteModeButton = (Button) fragmentView.findViewById(R.id.trackListDeleteTracksButton);
            importButton = (Button) fragmentView.findViewById(R.id.trackListImportButton);
            mergeButton = (Button) fragmentView.findViewById(R.id.trackListMergeButton);
            mergeCompleateButton = (Button) fragmentView.findViewById(R.id.trackListMergeCompleateButton);
            cancelButton = (Button) fragmentView.findViewById(R.id.trackListCancelButton);
            logInButton = (Button) fragmentView.findViewById(R.id.trackListLoginButton);
            registerButton = (Button) fragmentView.findViewById(R.id.trackListRegistrationButton);
            profileVIew = fragmentView.findViewById(R.id.trackListProfileView);
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Attaches the click handlers of the toolbar, tab, menu and mode buttons; each handler works
     * on the list selected by currentList.
     */
    private void setListeners()
    {
        try
        {
            mapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        delegate.closeTrackList(TrackListFragment.this);
                    }
                }
            });
            sortButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actionView = new ActionViewFragment();

                    // Titles are indexed by sort type, 0 to 5, and shown from the last to the
                    // first.
                    final String[] titles = new String[]{getActivity().getString(R.string.sort_type_0).toUpperCase(), getActivity().getString(R.string.sort_type_1).toUpperCase(), getActivity().getString(R.string.sort_type_2).toUpperCase(), getActivity().getString(R.string.sort_type_3).toUpperCase(), getActivity().getString(R.string.sort_type_4).toUpperCase(), getActivity().getString(R.string.sort_type_5).toUpperCase()};
                    // Button i shows titles[5 - i], and the button for the current sort type is
                    // blue; with sortType 2 the button at i = 3 shows titles[2] and is blue.
                    for (int i = 0; i < 6; i++)
                    {
                        if (i == titles.length - 1 - sortType)
                        {
                            actionView.addButton(new ActionViewButton(ActionViewButtonType.BLUE_BUTTON, titles[titles.length - 1 - i]));
                        } else
                        {
                            actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, titles[titles.length - 1 - i]));
                        }

                    }

                    actionView.setDelegate(new IActionViewDelegate()
                    {
                        @Override
                        public void buttonClick(int button)
                        {
                            // A negative index means no option was chosen, so sorting is skipped
                            // and the sheet just closes.
                            if (button >= 0)
                            {
                                // Reverses the display order: button 0 gives sort type 5 and
                                // button 5 gives type 0, the default order, under which the
                                // adapters read the master lists directly.
                                int newSortType = titles.length - 1 - button;
                                if (sortType == newSortType)
                                {
                                    increaseSort = !increaseSort;
                                } else
                                {
                                    sortType = newSortType;
                                }

                                // Both copies are rebuilt from the master lists on each choice, so
                                // tracks added or removed since the last sort are included.
                                sortedTrackList = LocalTrackList.INSTANCE.getCopyLocalTrackList();
                                sortTrackList();

                                // The server list is sorted even while the local tab is shown, so
                                // switching tabs keeps the same order; clone gives a shallow copy,
                                // so the server's own list keeps its order.
                                if (ServerManager.INSTANCE.hasServerTrackList())
                                {
                                    sortedServerTrackList = (ArrayList<ServerListTrack>) ServerManager.INSTANCE.tracks.clone();
                                    sortServerTrackList();
                                }

                                listView.invalidateViews();
                            }

                            actionView.hide(false, true, false);
                            actionView = null;
                        }

                        @Override
                        public void forceClose(ActionViewFragment actionViewFragment, boolean backButton)
                        {

                        }
                    });

                    actionView.show();
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The menu is toggled by its visibility; hideTopMenu sets it invisible only
                    // after its exit animation ends.
                    if (topMenuView.getVisibility() == View.INVISIBLE)
                    {
                        showTopMenu();
                        // Delete mode is offered only when the shown list has tracks; the server
                        // list counts as empty when it has not been loaded yet.
                        if (currentList == 0)
                        {
                            deleteModeButton.setEnabled(LocalTrackList.INSTANCE.getTracksCount() > 0);
                        } else
                        {
                            deleteModeButton.setEnabled(ServerManager.INSTANCE.tracks != null && ServerManager.INSTANCE.tracks.size() > 0);
                        }
                    } else
                    {
                        hideTopMenu();
                    }
                }
            });
            selectAllButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (deleteMode)
                    {
                        // Select all takes every track of the shown list, then ticks the visible
                        // rows. Rows scrolled in later read their state from the checked list.
                        if (currentList == 0)
                        {
                            checkedTrackList = LocalTrackList.INSTANCE.getCopyLocalTrackList();
                        } else
                        {
                            checkedServerTrackList = (ArrayList<ServerListTrack>) ServerManager.INSTANCE.tracks.clone();
                        }
                        for (int i = 0; i < listView.getChildCount(); i++)
                        {
                            ((ListRow) listView.getChildAt(i)).setDeleteButtonChecked(true);
                        }
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (deleteMode)
                    {
                        // Local tracks are deleted at once, and the list and empty message are
                        // refreshed here; server tracks are deleted by a request whose success
                        // handler refreshes the list again.
                        if (currentList == 0)
                        {
                            if (checkedTrackList != null && checkedTrackList.size() > 0)
                            {
                                LocalTrackList.INSTANCE.deleteTrackCache(checkedTrackList);
                                checkedTrackList = null;
                                updateList();
                                setLocalListMessage();
                            }
                        } else
                        {
                            if (checkedServerTrackList != null && checkedServerTrackList.size() > 0)
                            {
                                deleteServerTracks(checkedServerTrackList);
                                listView.invalidateViews();
                                checkedServerTrackList = null;
                                setServerListMessage();
                            }
                        }

                        // Leaving delete mode discards the checked lists and restores the normal
                        // toolbar, whatever was deleted.
                        setDeleteMode(false);
                    }
                }
            });
            deleteModeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideTopMenu();
                    setDeleteMode(true);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Delete mode and merge mode share this button; at most one of them is started
                    // from the top menu at a time.
                    if (deleteMode)
                    {
                        setDeleteMode(false);
                    } else if (mergeMode)
                    {
                        setMergeMode(false);
                    }
                }
            });
            localListButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Switching to the local tab installs its adapter and hides the refresh button
                    // and the login panel, which belong to the server tab.
                    if (currentList != 0)
                    {
                        listView.setAdapter(localListAdapter);
                        currentList = 0;
                        serverListButton.setTextColor(Color.WHITE);
                        localListButton.setTextColor(Color.parseColor("#2C4967"));
                        refreshServerListButton.setVisibility(View.INVISIBLE);
                        setLocalListMessage();
                        profileVIew.setVisibility(View.INVISIBLE);
                    }
                }
            });
            serverListButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (currentList != 1)
                    {
                        listView.setAdapter(serverListAdapter);
                        currentList = 1;
                        localListButton.setTextColor(Color.WHITE);
                        serverListButton.setTextColor(Color.parseColor("#2C4967"));

                        // Without stored login data the server tab shows the login and register
                        // panel instead of loading a list.
                        if (ServerManager.INSTANCE.isHasAuthorizationInfo())
                        {
                            refreshServerListButton.setVisibility(View.VISIBLE);
                            // The list is only fetched when none is held yet and the device is
                            // online; otherwise the held list is shown with the matching message.
                            if (!ServerManager.INSTANCE.hasServerTrackList() && connectivityReceiver.isInternet())
                            {
                                loadServerTrackList();
                            } else
                            {
                                setServerListMessage();
                            }
                        } else
                        {
                            profileVIew.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            refreshServerListButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Offline, the rows are redrawn, which empties the server list because
                    // getCount returns 0, and the connection error message is shown.
                    if (connectivityReceiver.isInternet())
                    {
                        loadServerTrackList();
                    } else
                    {
                        listView.invalidateViews();
                        setServerListMessage();
                    }
                }
            });
            importButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    OpenFileDialog fileDialog = new OpenFileDialog(getActivity());
                    // Only files whose name matches this pattern, ending in .gpx, are offered.
                    fileDialog.setFilter(".*\\.gpx");

                    fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener()
                    {
                        @Override
                        public void OnSelectedFile(String fileName)
                        {
                            if (fileName != null)
                            {
                                try
                                {
                                    File file = new File(fileName);

                                    if (file.exists())
                                    {
                                        GPXParser gpxParser = new GPXParser();
                                        gpxParser.parse(new FileInputStream(file));

                                        Track track = gpxParser.getTrack();
                                        if (track != null)
                                        {
                                            String trackDirName;
                                            // Folder names follow
                                            // day_month_year_hour_minute_second, taken from the
                                            // track's creation date or, without one, from the
                                            // current time.
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                                            if (track.getCreateDate() != null)
                                            {
                                                trackDirName = sdf.format(track.getCreateDate());
                                            } else
                                            {
                                                trackDirName = sdf.format(new Date());
                                            }

                                            // The name returned by saveTrack is used from here on,
                                            // both for the cache entry and the folder.
                                            trackDirName = track.saveTrack(trackDirName);

                                            TrackCache trackCache = new TrackCache(track, trackDirName);

                                            LocalTrackList.INSTANCE.addTrackCache(trackCache);
                                            // The rows are refreshed only when the local tab is
                                            // shown; the new track also appears once the user
                                            // switches back to it.
                                            if (currentList == 0)
                                            {
                                                updateList();
                                                setLocalListMessage();
                                            }
                                        } else
                                        {
                                            // An unreadable GPX gives no track, and the user gets
                                            // a damaged-track error instead.
                                            AlertDialog.Builder alert = new AlertDialog.Builder(LSApplication.getActivityContext());
                                            alert.setMessage(R.string.track_damaged).setTitle(R.string.error_title);
                                            alert.setPositiveButton(android.R.string.ok, null);
                                            AlertDialog dialog = alert.create();
                                            dialog.show();
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    new Debugger(e, this);
                                }
                            }
                        }
                    });

                    fileDialog.show();
                }
            });
            logInButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        // The second argument selects the profile screen's mode: 1 for the login
                        // button and 0 for the register button.
                        delegate.showUserProfileFragment(TrackListFragment.this, 1);
                    }
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (delegate != null)
                    {
                        delegate.showUserProfileFragment(TrackListFragment.this, 0);
                    }
                }
            });
            mergeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideTopMenu();
                    setMergeMode(true);
                }
            });
            mergeCompleateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Merging needs at least two ticked tracks; with fewer the mode simply ends.
                    if (checkedTrackList != null && checkedTrackList.size() > 1)
                    {
                        TrackMergeManager.INSTANCE.delegate = TrackListFragment.this;
                        // The join type comes from the options, 2 when unset; the progress dialog
                        // opens only when the manager accepts the merge.
                        if (TrackMergeManager.INSTANCE.mergeTracks(checkedTrackList, OptionsManager.INSTANCE.getIntValue(OptionsManager.PREFERENCES_VALUES.JOINT_TRACK_TYPE, 2)))
                        {
                            showMergeProgressDialog();
                        }
                    }

                    // Merge mode is left in both cases; the merge runs on in TrackMergeManager and
                    // reports through the delegate methods.
                    setMergeMode(false);
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Shows the empty-list message while there are no local tracks and hides it otherwise.
     */
    private void setLocalListMessage()
    {
        try
        {
            int count = LocalTrackList.INSTANCE.getTracksCount();
            if (count == 0)
            {
                listMessageTextView.setText(R.string.local_list_message);
                listMessageTextView.setVisibility(View.VISIBLE);
            } else
            {
                listMessageTextView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Acts only while the server tab is shown: offline it shows the connection error, online it
     * shows the empty message when the server list has no tracks and hides the message otherwise.
     */
    private void setServerListMessage()
    {
        try
        {
            if (currentList == 1)
            {
                if (connectivityReceiver.isInternet())
                {
                    if (!ServerManager.INSTANCE.hasTracksInList())
                    {
                        listMessageTextView.setText(R.string.server_list_message);
                        listMessageTextView.setVisibility(View.VISIBLE);
                    } else
                    {
                        listMessageTextView.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    listMessageTextView.setText(R.string.internet_connection_error);
                    listMessageTextView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void registerInternetReceiver()
    {
        try
        {
            // A receiver left from an earlier start is stopped first, so only one is registered at
            // a time.
            if (connectivityReceiver != null && connectivityReceiver.isRegistered())
            {
                connectivityReceiver.stop();
            }

            connectivityReceiver = new ConnectivityReceiver();
            connectivityReceiver.start(new ConnectivityReceiverHandler()
            {

                @Override
                public void internetStatus(boolean hasInternet)
                {
                    // On each change of connection state the server tab message is updated; coming
                    // online with login data reloads the server list.
                    setServerListMessage();
                    if (hasInternet && ServerManager.INSTANCE.isHasAuthorizationInfo())
                    {
                        loadServerTrackList();
                    } else
                    {
                        // Offline, redrawing the server tab empties it, since the server adapter
                        // counts no rows without a connection.
                        if (currentList == 1)
                        {
                            listView.invalidateViews();
                        }
                    }
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void unregisterInternetReceiver()
    {
        try
        {
            if (connectivityReceiver != null && connectivityReceiver.isRegistered())
            {
                connectivityReceiver.stop();
                connectivityReceiver = null;
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Downloads a server track and its media files. oldTrack and oldTrackCahce are null for a new
     * download; for an update they hold the local copy, so unchanged media can be copied instead
     * of fetched and the old folder can be replaced. The track data is fetched first, then
     * downloadTrackFiles fetches the media one file after another.
     */
    private void downloadTrack(final ServerListTrack serverTrack, final Track oldTrack, final TrackCache oldTrackCahce)
    {
        try
        {
            // A new loader for each download; the dialog's cancel button stops it.
            fileLoader = new FileLoader();

            progress = new ProgressDialogFragment();
            progress.setDelegate(new ProgressDialogFragmentHandler()
            {
                @Override
                public void cancel()
                {
                    if (fileLoader != null)
                    {
                        fileLoader.cancel();
                    }
                }
            });
            progress.show();

            ServerManager.INSTANCE.requestGetTrack(serverTrack.getId(), new ServerManagerGetTrackHandler()
            {
                @Override
                public void successful(ServerDownloadedTrack serverDownloadedTrack)
                {
                    // The user canceled, or the fragment was paused, while the track data was
                    // loading; the response is dropped and nothing is written.
                    if (progress == null || progress.isCanceled())
                    {
                        if (progress != null)
                        {
                            progress.hide();
                        }
                        progress = null;
                        return;
                    }

                    Track track = Track.trackFromServerTrack(serverDownloadedTrack);

                    String dirName;

                    // An update is written to tracks/temp, cleared first, so the old copy stays
                    // intact until completeDownload replaces it.
                    if (oldTrackCahce != null)
                    {
                        AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "tracks/temp"));
                        dirName = "temp";
                    } else
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                        if (track.getCreateDate() != null)
                        {
                            dirName = sdf.format(track.getCreateDate());
                        } else
                        {
                            dirName = sdf.format(new Date());
                        }
                    }

                    dirName = track.saveTrack(dirName);
                    // Recorded so onPause can delete the folder if the download does not finish.
                    lastDownloadDir = dirName;

                    downloadTrackFiles(dirName, track, serverTrack, fileLoader, oldTrack, oldTrackCahce);
                }

                @Override
                public void progressUpdate(int percent)
                {
                    if (progress != null)
                    {
                        // The track data fills the first tenth of the dialog; 50% of the request
                        // shows as 5, and the media files fill the rest.
                        progress.setProgress(percent / 10);
                    }
                }

                @Override
                public void error(ServerManagerGetTrackHandler.GET_TRACK_ERRORS code, String message)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(message);
                    alert.setTitle(R.string.error_title);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.setCancelable(false);
                    alert.create().show();

                    if (progress != null)
                    {
                        progress.hide();
                        progress = null;
                    }
                }

                @Override
                public void canceled()
                {
                    if (progress != null)
                    {
                        progress.hide();
                        progress = null;
                    }
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Gathers the media files the track needs: a waypoint sound or image is downloaded unless the
     * old local copy has a file with the same MD5 and copying it succeeds. The files are then
     * fetched one at a time through the loader, each completion starting the next, and
     * completeDownload runs after the last one or at once when nothing is needed.
     */
    private void downloadTrackFiles(final String trackDirName, final Track track, final ServerListTrack serverTrack, final FileLoader fileLoader, Track oldTrack, final TrackCache oldTrackCache)
    {
        try
        {
            if (track.getWaypointsCount() > 0)
            {
                final Stack<ServerGetFile> loadingItems = new Stack<>();
                for (Waypoint waypoint : track.getWaypoints())
                {
                    Waypoint oldWaypoint = null;
                    if (oldTrack != null)
                    {
                        oldWaypoint = oldTrack.getWaypointWithId(waypoint.getId());
                    }

                    boolean download;
                    // Only waypoints that have a sound and a URL to load it from get a sound file.
                    if (waypoint.isSound() && waypoint.getSoundLoadUrl() != null)
                    {
                        download = true;

                        // Reusing the old sound needs the same waypoint id in the old track and
                        // MD5 values on both sides that match, ignoring case.
                        if (oldWaypoint != null && oldWaypoint.getSoundMD5() != null && waypoint.getSoundMD5() != null)
                        {
                            if (oldWaypoint.isSound())
                            {
                                if (oldWaypoint.getSoundMD5().equalsIgnoreCase(waypoint.getSoundMD5()))
                                {
                                    //copy sound
                                    download = !AdditionalFunctions.copyFile(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + oldTrackCache.getFileName() + "/sound_" + oldWaypoint.getId() + ".m4a"), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/sound_" + waypoint.getId() + ".m4a"));
                                }
                            }
                        }

                        // Download stays true when there was nothing to copy or the copy failed.
                        if (download)
                        {
                            loadingItems.add(new ServerGetFile(null, waypoint, ServerGetFile.ServerGetFileType.SOUND));
                        }
                    }

                    if (waypoint.getMediaItemCount() > 0)
                    {
                        for (WaypointMediaItem wpmi : waypoint.getMediaItems())
                        {
                            if (wpmi.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE)
                            {
                                download = true;
                                if (oldWaypoint != null)
                                {
                                    // Old and new images are paired by media item id within the
                                    // same waypoint.
                                    WaypointMediaItem oldMediaItem = oldWaypoint.getMediaItemWithId(wpmi.getId());
                                    if (oldMediaItem != null && oldMediaItem.getMd5() != null && wpmi.getMd5() != null && wpmi.getMd5().equalsIgnoreCase(oldMediaItem.getMd5()))
                                    {
                                        //copy img
                                        download = !AdditionalFunctions.copyFile(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + oldTrackCache.getFileName() + "/image_" + oldWaypoint.getId() + "_" + oldMediaItem.getId() + ".jpg"), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/image_" + waypoint.getId() + "_" + wpmi.getId() + ".jpg"));
                                    }
                                }

                                if(download)
                                {
                                    loadingItems.add(new ServerGetFile(wpmi, waypoint, ServerGetFile.ServerGetFileType.IMAGE));
                                }
                            }
                        }
                    }
                }

                // Checked again after building the list: a canceled or dropped dialog deletes the
                // new folder and ends the download.
                if (progress == null || progress.isCanceled())
                {
                    cancelDownload(trackDirName);
                    return;
                }

                if (loadingItems.size() > 0)
                {
                    // Each file gets an equal share of the 90 remaining points; with 3 files each
                    // gets 30, and the second file at 50% shows as 1 × 30 + 50 × 30 / 100 + 10 =
                    // 55.
                    final double percentDelta = 90.0 / loadingItems.size();

                    fileLoader.setDelegate(new FileLoaderHandler()
                    {
                        private int loadedFilesCount = 0;

                        @Override
                        public void progressChange(Integer progress)
                        {
                            if (TrackListFragment.this.progress != null)
                            {
                                TrackListFragment.this.progress.setProgress((int) (loadedFilesCount * percentDelta + progress * percentDelta / 100) + 10);
                            }
                        }

                        @Override
                        public void error(Exception e)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setMessage(e.getMessage());
                            alert.setTitle(R.string.error_title);
                            alert.setPositiveButton(android.R.string.ok, null);
                            alert.setCancelable(false);
                            alert.create().show();

                            cancelDownload(trackDirName);
                        }

                        @Override
                        public void canceled()
                        {
                            cancelDownload(trackDirName);
                        }

                        @Override
                        public void compleat(File outputFile)
                        {
                            // The item that just finished gets the MD5 of the file written, so a
                            // later update can compare it; a read failure is ignored.
                            if (getTrackItem != null)
                            {
                                try
                                {
                                    if (getTrackItem.getType() == ServerGetFile.ServerGetFileType.IMAGE)
                                    {
                                        getTrackItem.getWaypointMediaItem().setMd5(AdditionalFunctions.md5(new FileInputStream(outputFile)));
                                    } else
                                    {
                                        getTrackItem.getWaypoint().setSoundMD5(AdditionalFunctions.md5(new FileInputStream(outputFile)));
                                    }
                                } catch (IOException e)
                                {
                                }
                            }

                            // Cancellation is checked between files, so a canceled download stops
                            // before the next file and its folder is deleted.
                            if (progress == null || progress.isCanceled())
                            {
                                cancelDownload(trackDirName);
                                return;
                            }

                            // The stack is popped from the top, so files load in the reverse order
                            // they were added.
                            if (loadingItems.size() > 0)
                            {
                                getTrackItem = loadingItems.pop();
                                try
                                {
                                    if (getTrackItem.getType() == ServerGetFile.ServerGetFileType.IMAGE)
                                    {
                                        fileLoader.load(new URL(getTrackItem.getWaypointMediaItem().getUrl()), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/image_" + getTrackItem.getWaypoint().getId() + "_" + getTrackItem.getWaypointMediaItem().getId() + ".jpg"));
                                    } else
                                    {
                                        fileLoader.load(new URL(getTrackItem.getWaypoint().getSoundLoadUrl()), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/sound_" + getTrackItem.getWaypoint().getId() + ".m4a"));
                                    }
                                } catch (MalformedURLException e)
                                {
                                }
                            } else
                            {
                                completeDownload(trackDirName, track, serverTrack, oldTrackCache);
                            }

                            // Counted after the next file has started, so during that file's
                            // progress the count equals the files already finished.
                            loadedFilesCount += 1;
                        }
                    });

                    // Only the first file is started here; each following one is started from
                    // compleat.
                    try
                    {
                        getTrackItem = loadingItems.pop();
                        if (getTrackItem.getType() == ServerGetFile.ServerGetFileType.IMAGE)
                        {
                            fileLoader.load(new URL(getTrackItem.getWaypointMediaItem().getUrl()), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/image_" + getTrackItem.getWaypoint().getId() + "_" + getTrackItem.getWaypointMediaItem().getId() + ".jpg"));
                        } else
                        {
                            fileLoader.load(new URL(getTrackItem.getWaypoint().getSoundLoadUrl()), new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackDirName + "/sound_" + getTrackItem.getWaypoint().getId() + ".m4a"));
                        }
                    } catch (MalformedURLException e)
                    {
                    }
                } else
                {
                    completeDownload(trackDirName, track, serverTrack, oldTrackCache);
                }
            } else
            {
                completeDownload(trackDirName, track, serverTrack, oldTrackCache);
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Removes the partial track folder, closes the dialog and forgets the item in progress; the
     * local list is left unchanged.
     */
    private void cancelDownload(String dirPath)
    {
        try
        {
            AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dirPath));
            if (progress != null)
            {
                progress.hide();
                progress = null;
            }
            getTrackItem = null;
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Turns a finished download into a list entry. For an update the old folder is deleted, the
     * downloaded folder is renamed to the old name, and the existing cache is refreshed and saved;
     * a new download gets a cache with the server id. Both take the server's edit date, so the
     * rows show the local and server copies as matching.
     */
    private void completeDownload(String dirPath, Track track, ServerListTrack serverTrack, TrackCache oldTrackCache)
    {
        try
        {
            // The loader's work is done; onPause no longer has a loader to cancel for this
            // download.
            fileLoader = null;

            TrackCache trackCache;
            if (oldTrackCache != null)
            {
                AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + oldTrackCache.getFileName()));
                File newFile = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + dirPath);
                // Renaming keeps the cache's file name valid, so the entry points at the new files
                // without changing its name.
                newFile.renameTo(new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + oldTrackCache.getFileName()));
                trackCache = oldTrackCache;
                trackCache.update(track);
                trackCache.setEditDate(serverTrack.getEdition_date());
                LocalTrackList.INSTANCE.saveTrackList();
            } else
            {
                trackCache = new TrackCache(track, dirPath);
                trackCache.setEditDate(serverTrack.getEdition_date());
                trackCache.setServerId(serverTrack.getId());

                LocalTrackList.INSTANCE.addTrackCache(trackCache);
            }

            // The folder is now a finished track, so onPause must not delete it.
            lastDownloadDir = null;
            progress.hide();
            progress = null;

            if (openAfterDownload && delegate != null)
            {
                // A track tapped in the server list is opened right away instead of only being
                // listed.
                new BackgroundTrackLoader().execute(trackCache);
            } else
            {
                // Under a sort the sorted copy is rebuilt so the new track appears in it.
                if (sortType > 0)
                {
                    sortedTrackList = LocalTrackList.INSTANCE.getCopyLocalTrackList();
                    sortTrackList();
                }
                listView.invalidateViews();
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Zips a local track on a worker thread and, on the main thread, starts the upload with it.
     * The dialog's cancel stops the send request; a track that cannot be loaded ends in an error
     * alert and cleanup.
     */
    private void prepareUploadTrack(final TrackCache trackCache)
    {
        try
        {
            progress = new ProgressDialogFragment();
            progress.setDelegate(new ProgressDialogFragmentHandler()
            {
                @Override
                public void cancel()
                {
                    ServerManager.INSTANCE.cancelSendTrack();
                }
            });
            progress.show();
            // The dialog title changes later when the files themselves are sent.
            progress.setTitle(LSApplication.getActivityContext().getString(R.string.preparation_for_sending));

            Observable.create(new Observable.OnSubscribe<ServerSendFile>()
            {
                @Override
                public void call(Subscriber<? super ServerSendFile> subscriber)
                {
                    uploadTrack = Track.trackFromFile(trackCache.getFileName());

                    if (uploadTrack == null)
                    {
                        // No dialog can be built on this worker thread; onError shows the message
                        // on the main thread.
                        subscriber.onError(new Exception(LSApplication.getActivityContext().getString(R.string.cant_load_tracks)));
                    } else
                    {
                        File uploadingTrackDir = new File(AdditionalFunctions.trackKitDirectory(), "uploadingTrack");
                        uploadingTrackDir.mkdirs();

                        ServerTrack serverTrack = new ServerTrack(uploadTrack);
                        // The server gets the edit date in whole seconds; 12345 ms is sent as 12.
                        serverTrack.metadata.setEdition_date(trackCache.getEditDate().getTime() / 1000);
                        // A track with a copy in the server list replaces that copy: it is sent
                        // with the copy's id.
                        if (ServerManager.INSTANCE.getServerTrackWithServerID(trackCache.getServerId()) != null)
                        {
                            serverTrack.setId(trackCache.getServerId());
                        }
                        // The zip is written into the uploadingTrack folder, which cancelUpload
                        // removes.
                        ServerSendFile trackZip = serverTrack.saveZip(uploadingTrackDir);

                        subscriber.onNext(trackZip);
                    }

                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ServerSendFile>()
            {
                @Override
                public void onCompleted()
                {
                    // Only the list's progress bar is stopped here; the dialog stays up until the
                    // upload ends.
                    stopProgressBarAnimation();
                }

                @Override
                public void onError(Throwable e)
                {
                    cancelUpload();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(e.getLocalizedMessage());
                    alert.setTitle(R.string.error_title);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.setCancelable(false);
                    alert.create().show();
                }

                @Override
                public void onNext(ServerSendFile serverSendFile)
                {
                    // The track is taken out of the shared field before use, so a finished
                    // preparation leaves nothing behind.
                    Track track = uploadTrack;
                    uploadTrack = null;

                    uploadTrack(track, serverSendFile, trackCache);
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Builds the list of files to send: the track zip first, then for each waypoint its readable
     * images, each with a generated preview, and its readable sound. The files are renamed by
     * position, and the request reports back through the handler, each outcome calling
     * cancelUpload.
     */
    private void uploadTrack(final Track track, final ServerSendFile trackZip, final TrackCache trackCache)
    {
        try
        {
            if (progress == null || progress.isCanceled())
            {
                cancelUpload();
                return;
            }
            ArrayList<ServerSendFile> filesList = new ArrayList<>();
            filesList.add(trackZip);

            File uploadingTrackDir = new File(AdditionalFunctions.trackKitDirectory(), "uploadingTrack");

            if (track.getWaypointsCount() > 0)
            {
                // Waypoints are numbered from 1, each one counted even without media, and images
                // from 1 within a waypoint, counting only readable files; the first readable image
                // of the second waypoint is sent as img_2_1.jpg with preview
                // img_2_1_preview100.jpg.
                int waypointNum = 1;
                for (Waypoint waypoint : track.getWaypoints())
                {
                    int imageNum = 1;
                    if (waypoint.getMediaItemCount() > 0)
                    {
                        for (WaypointMediaItem wpmi : waypoint.getMediaItems())
                        {
                            if (wpmi.getType() == WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE)
                            {
                                String imagePath = AdditionalFunctions.trackKitDirectory() + "/tracks/" + trackCache.getFileName() + "/image_" + waypoint.getId() + "_" + wpmi.getId() + ".jpg";
                                File imageFile = new File(imagePath);
                                if (imageFile.exists() && imageFile.canRead())
                                {
                                    filesList.add(new ServerSendFile(imageFile, "img_" + waypointNum + "_" + imageNum + ".jpg", wpmi.getMd5()));

                                    //preview of the uploaded image
                                    File previewFile = new File(uploadingTrackDir, "img_" + waypointNum + "_" + imageNum + "_preview100.jpg");
                                    AdditionalFunctions.resizeImageToPreview(imagePath, previewFile);

                                    // Previews are sent without an MD5.
                                    filesList.add(new ServerSendFile(previewFile, previewFile.getName(), null));
                                    imageNum += 1;
                                }
                            }
                        }
                    }

                    if (waypoint.isSound())
                    {
                        File soundFile = new File(AdditionalFunctions.trackKitDirectory() + "/tracks/" + trackCache.getFileName() + "/sound_" + waypoint.getId() + ".m4a");
                        if (soundFile.exists() && soundFile.canRead())
                        {
                            filesList.add(new ServerSendFile(soundFile, "audio_" + waypointNum + ".m4a", waypoint.getSoundMD5()));
                        }
                    }

                    waypointNum += 1;
                }
            }

            // Building previews takes time, so cancellation is checked again before the request is
            // made.
            if (progress == null || progress.isCanceled())
            {
                cancelUpload();
                return;
            }

            progress.setTitle(LSApplication.getActivityContext().getString(R.string.uploading_files));

            ServerManager.INSTANCE.requestSendTrack(filesList, new ServerManagerSendTrackHandler()
            {
                @Override
                public void successful(int id)
                {
                    // On success cancelUpload is called to remove the temporary files and close
                    // the dialog. The server id and the edit date in the whole seconds that were
                    // sent are then stored locally, and the list is reloaded so the row shows as
                    // synced.
                    cancelUpload();

                    trackCache.setServerId(id);
                    // Truncates to whole seconds to match what was sent: 12345 ms becomes 12000,
                    // so the row compares equal to the server's edit date.
                    trackCache.setEditDate(new Date(trackCache.getEditDate().getTime() / 1000 * 1000));
                    LocalTrackList.INSTANCE.saveTrackList();
                    // Reloading the server list makes the rows show the track as present on the
                    // server.
                    loadServerTrackList();
                }

                @Override
                public void progressUpdate(int percent)
                {
                    progress.setProgress(percent);
                }

                @Override
                public void error(ServerManagerSendTrackHandler.SEND_TRACK_ERRORS code, String message)
                {
                    cancelUpload();

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(message);
                    alert.setTitle(R.string.error_title);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.setCancelable(false);
                    alert.create().show();
                }

                @Override
                public void canceled()
                {
                    cancelUpload();
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Removes the temporary upload files and closes the dialog; used for success, failure and
     * cancellation alike.
     */
    private void cancelUpload()
    {
        try
        {
            uploadTrack = null;
            AdditionalFunctions.deleteDir(new File(AdditionalFunctions.trackKitDirectory(), "uploadingTrack"));
            if (progress != null)
            {
                progress.hide();
                progress = null;
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Builds the adapter of the local tab: rows read tracks from the sorted copy under a sort or
     * from LocalTrackList by position, and each listener looks its track up again by the row's
     * stored position.
     */
    private void setLocalListAdapter()
    {
        try
        {
            localListAdapter = new BaseAdapter()
            {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent)
                {
                    try
                    {
                        TrackListRow row;
                        // Recycled rows are reused as they are; only new rows are inflated and
                        // sized.
                        row = (TrackListRow) convertView;
                        if (convertView == null)
                        {
                            row = TrackListRow.loadView(getActivity());
                            row.setContentWidth(listView.getWidth());
                        }

                        final TrackCache trackCache;
                        if (sortType > 0)
                        {
                            trackCache = sortedTrackList.get(position);
                        } else
                        {
                            trackCache = LocalTrackList.INSTANCE.getTrackCache(position);
                        }

                        row.setContent(trackCache);

                        // Rows created while a mode is active take their tick from the checked
                        // list, since setDeleteMode only updates the rows visible at that moment.
                        if (deleteMode || mergeMode)
                        {
                            row.setDeleteMode(true);
                            row.setDeleteButtonChecked(checkedTrackList.contains(trackCache));
                        }

                        // Upload button type: 2 when a server copy has the same edit date, 1 when
                        // a server copy has another date, 0 when there is no server copy.
                        ServerListTrack serverTrackCache = ServerManager.INSTANCE.getServerTrackWithServerID(trackCache.getServerId());
                        if (serverTrackCache != null)
                        {
                            if (serverTrackCache.getEdition_date().compareTo(trackCache.getEditDate()) == 0)
                            {
                                row.setUnloadButtonType(2);
                            } else
                            {
                                row.setUnloadButtonType(1);
                            }
                        } else
                        {
                            row.setUnloadButtonType(0);
                        }
                        // Server actions look active only with login data, a connection and no
                        // list load in progress.
                        row.setAuthorizationStyle(ServerManager.INSTANCE.isHasAuthorizationInfo() && connectivityReceiver.isInternet() && !loadingTrackList);

                        // The position is stored so the listener can find the row's track when it
                        // is tapped, even after the row is recycled.
                        row.setPosition(position);
                        row.setRowListener(new TrackListRowListener()
                        {
                            @Override
                            public void rightSwipe(TrackListRow row)
                            {
                                // Only one row's swipe menu is open at a time.
                                if (lastLocalActiveRow != null && !lastLocalActiveRow.equals(row))
                                {
                                    lastLocalActiveRow.hideAdditionalMenu(true);
                                }
                                lastLocalActiveRow = row;
                                row.showAdditionalMenu(true);
                            }

                            @Override
                            public void leftSwipe(TrackListRow row)
                            {
                                if (lastLocalActiveRow != null && lastLocalActiveRow.equals(row))
                                {
                                    lastLocalActiveRow.hideAdditionalMenu(true);
                                    lastLocalActiveRow = null;
                                }
                            }

                            @Override
                            public void deleteButtonClick(TrackListRow row)
                            {
                                int index = row.getPosition();
                                if (sortType > 0)
                                {
                                    // Under a sort the row position indexes the sorted copy; it is
                                    // mapped to the track's index in LocalTrackList, and the entry
                                    // is removed from the copy so the positions stay aligned.
                                    index = LocalTrackList.INSTANCE.indexOfTrack(sortedTrackList.get(row.getPosition()));
                                    sortedTrackList.remove(row.getPosition());
                                }

                                LocalTrackList.INSTANCE.deleteTrackCacheWithIndex(index);
                                listView.invalidateViews();
                                setLocalListMessage();
                            }

                            @Override
                            public void optimizeButtonClick(TrackListRow row)
                            {
                                int index = row.getPosition();
                                if (sortType > 0)
                                {
                                    // Mapped to the master index because showOptimizationDialog
                                    // reads the track from LocalTrackList.
                                    index = LocalTrackList.INSTANCE.indexOfTrack(sortedTrackList.get(row.getPosition()));
                                }

                                showOptimizationDialog(index);
                            }

                            @Override
                            public void selectRow(TrackListRow row)
                            {
                                TrackCache trackCache;
                                if (sortType > 0)
                                {
                                    trackCache = sortedTrackList.get(row.getPosition());
                                } else
                                {
                                    trackCache = LocalTrackList.INSTANCE.getTrackCache(row.getPosition());
                                }

                                if (delegate != null)
                                {
                                    // The track is prepared on a background thread and then
                                    // displayed through the delegate.
                                    new BackgroundTrackLoader().execute(trackCache);
                                }
                            }

                            @Override
                            public void editButtonClick(TrackListRow row)
                            {
                                // The swipe menu is closed without animation before the edit
                                // screen opens.
                                row.hideAdditionalMenu(false);
                                row.findViewById(R.id.localTrackRowMoreButton).setSelected(false);

                                TrackCache trackCache;
                                if (sortType > 0)
                                {
                                    trackCache = sortedTrackList.get(row.getPosition());
                                } else
                                {
                                    trackCache = LocalTrackList.INSTANCE.getTrackCache(row.getPosition());
                                }

                                if (trackCache != null)
                                {
                                    startProgressBarAnimation();

                                    final TrackCache cache = trackCache;
                                    // The full track file is read on a new thread and handed to
                                    // the save screen on the main thread.
                                    Observable.create(new Observable.OnSubscribe<Track>()
                                    {
                                        @Override
                                        public void call(Subscriber<? super Track> subscriber)
                                        {
                                            subscriber.onNext(Track.trackFromFile(cache.getFileName()));
                                            subscriber.onCompleted();
                                        }
                                    }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Track>()
                                    {
                                        @Override
                                        public void onCompleted()
                                        {
                                            stopProgressBarAnimation();
                                        }

                                        @Override
                                        public void onError(Throwable e)
                                        {
                                        }

                                        @Override
                                        public void onNext(Track track)
                                        {
                                            if (track != null && delegate != null)
                                            {
                                                delegate.showTrackSaveFragment(TrackListFragment.this, track, cache);
                                            }
                                        }
                                    });

                                }
                            }

                            @Override
                            public void deleteButtonChangeState(TrackListRow row, boolean checked)
                            {
                                // Ticks count only in delete or merge mode; the track under the
                                // row is added to or removed from the checked list.
                                if (deleteMode || mergeMode)
                                {
                                    TrackCache trackCache;
                                    if (sortType > 0)
                                    {
                                        trackCache = sortedTrackList.get(row.getPosition());
                                    } else
                                    {
                                        trackCache = LocalTrackList.INSTANCE.getTrackCache(row.getPosition());
                                    }
                                    if (checked)
                                    {
                                        checkedTrackList.add(trackCache);
                                    } else
                                    {
                                        checkedTrackList.remove(trackCache);
                                    }
                                }
                            }

                            // An edited track goes up like a new one; prepareUploadTrack sends
                            // it with its server copy's id, so it replaces that copy.
                            @Override
                            public void updateButtonClick(TrackListRow row)
                            {
                                uploadButtonClick(row);
                            }

                            @Override
                            public void uploadButtonClick(TrackListRow row)
                            {
                                TrackCache trackCache;
                                if (sortType > 0)
                                {
                                    trackCache = sortedTrackList.get(row.getPosition());
                                } else
                                {
                                    trackCache = LocalTrackList.INSTANCE.getTrackCache(row.getPosition());
                                }

                                // Uploading always starts from the local track file, whether or
                                // not a server copy exists.
                                prepareUploadTrack(trackCache);
                            }

                            @Override
                            public void shareButtonClick(TrackListRow row)
                            {
                                TrackCache trackCache;
                                if (sortType > 0)
                                {
                                    trackCache = sortedTrackList.get(row.getPosition());
                                } else
                                {
                                    trackCache = LocalTrackList.INSTANCE.getTrackCache(row.getPosition());
                                }

                                // The share sheet offers export or sending in the chosen format.
                                showShareLocalTrackDialog(trackCache);
                            }
                        });

                        return row;
                    } catch (Exception e)
                    {
                        new Debugger(e, this);
                        return null;
                    }
                }

                @Override
                public long getItemId(int position)
                {
                    // Rows get their data by position inside getView; these two return
                    // placeholders.
                    return 0;
                }

                @Override
                public Object getItem(int position)
                {
                    return null;
                }

                @Override
                public int getCount()
                {
                    // The count always follows LocalTrackList, which has the same size as the
                    // sorted copy after each rebuild.
                    int count;
                    count = LocalTrackList.INSTANCE.getTracksCount();
                    return count;
                }
            };

            listView.setAdapter(localListAdapter);
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Builds the adapter of the server tab; it is installed when the server tab is chosen. Rows
     * read from the sorted copy under a sort or from ServerManager.INSTANCE.tracks by position,
     * and the row actions open, download, update, delete, share or lock tracks.
     */
    private void setServerListAdapter()
    {
        try
        {
            serverListAdapter = new BaseAdapter()
            {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent)
                {
                    ServerTrackListRow row = (ServerTrackListRow) convertView;
                    if (convertView == null)
                    {
                        row = ServerTrackListRow.loadView(getActivity());
                        row.setContentWidth(listView.getWidth());
                    }

                    final ServerListTrack track;
                    if (sortType > 0)
                    {
                        track = (ServerListTrack) sortedServerTrackList.get(position);
                    } else
                    {
                        track = (ServerListTrack) ServerManager.INSTANCE.tracks.get(position);
                    }

                    row.setContent(track);
                    // A track without public access is shown locked.
                    row.setLock(!track.getAccess());
                    if (deleteMode)
                    {
                        row.setDeleteMode(true);
                        row.setDeleteButtonChecked(checkedServerTrackList.contains(track));
                    }

                    // Download button type: 2 when a local copy has the same edit date, 1 when the
                    // dates differ, 0 when there is no local copy.
                    TrackCache trackCache = LocalTrackList.INSTANCE.getTrackCacheWithServerID(track.getId());
                    if (trackCache != null)
                    {
                        if (track.getEdition_date().compareTo(trackCache.getEditDate()) == 0)
                        {
                            row.setDownloadButtonType(2);
                        } else
                        {
                            row.setDownloadButtonType(1);
                        }
                    } else
                    {
                        row.setDownloadButtonType(0);
                    }
                    // Server rows look active except while the list is being reloaded.
                    row.setAuthorizationStyle(!loadingTrackList);

                    row.setPosition(position);
                    row.setRowListener(new ServerTrackListRowListener()
                    {
                        @Override
                        public void selectRow(ServerTrackListRow row)
                        {
                            ServerListTrack track;
                            if (sortType > 0)
                            {
                                track = sortedServerTrackList.get(row.getPosition());
                            } else
                            {
                                track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                            }

                            TrackCache trackCache = LocalTrackList.INSTANCE.getTrackCacheWithServerID(track.getId());
                            // A track already stored locally is opened from disk; otherwise it is
                            // downloaded and then opened.
                            if (trackCache != null)
                            {
                                if (delegate != null)
                                {
                                    new BackgroundTrackLoader().execute(trackCache);
                                }
                            } else
                            {
                                openAfterDownload = true;
                                downloadTrack(track, null, null);
                            }
                        }

                        @Override
                        public void rightSwipe(ServerTrackListRow row)
                        {
                            if (lastServerActiveRow != null && !lastServerActiveRow.equals(row))
                            {
                                lastServerActiveRow.hideAdditionalMenu(true);
                            }
                            lastServerActiveRow = row;
                            row.showAdditionalMenu(true);
                        }

                        @Override
                        public void leftSwipe(ServerTrackListRow row)
                        {
                            if (lastServerActiveRow != null && lastServerActiveRow.equals(row))
                            {
                                lastServerActiveRow.hideAdditionalMenu(true);
                                lastServerActiveRow = null;
                            }
                        }

                        @Override
                        public void deleteButtonClick(ServerTrackListRow row)
                        {
                            ServerListTrack track;
                            if (sortType > 0)
                            {
                                track = sortedServerTrackList.get(row.getPosition());
                            } else
                            {
                                track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                            }

                            // A single track is deleted through the same request used for
                            // multi-select deletion.
                            ArrayList<ServerListTrack> tracks = new ArrayList<>();
                            tracks.add(track);

                            deleteServerTracks(tracks);
                        }

                        @Override
                        public void deleteButtonChangeState(ServerTrackListRow row, boolean checked)
                        {
                            // Ticks count only in delete mode; merge mode is limited to the local
                            // tab.
                            if (deleteMode)
                            {
                                ServerListTrack track;
                                if (sortType > 0)
                                {
                                    track = sortedServerTrackList.get(row.getPosition());
                                } else
                                {
                                    track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                                }
                                if (checked)
                                {
                                    checkedServerTrackList.add(track);
                                } else
                                {
                                    checkedServerTrackList.remove(track);
                                }
                            }
                        }

                        @Override
                        public void downloadButtonClick(ServerTrackListRow row)
                        {
                            try
                            {
                                ServerListTrack track;
                                if (sortType > 0)
                                {
                                    track = sortedServerTrackList.get(row.getPosition());
                                } else
                                {
                                    track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                                }

                                // Download without opening: the track only joins the local list.
                                openAfterDownload = false;
                                downloadTrack(track, null, null);
                            } catch (Exception e)
                            {
                                new Debugger(e, this);
                            }
                        }

                        @Override
                        public void linkButtonClick(ServerTrackListRow row)
                        {
                            ServerListTrack track;
                            if (sortType > 0)
                            {
                                track = sortedServerTrackList.get(row.getPosition());
                            } else
                            {
                                track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                            }

                            // The shared link is the public prefix followed by the track id and
                            // ".gpx".
                            String text = SITE_URL_FOR_SHARE + track.getId() + ".gpx";

                            getResources();
                            // Builds a chooser around an e-mail intent and adds to it labeled text
                            // intents for certain apps found among the text/plain handlers.
                            Intent emailIntent = new Intent();
                            emailIntent.setAction(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Track Kit");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                            emailIntent.setType("message/rfc822");

                            PackageManager pm = LSApplication.getActivityContext().getPackageManager();
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");

                            Intent sendIntentChooser = Intent.createChooser(emailIntent, "Track Kit");

                            String defaultSmsPackageName = null;
                            // The default SMS app can only be queried from KitKat on; before that,
                            // or without a default, the substring "mms" is matched instead.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(LSApplication.getActivityContext());
                            }

                            if (defaultSmsPackageName == null)
                            {
                                defaultSmsPackageName = "mms";
                            }

                            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                            List<LabeledIntent> intentList = new ArrayList<>();
                            for (int i = 0; i < resInfo.size(); i++)
                            {
                                ResolveInfo ri = resInfo.get(i);
                                String packageName = ri.activityInfo.packageName;
                                // A package whose name contains "android.email" becomes the target
                                // of the e-mail intent; packages matching one of the two
                                // social-app substrings or the SMS package get their own labeled
                                // intent with the link as text.
                                if (packageName.contains("android.email"))
                                {
                                    emailIntent.setPackage(packageName);
                                } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains(defaultSmsPackageName))
                                {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    if (packageName.contains("twitter"))
                                    {
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                    } else if (packageName.contains("facebook"))
                                    {
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                    } else if (packageName.contains(defaultSmsPackageName))
                                    {
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                    }
                                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                                }
                            }

                            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                            sendIntentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                            startActivity(sendIntentChooser);
                        }

                        @Override
                        public void lockButtonClick(final ServerTrackListRow row)
                        {
                            final ServerListTrack track;
                            if (sortType > 0)
                            {
                                track = sortedServerTrackList.get(row.getPosition());
                            } else
                            {
                                track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                            }

                            startProgressBarAnimation();

                            // The request asks for the opposite of the current access; only on
                            // success are the model and the lock icon flipped.
                            ServerManager.INSTANCE.requestChangeAccess(new ServerManagerChangeAccessHandler()
                            {
                                @Override
                                public void successful()
                                {
                                    track.setAccess(!track.getAccess());
                                    row.setLock(!row.isLock());

                                    stopProgressBarAnimation();
                                }

                                @Override
                                public void error(ServerManagerChangeAccessHandler.CHANGE_ACCESS_ERRORS code, String message)
                                {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setMessage(message);
                                    alert.setTitle(R.string.error_title);
                                    alert.setPositiveButton(android.R.string.ok, null);
                                    alert.setCancelable(false);
                                    alert.create().show();

                                    stopProgressBarAnimation();
                                }
                            }, track.getId(), !track.getAccess());
                        }

                        // Updates the local copy from the server. The lookup by server id expects
                        // a local copy, which rows of type 1 or 2 have; the old track is read on
                        // the main thread so downloadTrackFiles can reuse its unchanged media.
                        @Override
                        public void updateButtonClick(ServerTrackListRow row)
                        {
                            ServerListTrack track;
                            if (sortType > 0)
                            {
                                track = sortedServerTrackList.get(row.getPosition());
                            } else
                            {
                                track = ServerManager.INSTANCE.tracks.get(row.getPosition());
                            }

                            TrackCache trackCache = LocalTrackList.INSTANCE.getTrackCacheWithServerID(track.getId());
                            Track oldTrack = Track.trackFromFile(trackCache.getFileName());

                            downloadTrack(track, oldTrack, trackCache);
                        }
                    });

                    return row;
                }

                @Override
                public long getItemId(int position)
                {
                    return 0;
                }

                @Override
                public Object getItem(int position)
                {
                    return null;
                }

                @Override
                public int getCount()
                {
                    int count = 0;
                    if (ServerManager.INSTANCE.tracks != null && connectivityReceiver != null && connectivityReceiver.isInternet())
                    {
                        count = ServerManager.INSTANCE.tracks.size();
                    }
                    return count;
                }
            };
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Sorts sortedTrackList in place by the key chosen in sortType; with type 0 every comparison
     * is 0, so the order is left unchanged.
     */
    private void sortTrackList()
    {
        try
        {
            Collections.sort(sortedTrackList, new Comparator<TrackCache>()
            {
                @Override
                public int compare(TrackCache lhs, TrackCache rhs)
                {
                    int result = 0;
                    switch (sortType)
                    {
                        case 1:
                            // Imported GPX tracks may have no date and no tag; they sort as the
                            // earliest date and the empty tag.
                            result = (lhs.getCreateDate() != null ? lhs.getCreateDate() : new Date(0)).compareTo(rhs.getCreateDate() != null ? rhs.getCreateDate() : new Date(0));
                            break;
                        case 2:
                            // Time, distance and type are compared as numbers and give -1, 0 or 1.
                            if (lhs.getTime() > rhs.getTime())
                            {
                                result = 1;
                            } else if (lhs.getTime() < rhs.getTime())
                            {
                                result = -1;
                            }
                            break;
                        case 3:
                            if (lhs.getDistance() > rhs.getDistance())
                            {
                                result = 1;
                            } else if (lhs.getDistance() < rhs.getDistance())
                            {
                                result = -1;
                            }
                            break;
                        case 4:
                            result = (lhs.getTag() != null ? lhs.getTag() : "").compareTo(rhs.getTag() != null ? rhs.getTag() : "");
                            break;
                        // Type 5 falls through to default, which only breaks, so the result is
                        // kept.
                        case 5:
                            if (lhs.getType() > rhs.getType())
                            {
                                result = 1;
                            } else if (lhs.getType() < rhs.getType())
                            {
                                result = -1;
                            }
                        default:
                            break;
                    }
                    // Negating the result reverses the order for every key: distances 3, 1, 2 sort
                    // as 1, 2, 3, or as 3, 2, 1 when increaseSort is true.
                    if (increaseSort)
                    {
                        result *= -1;
                    }
                    return result;
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Sorts the server copy with the same keys and direction as the local list, using the server's
     * date, average time, length, tags and activity type; nothing happens before a copy exists.
     */
    private void sortServerTrackList()
    {
        try
        {
            if (sortedServerTrackList != null)
            {
                Collections.sort(sortedServerTrackList, new Comparator<ServerListTrack>()
                {
                    @Override
                    public int compare(ServerListTrack lhs, ServerListTrack rhs)
                    {
                        int result = 0;
                        switch (sortType)
                        {
                            case 1:
                                result = lhs.getDate().compareTo(rhs.getDate());
                                break;
                            case 2:
                                if (lhs.getAvg_time() > rhs.getAvg_time())
                                {
                                    result = 1;
                                } else if (lhs.getAvg_time() < rhs.getAvg_time())
                                {
                                    result = -1;
                                }
                                break;
                            case 3:
                                if (lhs.getLength() > rhs.getLength())
                                {
                                    result = 1;
                                } else if (lhs.getLength() < rhs.getLength())
                                {
                                    result = -1;
                                }
                                break;
                            case 4:
                                result = lhs.getTags().compareTo(rhs.getTags());
                                break;
                            case 5:
                                if (lhs.getActivityType() > rhs.getActivityType())
                                {
                                    result = 1;
                                } else if (lhs.getActivityType() < rhs.getActivityType())
                                {
                                    result = -1;
                                }
                            default:
                                break;
                        }
                        if (increaseSort)
                        {
                            result *= -1;
                        }
                        return result;
                    }
                });
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Deletes the given tracks on the server; on success they are removed from the held list, the
     * sorted copy is rebuilt, and the rows and message are refreshed. A failure shows the server's
     * message and leaves the list unchanged.
     */
    private void deleteServerTracks(final ArrayList<ServerListTrack> tracks)
    {
        try
        {
            startProgressBarAnimation();
            ServerManager.INSTANCE.requestDeleteTrack(tracks, new ServerManagerDeleteHandler()
            {
                @Override
                public void successful()
                {
                    ServerManager.INSTANCE.deleteServerTracks(tracks);

                    if (ServerManager.INSTANCE.hasServerTrackList())
                    {
                        if (sortType > 0)
                        {
                            sortedServerTrackList = (ArrayList<ServerListTrack>) ServerManager.INSTANCE.tracks.clone();
                            sortServerTrackList();
                        }
                    }

                    listView.invalidateViews();
                    stopProgressBarAnimation();
                    setServerListMessage();
                }

                @Override
                public void error(ServerManagerDeleteHandler.DELETE_ERRORS code, String message)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(message);
                    alert.setTitle(R.string.error_title);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.setCancelable(false);
                    alert.create().show();

                    stopProgressBarAnimation();
                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Enters or leaves delete mode: fresh checked lists, closed swipe menus, delete and select-all
     * buttons in place of the normal toolbar, and tick boxes on the visible rows. Tab switching is
     * disabled meanwhile so the checked lists match the shown list.
     */
    private void setDeleteMode(boolean mode)
    {
        try
        {
            deleteMode = mode;
            if (deleteMode)
            {
                // Sized to the local track count, the most tracks that can be ticked on the local
                // tab.
                checkedTrackList = new ArrayList<>(LocalTrackList.INSTANCE.getTracksCount());
                checkedServerTrackList = new ArrayList<>();

                if (lastServerActiveRow != null)
                {
                    lastServerActiveRow.hideAdditionalMenu(false);
                }

                if (lastLocalActiveRow != null)
                {
                    lastLocalActiveRow.hideAdditionalMenu(false);
                }

                deleteButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);

                localListButton.setEnabled(false);
                serverListButton.setEnabled(false);

                // Only rows on screen are changed here; rows created later read deleteMode in
                // getView.
                for (int i = 0; i < listView.getChildCount(); i++)
                {
                    ((ListRow) listView.getChildAt(i)).setDeleteMode(true);
                }
            } else
            {
                checkedTrackList = null;
                checkedServerTrackList = null;

                deleteButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                menuButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);

                localListButton.setEnabled(true);
                serverListButton.setEnabled(true);

                for (int i = 0; i < listView.getChildCount(); i++)
                {
                    ((ListRow) listView.getChildAt(i)).setDeleteMode(false);
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Works like delete mode but for the local tab only: it shows the merge button, and the
     * checked local list collects the tracks to join.
     */
    private void setMergeMode(boolean mode)
    {
        try
        {
            mergeMode = mode;
            if (mergeMode)
            {
                checkedTrackList = new ArrayList<>(LocalTrackList.INSTANCE.getTracksCount());

                if (lastLocalActiveRow != null)
                {
                    lastLocalActiveRow.hideAdditionalMenu(false);
                }

                mergeCompleateButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);

                localListButton.setEnabled(false);
                serverListButton.setEnabled(false);

                for (int i = 0; i < listView.getChildCount(); i++)
                {
                    ((ListRow) listView.getChildAt(i)).setDeleteMode(true);
                }
            } else
            {
                checkedTrackList = null;
                mergeCompleateButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                menuButton.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);

                localListButton.setEnabled(true);
                serverListButton.setEnabled(true);

                for (int i = 0; i < listView.getChildCount(); i++)
                {
                    ((ListRow) listView.getChildAt(i)).setDeleteMode(false);
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void showTopMenu()
    {
        try
        {
            // Shown first and then animated in from the top right over 200 ms.
            topMenuView.setVisibility(View.VISIBLE);
            LSAnimation.scaleEnterTopRightAnimation(topMenuView, 200, 0);

            // Merging is offered only for local tracks.
            if (currentList == 0)
            {
                mergeButton.setVisibility(View.VISIBLE);
            } else
            {
                mergeButton.setVisibility(View.GONE);
            }

        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void hideTopMenu()
    {
        try
        {
            LSAnimation.scaleExitTopRightAnimation(topMenuView, 200, 0, new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Becoming invisible only after the animation keeps the menu visible while it
                    // shrinks; the menu button counts it as open until then.
                    topMenuView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Offers three reduction levels for the local track at index in LocalTrackList; the chosen one
     * is applied to a copy loaded from disk on a worker thread, and the result goes to the save
     * dialog.
     */
    private void showOptimizationDialog(final int index)
    {
        try
        {
            actionView = new ActionViewFragment();
            final String[] titles = new String[]{getActivity().getString(R.string.optimization1).toUpperCase(), getActivity().getString(R.string.optimization2).toUpperCase(), getActivity().getString(R.string.optimization3).toUpperCase(), getActivity().getString(R.string.cancel).toUpperCase()};

            // Titles are added from last to first, so cancel is added first.
            for (int i = 0; i < 4; i++)
            {
                actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, titles[titles.length - 1 - i]));
            }

            actionView.setTitle(getActivity().getString(R.string.optimization_title1));
            actionView.setDelegate(new IActionViewDelegate()
            {
                @Override
                public void buttonClick(int button)
                {
                    if (button > 0)
                    {
                        double tolerance;

                        // Button 1 gives tolerance 20, button 2 gives 10 and button 3 gives 2; any
                        // other positive index also gives 2. Button 0 skips reduction.
                        switch (button)
                        {
                            case 1:
                                tolerance = 20;
                                break;
                            case 2:
                                tolerance = 10;
                                break;
                            case 3:
                                tolerance = 2;
                                break;
                            default:
                                tolerance = 2;
                                break;
                        }

                        final TrackCache trackCache = LocalTrackList.INSTANCE.getTrackCache(index);
                        startProgressBarAnimation();

                        final double reduceTolerance = tolerance;
                        Observable.create(new Observable.OnSubscribe<Track>()
                        {
                            @Override
                            public void call(Subscriber<? super Track> subscriber)
                            {
                                Track track = Track.trackFromFile(trackCache.getFileName());

                                ArrayList<ArrayList<TrackPoint>> segments = track.getSegments();
                                ArrayList<ArrayList<TrackPoint>> changedSegments = new ArrayList<>();
                                TrackPointsReducer trackPointsReducer = new TrackPointsReducer();

                                // A track without segments ends up with an empty segment list.
                                if (segments != null)
                                {
                                    for (ArrayList<TrackPoint> segment : segments)
                                    {
                                        changedSegments.add(trackPointsReducer.reduce(reduceTolerance, segment));
                                    }
                                }

                                track.setSegments(changedSegments);

                                subscriber.onNext(track);
                                subscriber.onCompleted();
                            }
                        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Track>()
                        {
                            @Override
                            public void onCompleted()
                            {
                                stopProgressBarAnimation();
                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                new Debugger(e, this);
                                stopProgressBarAnimation();
                            }

                            @Override
                            public void onNext(Track track)
                            {
                                if (track != null)
                                {
                                    showOptimizationSaveDialog(track, trackCache);
                                }
                            }
                        });
                    }

                    actionView.hide(false, true, false);
                    actionView = null;
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean backButton)
                {

                }
            });
            actionView.show();
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Asks what to do with the reduced track: the button at 2 opens it as a new track in the save
     * screen, the button at 1 writes it over the original, and 0 keeps nothing.
     */
    private void showOptimizationSaveDialog(final Track track, final TrackCache trackCache)
    {
        try
        {
            actionView = new ActionViewFragment();
            final String[] titles = new String[]{getActivity().getString(R.string.new_track).toUpperCase(), getActivity().getString(R.string.rewrite).toUpperCase(), getActivity().getString(R.string.cancel).toUpperCase()};

            for (int i = 0; i < 3; i++)
            {
                actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, titles[titles.length - 1 - i]));
            }
            actionView.setTitle(getActivity().getString(R.string.optimization_title2));

            actionView.setDelegate(new IActionViewDelegate()
            {
                @Override
                public void buttonClick(int button)
                {
                    if (button > 0)
                    {
                        if (button == 2)
                        {
                            if (delegate != null)
                            {
                                // The reduced copy is dated now, since it is saved as a separate
                                // track.
                                track.setCreateDate(new Date());
                                delegate.showOptimizationTrackSaveFragment(TrackListFragment.this, track, trackCache);
                            }
                        } else if (button == 1)
                        {
                            //overwrite the original track with the optimized one
                            startProgressBarAnimation();
                            // Overwriting runs on a worker thread: the reduced track replaces the
                            // files in the original folder, the cache takes its new values and the
                            // list is saved.
                            Observable.create(new Observable.OnSubscribe<Object>()
                            {
                                @Override
                                public void call(Subscriber<? super Object> subscriber)
                                {
                                    track.resaveTrack(trackCache.getFileName());
                                    trackCache.update(track);
                                    LocalTrackList.INSTANCE.saveTrackList();

                                    subscriber.onCompleted();
                                }
                            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>()
                            {
                                @Override
                                public void onCompleted()
                                {
                                    if (listView != null)
                                    {
                                        listView.invalidateViews();
                                    }
                                    stopProgressBarAnimation();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                }

                                @Override
                                public void onNext(Object o)
                                {
                                }
                            });
                        }
                    }
                    actionView.hide(false, true, false);
                    actionView = null;
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean backButton)
                {

                }
            });

            actionView.show();
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    private void showMergeProgressDialog()
    {
        try
        {
            // A merge has only one progress dialog; onResume may call this again while it is
            // already shown.
            if (mergeProgressDialogFragment == null)
            {
                mergeProgressDialogFragment = new ProgressDialogFragment();
                mergeProgressDialogFragment.setTitle(getActivity().getString(R.string.merge_tracks));
                mergeProgressDialogFragment.setDelegate(new ProgressDialogFragmentHandler()
                {
                    @Override
                    public void cancel()
                    {
                        TrackMergeManager.INSTANCE.cancelMerge();
                    }
                });
                mergeProgressDialogFragment.show();
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Shows a sheet with cancel, export and send buttons and a format group of GPX, KML/KMZ and
     * CSV. The format defaults to GPX, index 0, and the group's index is passed on as writeTrack's
     * format.
     */
    private void showShareLocalTrackDialog(final TrackCache trackCache)
    {
        try
        {
            actionView = new ActionViewFragment();
            final String[] titles = new String[]{getActivity().getString(R.string.send_track_by_email).toUpperCase(), getActivity().getString(R.string.export_track).toUpperCase(), getActivity().getString(R.string.cancel).toUpperCase()};

            // Added in reverse of the titles, so cancel is added first.
            actionView.addButton(new ActionViewButton(ActionViewButtonType.RED_BUTTON, titles[2]));
            actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, titles[1]));
            actionView.addButton(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, titles[0]));

            ArrayList<ActionViewButton> buttons = new ArrayList<>();
            buttons.add(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, "GPX"));
            buttons.add(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, "KML/KMZ"));
            buttons.add(new ActionViewButton(ActionViewButtonType.WHITE_BUTTON, "CSV"));

            ActionViewGroupButtons groupButtons = new ActionViewGroupButtons(buttons, ActionViewButtonType.BLUE_BUTTON, ActionViewButtonType.WHITE_BUTTON);
            actionView.addButton(groupButtons);
            actionView.setDelegate(new IActionViewGroupDelegate()
            {
                int exportType = 0;

                @Override
                public void groupButtonClick(int groupIndex, int buttonIndex)
                {
                    exportType = buttonIndex;
                }

                @Override
                public void buttonClick(int button)
                {
                    // The sheet closes before export or sending starts, as both may open another
                    // screen.
                    if (actionView != null)
                    {
                        actionView.hide(false, true, false);
                        actionView = null;
                    }

                    if (button > 0)
                    {
                        switch (button)
                        {
                            case 1:
                                exportTrack(trackCache, exportType);
                                break;
                            case 2:
                                sendTrack(trackCache, exportType);
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void forceClose(ActionViewFragment actionViewFragment, boolean backButton)
                {
                }
            });

            actionView.show();
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Asks for a target folder and writes the track there on a background thread: a new folder
     * named after the track, the track file in the chosen format and, except for KMZ, the track's
     * other files.
     */
    private void exportTrack(final TrackCache trackCache, final int format)
    {
        try
        {
            FileDialog fileDialog = new FileDialog(getActivity());
            fileDialog.setFileDialogListener(new FileDialog.FileDialogListener()
            {
                @Override
                public void onSelectedDirectory(final String dirPath)
                {
                    startProgressBarAnimation();
                    final Handler handler = new Handler();
                    // Kept in the field so onDetach can interrupt it; the interrupt checks between
                    // steps end the work early.
                    thread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Track track = Track.trackFromFile(trackCache.getFileName());

                                if (isInterrupted())
                                {
                                    return;
                                }

                                // The folder takes the track name, or a
                                // day_month_year_hour_minute_second date when the name is missing
                                // or empty.
                                String dirName = track.getName();
                                if (dirName == null || dirName.isEmpty())
                                {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                                    if (track.getCreateDate() != null)
                                    {
                                        dirName = sdf.format(track.getCreateDate());
                                    } else
                                    {
                                        dirName = sdf.format(new Date());
                                    }
                                }

                                // Taken names get a counter: with "Run" and "Run_1" present the
                                // folder becomes "Run_2".
                                String newDirName = dirName;
                                File trackDir = new File(dirPath, newDirName);
                                int count = 1;
                                while (trackDir.exists())
                                {
                                    newDirName = dirName + "_" + count;
                                    trackDir = new File(dirPath, newDirName);
                                    count += 1;
                                }

                                // The folder is opened to all users, not just the owner, so files
                                // exported to shared storage can be read by other apps.
                                trackDir.mkdir();
                                trackDir.setExecutable(true, false);
                                trackDir.setReadable(true, false);
                                trackDir.setWritable(true, false);

                                if (isInterrupted())
                                {
                                    return;
                                }

                                File writedFile = writeTrack(track, format, trackDir, "track", trackCache, false);
                                if (writedFile == null)
                                {
                                    return;
                                }

                                if (isInterrupted())
                                {
                                    return;
                                }

                                // A KMZ already holds the media files, so only GPX and CSV exports
                                // copy the track's files beside the track.
                                if (format != 1)
                                {
                                    AdditionalFunctions.copyContentOfTrack(trackCache.getFileName(), trackDir);
                                }
                            } catch (Exception e)
                            {
                                new Debugger(e, this);
                            } finally
                            {
                                // The main-thread handler hides the progress bar and clears the
                                // thread field, unless the thread was interrupted because the
                                // fragment was detached.
                                if (!isInterrupted())
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            stopProgressBarAnimation();
                                            thread = null;
                                        }
                                    });
                                }
                            }
                        }
                    };

                    thread.start();
                }
            });
            fileDialog.show();
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Writes the track in the chosen format into the external cache folder on a background thread
     * and opens a share chooser with it attached. Files of 512 KB or more in GPX or CSV are zipped
     * first.
     */
    private void sendTrack(final TrackCache trackCache, final int format)
    {
        try
        {
            startProgressBarAnimation();
            final Handler handler = new Handler();
            thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Track track = Track.trackFromFile(trackCache.getFileName());

                        if (isInterrupted())
                        {
                            return;
                        }

                        File file = writeTrack(track, format, getActivity().getExternalCacheDir(), track.getName(), trackCache, true);
                        if (file == null)
                        {
                            return;
                        }

                        if (isInterrupted())
                        {
                            return;
                        }

                        // Other apps read the file through the app's FileProvider, which also
                        // gives its type.
                        Uri uri = FileProvider.getUriForFile(getActivity(), "com.fenrebex.trackkit.fileprovider", file);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType(getActivity().getContentResolver().getType(uri));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Track Kit");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, trackCache.getName());
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The receiving app gets read access to this content URI only.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        getActivity().startActivity(Intent.createChooser(emailIntent, null));
                    } catch (Exception e)
                    {
                        new Debugger(e, this);
                    } finally
                    {
                        if (!isInterrupted())
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    stopProgressBarAnimation();
                                    thread = null;
                                }
                            });
                        }
                    }
                }
            };

            thread.start();
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * writing track in chosen format
     *
     * @param track              - track for writing
     * @param format             - format of writing file
     * @param dir                - path of folder in which we write the track
     * @param trackName          - default name of file
     * @param trackCache         - cache of track from list of tracks
     * @param necessarilyArchive - zip GPX and CSV files of 512 KB or more
     * @return written file, or null if it could not be created
     */
    private File writeTrack(Track track, int format, File dir, String trackName, TrackCache trackCache, boolean necessarilyArchive)
    {
        // Returns the written file, its zip, or the KMZ. Returns null for an unknown format or
        // when the track could not be written.
        File file = null;
        // Failures outside the inner handlers are reported to Debugger, and the value of file at
        // that moment is returned.
        try
        {
            switch (format)
            {
                case 0:
                {
                    GPXWriter writer = new GPXWriter();

                    FileOutputStream fileStream = null;
                    try
                    {
                        file = new File(dir, trackName + ".gpx");
                        fileStream = new FileOutputStream(file);
                        writer.write(track, fileStream, null);

                        // Only when required and at 512 × 1024 = 524288 bytes or more; the GPX is
                        // then replaced by a zip that holds it, and the zip is returned.
                        if (necessarilyArchive && file.length() >= (512 * 1024))
                        {
                            File zipFile = new File(dir, trackName + ".zip");
                            FileOutputStream fos = null;
                            ZipOutputStream zos = null;
                            try
                            {
                                fos = new FileOutputStream(zipFile);
                                zos = new ZipOutputStream(fos);
                                addToZipFile(file, file.getName(), zos);

                                file.delete();
                                file = zipFile;

                                zos.close();
                            } catch (Exception e)
                            {
                                // If zipping fails, the streams are closed and the unzipped GPX is
                                // returned.
                                if (fileStream != null)
                                {
                                    fileStream.close();
                                }
                                if (fos != null)
                                {
                                    fos.close();
                                }
                                if (zos != null)
                                {
                                    zos.close();
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        // The GPX was not written, so nothing is returned.
                        file = null;
                        if (fileStream != null)
                        {
                            fileStream.close();
                        }
                    }
                    break;
                }
                case 1:
                {
                    // KML is always packed as KMZ: the KML file is zipped and then deleted, and
                    // the track's media files are added under files/.
                    KMLWriter writer = new KMLWriter();
                    FileOutputStream fos = null;
                    FileOutputStream fkml = null;
                    ZipOutputStream zos = null;
                    try
                    {
                        File fileKML = new File(dir, trackName + ".kml");
                        fkml = new FileOutputStream(fileKML);

                        writer.write(track, fkml);
                        File fileKMZ = new File(dir, trackName + ".kmz");
                        file = fileKMZ;
                        fos = new FileOutputStream(fileKMZ);
                        zos = new ZipOutputStream(fos);
                        addToZipFile(fileKML, fileKML.getName(), zos);
                        fileKML.delete();

                        File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks/" + trackCache.getFileName());
                        // media files of the track, without .json and .m4a
                        FilenameFilter filenameFilter = new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String filename)
                            {
                                // Accepts names with a dot after the first character and an
                                // extension other than .json or .m4a; "image_1_2.jpg" is accepted,
                                // while ".hidden" and names without a dot are not.
                                if (filename.lastIndexOf('.') > 0)
                                {
                                    int lastIndex = filename.lastIndexOf('.');
                                    String extension = filename.substring(lastIndex);
                                    if (!extension.equals(".json") && !extension.equals(".m4a"))
                                    {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        };
                        if (tracksDir.exists() && tracksDir.isDirectory())
                        {
                            File[] files = tracksDir.listFiles(filenameFilter);
                            for (File childFile : files)
                            {
                                // Media files go into the archive's files/ folder next to the KML
                                // at its root.
                                addToZipFile(childFile, "files/" + childFile.getName(), zos);
                            }
                        }

                        zos.close();
                    } catch (Exception e)
                    {
                        // On failure the streams are closed; file may still point at the
                        // unfinished KMZ.
                        if (fkml != null)
                        {
                            fkml.close();
                        }
                        if (fos != null)
                        {
                            fos.close();
                        }
                        if (zos != null)
                        {
                            zos.close();
                        }
                    }

                    break;
                }
                case 2:
                {
                    CSVWriter writer = new CSVWriter();
                    FileOutputStream fileStream = null;
                    try
                    {
                        file = new File(dir, trackName + ".csv");
                        fileStream = new FileOutputStream(file);
                        writer.write(track, fileStream);

                        // Same size rule as for GPX.
                        if (necessarilyArchive && file.length() >= (512 * 1024))
                        {
                            File zipFile = new File(dir, trackName + ".zip");
                            FileOutputStream fos = null;
                            ZipOutputStream zos = null;
                            try
                            {
                                fos = new FileOutputStream(zipFile);
                                zos = new ZipOutputStream(fos);
                                addToZipFile(file, file.getName(), zos);

                                file.delete();
                                file = zipFile;

                                zos.close();
                            } catch (Exception e)
                            {
                                if (fileStream != null)
                                {
                                    fileStream.close();
                                }
                                if (fos != null)
                                {
                                    fos.close();
                                }
                                if (zos != null)
                                {
                                    zos.close();
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        // The CSV was not written, so nothing is returned.
                        file = null;
                        if (fileStream != null)
                        {
                            fileStream.close();
                        }
                    }
                    break;
                }
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }

        return file;
    }

    /**
     * Copies a file into the archive as one entry named entryName, in 1 KB chunks until read
     * reports the end of the stream with a negative count. On a failure the entry is closed and
     * the input released; the exception is not passed on.
     */
    private void addToZipFile(File file, String entryName, ZipOutputStream zos) throws IOException
    {
        byte[] buffer = new byte[1024];

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            ZipEntry zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);

            int length;
            while ((length = fis.read(buffer)) >= 0)
            {
                zos.write(buffer, 0, length);
            }

            zos.closeEntry();
            fis.close();
        } catch (Exception e)
        {
            zos.closeEntry();
            if (fis != null)
            {
                fis.close();
            }
        }
    }

    /**
     * Links local tracks restored from storage to server tracks by their data. A pair matches when
     * the average time, the length cut to whole units and the name are equal and the distance is
     * above 10, or when the creation date and the name are equal. The match gets the server id and
     * edit date, a later match replacing an earlier one.
     */
    private void setServerIds()
    {
        try
        {
            int count = LocalTrackList.INSTANCE.getTracksCount();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    TrackCache trackCache = LocalTrackList.INSTANCE.getTrackCache(i);
                    if (ServerManager.INSTANCE.tracks != null)
                    {
                        for (ServerListTrack trackInfo : ServerManager.INSTANCE.tracks)
                        {
                            // A distance of exactly 10 can only match by date and name; 10.5 can
                            // also match on time, length 10 and name.
                            if ((trackInfo.getAvg_time() == trackCache.getTime() && (int) trackInfo.getLength() == (int) trackCache.getDistance() && trackInfo.getName().compareTo(trackCache.getName()) == 0 && trackCache.getDistance() > 10) || (trackCache.getCreateDate() != null && trackInfo.getDate().compareTo(trackCache.getCreateDate()) == 0 && trackInfo.getName().equals(trackCache.getName())))
                            {
                                trackCache.setServerId(trackInfo.getId());
                                trackCache.setEditDate(trackInfo.getEdition_date());
                            }
                        }
                    }
                }

                // Clearing the restored flag and saving makes this matching run once per restore,
                // not after every later list load.
                LocalTrackList.INSTANCE.getTrackListManager().restored = false;
                LocalTrackList.INSTANCE.saveTrackList();
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Shows the spinner that also blocks touches on the list through the touch listener set in
     * onCreateView.
     */
    public void startProgressBarAnimation()
    {
        try
        {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    public void stopProgressBarAnimation()
    {
        try
        {
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Fetches the server track list when online: a loading message is shown only for an empty
     * server tab, the refresh button spins and is disabled until the reply. Offline, the server
     * tab shows the connection error instead.
     */
    public void loadServerTrackList()
    {
        try
        {
            if (connectivityReceiver.isInternet())
            {
                if (currentList == 1 && !ServerManager.INSTANCE.hasTracksInList())
                {
                    listMessageTextView.setText(R.string.loading);
                    listMessageTextView.setVisibility(View.VISIBLE);
                } else
                {
                    listView.invalidateViews();
                }

                // While this is true rows look inactive, and actions that need the list stay
                // blocked.
                loadingTrackList = true;
                LSAnimation.infiniteRotateAnimation(refreshServerListButton);
                refreshServerListButton.setEnabled(false);

                ServerManager.INSTANCE.requestTrackList(new ServerManagerTrackListHandler()
                {
                    @Override
                    public void successful()
                    {
                        // After a restore of local tracks their server links are rebuilt from the
                        // freshly loaded list.
                        if (LocalTrackList.INSTANCE.getTrackListManager().restored)
                        {
                            setServerIds();
                        }

                        loadingTrackList = false;
                        refreshServerListButton.clearAnimation();
                        refreshServerListButton.setEnabled(true);
                        listMessageTextView.setVisibility(View.INVISIBLE);
                        // The sorted copy is rebuilt from the new list so the rows under a sort
                        // show fresh data.
                        if (ServerManager.INSTANCE.hasServerTrackList())
                        {
                            if (sortType > 0)
                            {
                                sortedServerTrackList = (ArrayList<ServerListTrack>) ServerManager.INSTANCE.tracks.clone();
                                sortServerTrackList();
                            }
                        }

                        listView.invalidateViews();
                    }

                    @Override
                    public void error(ServerManagerTrackListHandler.TRACK_LIST_ERRORS code, String message)
                    {
                        loadingTrackList = false;
                        // Without an activity no alert can be built, and the button keeps its
                        // spinning, disabled state.
                        if (getActivity() != null)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setMessage(message);
                            alert.setTitle(R.string.error_title);
                            alert.setPositiveButton(android.R.string.ok, null);
                            alert.setCancelable(false);
                            alert.create().show();

                            refreshServerListButton.clearAnimation();
                            refreshServerListButton.setEnabled(true);
                        }
                    }
                });
            } else if (currentList == 1)
            {
                listMessageTextView.setText(R.string.internet_connection_error);
                listMessageTextView.setVisibility(View.VISIBLE);
                listView.invalidateViews();
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    @Override
    public void mergeProgressChange(int progress)
    {
        try
        {
            if (mergeProgressDialogFragment != null)
            {
                mergeProgressDialogFragment.setProgress(progress);
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * A finished merge is dated now and handed to the save screen with the tracks it was built
     * from; the progress dialog then closes.
     */
    @Override
    public void mergeComplete(Track track, ArrayList<TrackCache> baseTrackCaches)
    {
        try
        {
            if (delegate != null)
            {
                track.setCreateDate(new Date());
                delegate.showMergeTrackSaveFragment(this, track, baseTrackCaches);
            }

            if (mergeProgressDialogFragment != null)
            {
                mergeProgressDialogFragment.hide();
                mergeProgressDialogFragment = null;
            }

        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * A canceled merge only closes its dialog; the checked tracks were already released when merge
     * mode ended.
     */
    @Override
    public void mergeCanceled()
    {
        try
        {
            if (mergeProgressDialogFragment != null)
            {
                mergeProgressDialogFragment.hide();
                mergeProgressDialogFragment = null;
            }
        } catch (Exception e)
        {
            new Debugger(e, this);
        }
    }

    /**
     * Prepares a track for display through the delegate: the progress bar is shown on the main
     * thread, the delegate prepares the track on a background thread, and the prepared track is
     * displayed back on the main thread.
     */
    private class BackgroundTrackLoader extends AsyncTask<TrackCache, Void, Void>
    {
        public TextView target = null;

        @Override
        protected void onPreExecute()
        {
            startProgressBarAnimation();
        }

        @Override
        protected Void doInBackground(TrackCache... trackCaches)
        {
            try
            {
                // Only the first cache is used; callers start this task only after checking that
                // the delegate is set.
                delegate.trackListPrepareTrack(TrackListFragment.this, trackCaches[0]);
            } catch (Exception e)
            {
                new Debugger(e, this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The delegate may have been cleared by onDetach during preparation, so it is checked
            // again before display.
            if (delegate != null)
            {
                delegate.trackListDisplayPreparedTrack(TrackListFragment.this);
            }

            stopProgressBarAnimation();
        }
    }
}
