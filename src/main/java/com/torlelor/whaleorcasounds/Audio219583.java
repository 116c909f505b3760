/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by binding to AudioService and sending it action
 * intents. onStart binds the audio and cache services and registers three local broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them, so anything that needs the
 * services only works between those two calls. The playlist is either built at once from four
 * string-array resources, or loaded and expanded in the background by Audio219583_PlaylistManager,
 * whose broadcasts replace the playlist field and pass it on to the service. Shuffle and repeat
 * modes are kept in shared preferences. The list's context menu sets a track as ringtone,
 * notification or alarm sound after permission checks, shows a track info dialog, shares a track
 * and manages cached downloads.
 */
package com.torlelor.whaleorcasounds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every control button, with onClick dispatching by
 * view id, and its own item-click and context-menu listener for PlaylistAdapter, so the adapter
 * passes list positions straight to playTrack and onCreateContextMenu.
 */
public class Audio219583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	private static boolean initialized = true;
	/**
	 * One checker instance is shared by every instance of this activity class.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The same class-name array is searched in onCreate to work out activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Position of this class's name in the activity_000_classes array, or -1 until onCreate finds
	 * it or when no entry matches; the share actions use it to look up a fallback title.
	 */
	int activityIndex = -1;
	/**
	 * With KEY_EVENT this yields "audio_event"; it is static and KEY_EVENT is a compile-time
	 * constant, so using it before its declaration is fine.
	 */
	private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_" + KEY_EVENT; }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219583_activity_title);
	}
	
	private static final String KEY_EVENT = "event";

	// The audio playlist shown by this activity
	private Playlist playlist;
	/**
	 * Last swatch other than -1 given by the toolbar; onToolbarSwatchReady paints the control
	 * panel background with it.
	 */
	private int toolbarSwatch;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist comes from a saved file through the playlist manager rather than
	 * straight from resources; it decides whether onStop saves the list and whether onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it; startRefreshProgress needs it to show the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides whether the options menu keeps the refresh item; it is saved across recreation and
	 * set whenever a saved playlist exists.
	 */
	private boolean needRefreshAction;
	// Saved track info dialog data
	boolean showingTrackInfo;
	/**
	 * Root of the inflated track info dialog view, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved with the instance state and restored in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// For getting live stream and MP3 URL info
	AudioItem trackInfoItem;
	/**
	 * The running info lookup for the progress dialog; it is cancelled in onDestroy and when that
	 * dialog is cancelled, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a track URL by isNewError and saved under the "LastBad7Html" key; it is
	 * volatile because info callbacks may touch it from other threads.
	 */
	volatile String lastErrorHtml;

	/**
	 * Polls the service once per second to move the seek bar and elapsed time while a track plays;
	 * onStop nulls seekBar, which ends the chain.
	 */
	private Runnable seekPoller = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				// A position of -1 means the service has no position yet, so the elapsed time
				// falls back to "0:00".
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// The poller re-posts itself only while the service is playing, so pausing or
				// stopping ends the chain; updatePlaybackControls starts it again.
				if (audioService.isPlaying()) { seekBar.postDelayed(seekPoller, 1000L); }
			}
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value and cleared on unbind or disconnect, so onStop unbinds
	 * only a connection that was really made.
	 */
	private boolean cacheBound;
	private AudioCacheApi audioCacheApi;
	// Track to start playing from the given playlist after the service is bound
	private int autoPlayIndex = -1;
	private boolean startFromBeginning;
	// Indicates that the configuration is changing
	private boolean retainingConfig;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored across recreation and compared
	 * with the no_track string to tell the placeholder from real titles.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStateTask cacheStateTask;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick successive messages replace each other instead of queuing.
	 */
	private Toast toast = null;
	/**
	 * Starting tint, kept until applyColors works out a color from the theme or the toolbar
	 * swatch; accentColor below is handled the same way.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Created while the activity is being built on the main thread, so runnables posted to it run
	 * on the UI thread even when posted from info lookup callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	// The connection to the Audio service
	private boolean startProgressWhenReady;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between bindService and the connection callback; together with serviceBound it stops
	 * onStart from binding twice and makes onStop unbind a half-made connection too.
	 */
	private boolean serviceBinding = false;

	// Permissions management fields
	private int pendingType = -1;
	private int pendingIndex = -1;
	private boolean showRingtoneMenu = true; // If true, show set ringtone context menu
	private boolean showNotificationMenu = true; // If true, show set notification sound context menu
	private boolean showAlarmMenu = true; // If true, show set alarm sound context menu
	private boolean showShareMenu = true; // If true, show send to context menu
	private boolean showShareAction = true; // If true, show send as a toolbar action

	// Blinks the current time while paused
	private boolean blinkState = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; startBlink posts the
	 * ticks and resetBlink stops them and leaves the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets up the layout through setContentView, so the views found below exist
		// from this point.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219583_activity_title);

		// The music controls come from a ViewStub; setting the inflated id to NO_ID leaves the
		// inflated root with the id from its own layout, and the stub is hidden if inflation gives
		// nothing.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Connect event handlers to the playback buttons
		if (playButton == null) {
			// Buttons are looked up only if not already cached, and every listener routes to this
			// activity's onClick.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Item changes do not resize the RecyclerView, so it can skip extra layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Determine the index of this Activity class
		if (activityIndex == -1) {
			String[] classArray = getResources().getStringArray(R.array.activity_000_classes);
			String classBase = getClass().getName();
			String classPrefix = getPackageName() + ".";
			int count = classArray.length;
			int index = -1;
			for (int i = 0; i < count; i++) {
				String className = classPrefix + classArray[i];
				if (classBase.equals(className)) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		// True when a track info dialog was showing or an info request was cut off by recreation;
		// it chooses a zero maximum age for the playlist load below.
		boolean trackInfoPending;

		// Check for retrieving saved data
		if (savedInstanceState != null) {
			// Every key read here is written by onSaveInstanceState under the same name.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A previously requested track info that was not completed
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Preserve status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores a spinner request that could not be met before recreation;
			// onCreateOptionsMenu then shows it.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Check for an auto-play track request
		Intent intent = getIntent();
		if (intent != null) {
			// The activity may be started to play a given track at once; -1 means no request.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromBeginning = false;
		// Determine if the expandable playlist is active
		if (!Audio219583_PlaylistManager.isActive(this)) {
			// Check for an existing saved playlist
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load normally accepts a saved file up to one day old (86,400,000 ms) and
				// passes 0 when track info was showing or pending.
				long ageMilliseconds = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(ageMilliseconds);
			} else {
				// Initialize playlist builder
				Playlist.Builder b = new Playlist.Builder(this);
				b.name = "Audio219583/playlist_0";
				b.storage = Playlist.Builder.Storage.RESOURCES;
				Resources r = getResources();
				// Load string arrays containing the file locations and metadata
		        String[] files = r.getStringArray(R.array.Audio219583_track_files);
		        String[] titles = r.getStringArray(R.array.Audio219583_track_titles);
		        String[] descriptions = r.getStringArray(R.array.Audio219583_track_descriptions);
		        String[] trackTypes = r.getStringArray(R.array.Audio219583_track_types);
		        b.setTracks(files, titles, descriptions, trackTypes);
		        b.sourceType = Playlist.SourceType.AUTOMATIC;
		        // Shuffle and repeat modes come from saved preferences first, so the user's last
		        // choice carries over.
		        b.shuffleMode = getShuffleMode();
		        b.repeatMode = getRepeatMode();
	        	b.ownerClass = getClass().getName();
		        playlist = b.build();
				// Set the adapter
				setupAdapter();
			}
		} else {
			// While the manager is active its broadcast will supply the playlist later, and on
			// recreation the expandable flags are already restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasSaved(this);
			}
			// If loading expandable list, show the spinner
			if (Audio219583_PlaylistManager.isLoading(this)) {
				// If the options menu does not exist yet, startRefreshProgress only sets
				// startProgressWhenReady and the menu starts the spinner later.
				startRefreshProgress();
			}
		}

		// Change the volume buttons to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
			// Stores the current rotation in lastRotation.
			lastRotation = display.getRotation();
	    }
	    // Passing -1 estimates the colors from the toolbar theme until onToolbarSwatchReady gives
	    // the real swatch.
	    applyColors(-1);
	}

	/**
	 * Play, pause, previous, next and the time and title texts take themeColor, while the shuffle
	 * and repeat indicators take accentColor. When swatch is -1 and the theme attribute does not
	 * resolve, themeColor keeps its previous value.
	 */
	private void applyColors(int swatch) {
		// While the toolbar is loading, estimate the colors from the default theme
	    if (swatch == -1) {
	    	int attrToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	    	if (attrToolbarTheme != 0) {
	    		themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, attrToolbarTheme));
	    	}
	    } else {
	    	themeColor = swatch;
	    }
		// accentColor starts equal to themeColor and is derived from the toolbar theme only if
		// that attribute resolves.
		accentColor = themeColor;
		int attrToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrToolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, attrToolbarTheme), themeColor);
		}
	    ImageView view = (ImageView)findViewById(R.id.play);
	    if (view != null) {
	    	view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	    view = (ImageView)findViewById(R.id.pause);
	    if (view != null) {
	    	view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(themeColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(themeColor);
		}
	    view = (ImageView)findViewById(R.id.prev);
	    if (view != null) {
	    	view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	    view = (ImageView)findViewById(R.id.next);
	    if (view != null) {
	    	view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	    view = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (view != null) {
	    	view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	    view = (ImageView)findViewById(R.id.indicator_repeat);
	    if (view != null) {
	    	view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(themeColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int pressedSwatch) {
		// Only a real swatch changes the panel background, but the colors are reapplied either
		// way; a pressedSwatch of -1 makes applyColors fall back to the theme estimate.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarSwatch);
			}
		}
		applyColors(pressedSwatch);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.torlelor.whaleorcasounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service
		if (!cacheBound) {
			// Binds the cache service; its connection switches the cache file and starts
			// CacheStateTask.
			cacheBound = bindService(new Intent("com.torlelor.whaleorcasounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver for audio status events
		if (audioReceiver == null) {
			// These are the five playback events that AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.torlelor.whaleorcasounds.broadcast.STATE_CHANGED");
			filter.addAction("com.torlelor.whaleorcasounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlelor.whaleorcasounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlelor.whaleorcasounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlelor.whaleorcasounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register the broadcast receiver for SetRingtoneService events
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelor.whaleorcasounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlelor.whaleorcasounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the broadcast receiver for playlist manager events
		if (playlistReceiver == null) {
			// Results from the playlist manager for load, missing file, save, expand and error,
			// handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Show the playback controls
		updatePlaybackControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only a manager-backed playlist needs refreshing after the activity comes back from being
		// stopped.
		if (playlistExpandable) {

			AdHelper.resumeAds();
			
			PlaylistStatus status = Audio219583_PlaylistManager.getStatus(this);
			// An expanded playlist is expanded again and a saved one is reloaded with a 24-hour
			// age limit; any other status leaves the list alone.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long ageMilliseconds = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist(ageMilliseconds);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records the scroll position and current track before the activity can be stopped or
		// destroyed.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

	    // The playlist is saved before the service is unbound, and skipped while the manager is
	    // already saving.
	    if (playlistExpandable && !Audio219583_PlaylistManager.isSaving(this)) {
		    // Persist the playlist items
		    savePlaylist();
	    }

	    // The cache task is cancelled here because its onPostExecute touches the RecyclerView.
	    if (cacheStateTask != null) {
    		cacheStateTask.cancel(true);
    		cacheStateTask = null;
	    }
	    	
	    // Unbinds when a bind is only in progress too; both flags are cleared so the next onStart
	    // binds again.
	    if (serviceBound || serviceBinding) {
		    // Unbind to avoid leaking the connection
		    unbindService(audioServiceConnection);
		    serviceBound = false;
		    serviceBinding = false;
	    }
	    if (cacheBound) {
		    unbindService(cacheServiceConnection);
		    cacheBound = false;
	    }
	    if (audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    if (ringtoneReceiver != null) {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    if (playlistReceiver != null) {
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }

		// Dropping the cached title and seek bar ends the seekPoller chain, which checks seekBar,
		// and makes the next updatePlaybackControls find the views and set the title again.
		titleView = null;
		seekBar = null;

		// Clears the spinner and any pending spinner request.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Cancels a running info lookup and clears references to the requested item and the
		// service before the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save any "getting track info" item in the event that the activity
		// restarts before completing the request
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		// Save any "track info" data
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog and its view exist; otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save the current status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager an EXPAND request. The playlist handed over statically has the same name,
	 * source type, modes and owner class as the resource-built one, but no tracks; the intent
	 * carries the resource ids of the four track arrays, the save file name and a save-after flag.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219583_PlaylistManager.class);
        Playlist.Builder b = new Playlist.Builder(this);
        b.name = "Audio219583/playlist_0";
        b.sourceType = Playlist.SourceType.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
        b.ownerClass = getClass().getName();
        Audio219583_PlaylistManager.setPlaylist(b.build());
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219583_track_files);
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219583_track_titles);
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219583_track_descriptions);
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219583_track_types);
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.FILENAME", "Audio219583_playlist.json");
        intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// Set the spinner to show loading
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. Auto-play happens only when both the playlist and the service exist: the service
	 * must be active, or paused on a different playlist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to the previous list index, if available
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Example: autoPlayIndex 2 and the service paused on another playlist gives
			// playTrack(2), after which autoPlayIndex becomes -1 so the request is not repeated.
			if (autoPlayIndex >= 0) {
				boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !matchesPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startFromBeginning) {
				boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !matchesPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request and no start-from-beginning request this returns
				// early, before startFromBeginning is reset.
				return;
			}
			startFromBeginning = false;
		}
	}

	// Notification that an item in the list was clicked, so play that track
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value of -1, are ignored.
		if (position < 0) return;
		playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}
	
	/**
	 * Makes position the playlist's current index, looks up the item through the adapter and stops
	 * if there is none. Playback then needs the service: the playlist is handed over and a play
	 * intent with TRACK_INDEX is started. Without the service, only the index change remains.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Get the clicked item
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) return;
		if (audioService != null) {
			// Ensure the audio service is playing this playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlelor.whaleorcasounds.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes updatePlaybackControls set the title for the new track.
			titleView = null;
			// If the service is not bound yet, bind it before showing the
			// playback controls, otherwise show them now.
			if (!serviceBound) {
				serviceBinding = true;
		    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}
	
	private SharedPreferences getAudioPreferences() {
		// This preference file holds the shuffle and repeat modes; the list position goes to the
		// activity's own preferences from getPreferences.
		return getSharedPreferences("com.torlelor.whaleorcasounds.AudioActivity", Context.MODE_PRIVATE);
	}

	// Handles clicking on the Repeat icon button
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		invalidateOptionsMenu();

		// Persist the state
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
   		// Show a toast if the message was set
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	// Handles clicking on the Shuffle mode icon button
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reuseOrder = false;
				if (playlist != null && playlist.shuffleOrder != null) {
					// Example: a shuffle order of 5 entries and 5 service items copies the order,
					// while 6 service items make the service shuffle by itself.
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
					    playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						reuseOrder = true;
					}
				}
				if (!reuseOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		invalidateOptionsMenu();

		// Persist the state
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Show a toast if the message was set
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The saved mode defaults to OFF whenever preferences exist, so the fallbacks below apply
		// only when no preference file is returned.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// Defaults to SEQUENTIAL; a stored name that matches no ShuffleMode constant makes
			// valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	private void restoreListPosition() {
		// Scroll to the previous list index, if available
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to the top of the list when no position was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		// Save the current list index
		int index = 0;
		if (layoutManager != null) {
			// Saves the first fully visible row, using 0 when none is fully visible; the player
			// state and current track index go to the same editor.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null) {
	    	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
			}
		} else {
			// Remove the share menu item not needed
			menu.removeItem(R.id.share);
		}
		// refreshItem is captured here so startRefreshProgress can put a spinner on it, and a
		// spinner requested earlier starts now.
		if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
           		startRefreshProgress();
	        }
		} else {
			refreshItem = null;
			// Remove the refresh menu if not needed
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the check states of the shuffle mode and repeat mode
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
		    SubMenu subMenu = item.getSubMenu();
		    if (subMenu != null) {
		    	// SEQUENTIAL checks the "off" entry and any other mode checks "on".
		    	Playlist.ShuffleMode mode = getShuffleMode();
		    	item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
		    }
	    }
	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
		    SubMenu subMenu = item.getSubMenu();
		    if (subMenu != null) {
		    	// ONE_TRACK and ALL_TRACKS check their own entries, and OFF or any other mode
		    	// checks "off".
		    	Playlist.RepeatMode mode = getRepeatMode();
		    	int resId;
		    	switch (mode) {
		    	case ONE_TRACK:
		    		resId = R.id.repeat_mode_single;
		    		break;
		    	case ALL_TRACKS:
		    		resId = R.id.repeat_mode_all;
		    		break;
		    	case OFF:
		    	default:
		    		resId = R.id.repeat_mode_off;
		    		break;
		    	}
		    	item = subMenu.findItem(resId);
		    	if (item != null) {
		    		item.setChecked(true);
		    	}
		    }
	    }
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Handles menu selection and returns true if an item was selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	    // The shuffle entries leave handled false, so the superclass also receives them.
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;
	    case R.id.repeat_mode_off:
	    	// The repeat entries work only when a playlist exists; without one the item goes to
	    	// the superclass.
	    	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
	    	}
	    	break;
	    case R.id.refresh:
           	// Save current list index position
			saveListPosition();
	        // Reload list, may be modified
   			expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
	        handled = true;
	        break;
	    case R.id.goto_current_track:
   	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   	    	handled = true;
	    	break;
	    // Stop needs the service; the item counts as handled either way.
	    case R.id.stop:
	        if (audioService != null) {
	        	startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
	        }
	        handled = true;
	        break;
	    case R.id.share: {
	    	String shareText = "";
			// Prepare text describing a selected track, giving priority to current track.
	    	if (audioService != null && audioService.hasTrack()) {
	    		String desc = audioService.getTitle();
				if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, desc);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				// Append the URL if present
				if (currentItem != null && currentItem.hasUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.url;
				}
	    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		shareText = describeTrack(playlist.getCurrentItem());
	    	}
			// Ensure share text is populated
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
	        handled = true;
	        break;
	    }
	    default:
	    	break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}
	
	private boolean matchesServicePlaylist() {
		// False when the service or playlist is missing; otherwise true only when the activity's
		// playlist matches the one the service holds.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (showRingtoneMenu && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position, so -1 goes straight to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 6: // Show track info dialog
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						trackInfoItem = info;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (showRingtoneMenu) {
					// Each sound type first needs permission to write system settings; without it
					// the request is remembered and the user is sent to the settings screen.
					if (canWriteSettings()) {
						startSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						startSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						startSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
				    		String shareText = describeTrack(trackItem);
							// Ensure share text is populated
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
					        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
            // Queues a download and has it start playback when finished. The PLAY PendingIntent
            // carries the track index, playlist id, manager action prefix and title, plus a nested
            // PendingIntent that loads the saved playlist first. Each PendingIntent gets its own
            // request code, and live streams or tracks that cannot be downloaded are skipped.
            case 11:
	        	if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
		        	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
		            	// Generate a pending intent to start the player
		    			int requestCode = RequestCodes.next();
            			Playlist p = playlist;
            			String title = trackItem.title;
						Intent playIntent = new Intent("com.torlelor.whaleorcasounds.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.torlelor.whaleorcasounds.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYLIST_ID", p.playlistId);
						}
						playIntent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYLIST_MANAGER_PREFIX", Audio219583_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.torlelor.whaleorcasounds.extra.TITLE", title);
						}
						// Indicate that the playlist should be loaded before playing
	       				Intent serviceIntent = Audio219583_PlaylistManager.buildLoadIntent(this, "Audio219583_playlist.json");
	    				playIntent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
	        			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	    				if (pendingIntent != null) {
	    					// With the bound cache service the download is queued directly;
	    					// otherwise a DOWNLOAD intent with the autoplay extras starts the
	    					// service.
	    					if (audioCacheService != null) {
		    					audioCacheService.queueDownload(trackItem.url, false, true, pendingIntent);
	    					} else {
			    				// Schedule the download so that it will start playing when finished
					            Intent cacheIntent = new Intent("com.torlelor.whaleorcasounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.FROM_URI", trackItem.url);
					            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.AUTOPLAY", true);
	    						cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.AUTOPLAY_INTENT", pendingIntent);
					            startService(cacheIntent);
	    					}
					        getAnalyticsEvent();
					        getActivityTitleForAnalytics();
	    				} else {
	        				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	        			}
		        	}
	        	}
	        	break;
            // A plain download with no autoplay, again skipped for live streams and tracks that
            // cannot be downloaded.
            case 12:
	        	if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
		        	if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
		        		if (audioCacheService != null) {
				            audioCacheService.downloadFile(trackItem.url);
		        		} else {
				            Intent cacheIntent = new Intent("com.torlelor.whaleorcasounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.FROM_URI", trackItem.url);
				            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.AUTOPLAY", false);
				            startService(cacheIntent);
		        		}
		        	}
        		}
        		break;
            // Cancels a download only when the cache service is bound and the track's cache state
            // is QUEUED or DOWNLOADING; the CANCEL intent names the URL, the current time and the
            // open cache file.
            case 13:
	        	if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
		        	if (trackItem != null) {
		        		AudioCacheService cacheService = audioCacheService;
		        		String url = trackItem.url;
		        		if (cacheService.cacheMap != null && url != null && url.length() > 0) {
		        			CacheItem.CacheState state = cacheService.cacheMap.getState(url);
		        			// Only queued or running downloads can be cancelled
		        			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
		        				Intent cancelIntent = new Intent("com.torlelor.whaleorcasounds.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
		        				cancelIntent.putExtra("com.torlelor.whaleorcasounds.extra.FROM_URI", url);
		        				cancelIntent.putExtra("com.torlelor.whaleorcasounds.extra.TIMESTAMP", System.currentTimeMillis());
		        				cancelIntent.putExtra("com.torlelor.whaleorcasounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
		        				cacheService.startService(cancelIntent);
		        			}
		        		}
		        	}
		        } 
        		break;
            case 14:
            case 15:
            	playTrack(index);
		        getAnalyticsEvent();
		        getActivityTitleForAnalytics();
            	break;
            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing.
            case 16:
        		if (audioService != null && playlist != null) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.startIndex = 0;
            			audioService.setPlayOnLoad(false);
    					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            		}
        		}
        		break;
            case 17:
        		if (audioService != null && playlist != null) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.startIndex = 0;
            			audioService.setPlayOnLoad(false);
    					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            		}
        		}
	        	break;
            // Restarts the chosen track: the playing track is sought to 0 and its saved cache
            // progress is reset; for any other track only the saved progress is reset. The list is
            // refreshed when either applied.
            case 18:
        		if (audioService != null && playlist != null) {
            		boolean handled = false;
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.startIndex = 0;
            			audioService.setPlayOnLoad(false);
            			audioService.seekTo(0);
        				if (audioCacheService != null) {
        					audioCacheService.setProgress(playlist.getUrl(index), 0);
        				}
            			handled = true;
            		} else if (audioCacheService != null) {
    					audioCacheService.setProgress(playlist.getUrl(index), 0);
            			handled = true;
            		}
            		if (handled) {
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		}
        		}
        		break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
	        	if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
				            audioCacheService.deleteFile(trackItem.url);
						} else {
			    			Intent cacheIntent = new Intent("com.torlelor.whaleorcasounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.FROM_URI", trackItem.url);
			    			startService(cacheIntent);
						}
					}
	        	}
            	break;
			default:
				return super.onContextItemSelected(item);
			}
	        // Every handled group returns true, even when its checks led to no action.
	        return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
	
	// Requests the storage permission when needed, then sets the ringtone
	private void startSetRingtone(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        String title = getString(R.string.file_save_permission_request);
		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio219583.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showPermissionDialog(title, listener, cancelListener);
		    } else {
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		    }
		} else {
		    switch (type) {
			// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
			case 1:
		    	setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
		    	setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
		    	setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		    }
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by whichButton; the cancel listener
	 * covers back-press and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // The request code is the pending type; an empty grantResults array means the request was
	    // cancelled.
	    switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
		// Every path clears the pending request, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	// Asks the user to allow modifying system settings
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.torlelor.whaleorcasounds"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(title, listener, cancelListener);
	}
	
	private boolean canWriteSettings() {
		boolean available = true;
		// Below Android M no runtime grant is needed, so the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			available = Settings.System.canWrite(this);
		}
		return available;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen, a grant resumes startSetRingtone, which next
		// checks the storage permission; a refusal drops the request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
	               	startSetRingtone(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the finished request first so onSaveInstanceState will not save it. The dialog work
	 * is posted to the UI thread: the progress dialog is removed, the fields are filled, the
	 * scroll is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;
    	if (uiHandler != null) {
    		final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(2);
	    			isNewError(item.url);
				}
    		};
    		uiHandler.post(runnable);
    	}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		// StreamInfo.empty() is compared by reference, so only a real lookup result adds the
		// stream lines.
		if (info != null && info != StreamInfo.empty()) {
			// Show the stream info
			String lineSeparator = System.getProperty("line.separator");
			if (info.getName().length() > 0) {
				// Example: title "Station" and stream name "Live" give "Station", two line
				// separators, then "Live".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline status, current listeners with capacity, peak
			// listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.capacity))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always left empty, so those sections are hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// True when the URL differs from the last reported error page
	private boolean isNewError(String errorUrl) {
		// A null URL is never new; otherwise it is new unless it equals lastErrorHtml. For
		// example, lastErrorHtml null and URL "x" gives true.
		if (errorUrl != null && !errorUrl.equals(lastErrorHtml)) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch (id) {
	    case 2:
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it each
			// time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				         @Override
				         public void onClick(DialogInterface dialog, int which) {
				         	showingTrackInfo = false;
				         }
					})
		    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	         		@Override
	         		public void onCancel(DialogInterface dialog) {
	                    showingTrackInfo = false;
	         		}
		         })
		    	.create();
	    	break;
	    case 3:
		    ProgressDialog progressDialog = new ProgressDialog(this);
	    	dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        // Cancelling the progress dialog also cancels the lookup and removes the dialog, so
	        // the next request builds a fresh one.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	         	@Override
	         	public void onCancel(DialogInterface dialog) {
	         		if (infoTask != null) {
	         			infoTask.cancel(true);
	         			infoTask = null;
	         			trackInfoItem = null;
	         			removeDialog(3);
	         		}
	         	}
	        });
		    break;
	    default:
		    dialog = super.onCreateDialog(id);
		    break;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream, description) shows its heading, divider
			// and text only when its field is non-empty, and all three are hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
	    		TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (v != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				v.setText(trackInfoTitle);
	    			} else {
	    				// An empty title shows a placeholder text instead.
	    				v.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistDivider = trackInfoView.findViewById(R.id.artist_line);
	    		v = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    			if (artistHeader != null) {
	    				artistHeader.setVisibility(View.VISIBLE);
	    			}
	    			if (artistDivider != null) {
	    				artistDivider.setVisibility(View.VISIBLE);
	    			}
	    			if (v != null) {
	    				v.setText(trackInfoArtist);
	            		v.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (artistHeader != null) {
	    				artistHeader.setVisibility(View.GONE);
	    			}
	    			if (artistDivider != null) {
	    				artistDivider.setVisibility(View.GONE);
	    			}
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    		}
	     		View albumHeader = trackInfoView.findViewById(R.id.album_heading);
	    		View albumDivider = trackInfoView.findViewById(R.id.album_line);
	    		v = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    			if (albumHeader != null) {
	    				albumHeader.setVisibility(View.VISIBLE);
	    			}
	    			if (albumDivider != null) {
	    				albumDivider.setVisibility(View.VISIBLE);
	    			}
	    			if (v != null) {
	    				v.setText(trackInfoAlbum);
	            		v.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (albumHeader != null) {
	    				albumHeader.setVisibility(View.GONE);
	    			}
	    			if (albumDivider != null) {
	    				albumDivider.setVisibility(View.GONE);
	    			}
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    		}
	    		View yearHeader = trackInfoView.findViewById(R.id.year_heading);
	    		View yearDivider = trackInfoView.findViewById(R.id.year_line);
	    		v = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    			if (yearHeader != null) {
	    				yearHeader.setVisibility(View.VISIBLE);
	    			}
	    			if (yearDivider != null) {
	    				yearDivider.setVisibility(View.VISIBLE);
	    			}
	    			if (v != null) {
	    				v.setText(trackInfoYear);
	            		v.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (yearHeader != null) {
	    				yearHeader.setVisibility(View.GONE);
	    			}
	    			if (yearDivider != null) {
	    				yearDivider.setVisibility(View.GONE);
	    			}
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    		}
	    		View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
	    		v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    			if (shoutcastHeader != null) {
	    				shoutcastHeader.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastDivider != null) {
	    				shoutcastDivider.setVisibility(View.VISIBLE);
	    			}
	    			if (v != null) {
	    				v.setText(trackInfoShoutcast);
	            		v.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (shoutcastHeader != null) {
	    				shoutcastHeader.setVisibility(View.GONE);
	    			}
	    			if (shoutcastDivider != null) {
	    				shoutcastDivider.setVisibility(View.GONE);
	    			}
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    		}
	    		View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
	    		v = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    			if (descriptionHeader != null) {
	    				descriptionHeader.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionDivider != null) {
	    				descriptionDivider.setVisibility(View.VISIBLE);
	    			}
	    			if (v != null) {
	    				v.setText(trackInfoDescription);
	            		v.setVisibility(View.VISIBLE);
	        			final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			if (scroller != null) {
	        				// Restore the previous scroll location
	        				scroller.post(new Runnable() {
	        					@Override
	        					public void run() {
	        						scroller.scrollTo(0, trackInfoScrollY);
	        					}
	        				});
	        			}
	    			}
	    		} else {
	    			if (descriptionHeader != null) {
	    				descriptionHeader.setVisibility(View.GONE);
	    			}
	    			if (descriptionDivider != null) {
	    				descriptionDivider.setVisibility(View.GONE);
	    			}
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    		}
			}
		} else if (id == 3) {
    		// Starts the info lookup. Live streams use a StreamInfoTask when the URL counts as
    		// new, or are shown at once with empty info. Assets are read from an opened file
    		// descriptor and other URLs through a UrlInfoTask.
    		AudioItem item = trackInfoItem;
    		if (item != null) {
    			if (item.source.isLive()) {
    		   		if (isNewError(item.url)) {
    		   			trackInfoItem = item;
    		   			StreamInfoCallback callback = new StreamInfoCallback(this, item);
    		   			StreamInfoTask streamTask = new StreamInfoTask(callback);
    		   			infoTask = streamTask;
    		   			streamTask.execute(item.url);
    					// Returns once the task is running; the callback later calls
    					// showTrackInfo.
    					return;
    		   		}
    				showTrackInfo(item, StreamInfo.empty());
    			} else {
    				// Read the asset's ID3 tag or the URL info asynchronously
		   			trackInfoItem = item;
		   			UrlInfoCallback callback = new UrlInfoCallback(this, item);
		   			if (item.isAsset()) {
		   				AssetInfoTask assetTask = new AssetInfoTask(callback);
		   				infoTask = assetTask;
		   				try {
		   					String filename = item.url;
		   					// Assets live under the playlist's folder when it has one; for
		   					// example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
		   					String folder = playlist != null ? playlist.folder : null;
		   					if (folder != null && !"".equals(folder)) {
		   						filename = folder + "/" + filename;
		   					}
							assetTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
		    				infoTask = null;
		    				trackInfoItem = null;
		    		    	if (uiHandler != null) {
		    		    		uiHandler.post(new InfoErrorRunnable(this, item));
		    		    	}
						}
		   			} else {
		   				UrlInfoTask urlTask = new UrlInfoTask(callback);
		   				infoTask = urlTask;
		   				urlTask.execute(item.url);
		   			}
    			}
    		} else {
    	    	// With no requested item, a runnable posted to the UI thread reports it.
    	    	if (uiHandler != null) {
    	    		uiHandler.post(new NoItemRunnable(this));
    	    	}
    		}
		}
	}
	
	private boolean hasPhoneService() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    // A missing TelephonyManager also counts as having phone service.
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a valid index and a track that is not a live stream; a
	 * ringtone additionally needs phone service. SetRingtoneService then gets the item, the
	 * playlist folder and the type, and every failure shows a toast instead.
	 */
	private void setRingtone(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlelor.whaleorcasounds.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.torlelor.whaleorcasounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torlelor.whaleorcasounds.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws for any type other than ringtone, notification or alarm; setRingtone's callers here
	 * pass only those three.
	 */
	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, then adds the URL. For example,
	 * title "T", album "A", year "Y" and URL "u" give "T (A, Y) u". With no title only the URL is
	 * used, and the result is always wrapped in the listening_to text.
	 */
	private String describeTrack(AudioItem item) {
	    String trackInfo = "";
	    if (item != null) {
	    	// Add the track's title
	    	String desc = item.title;
			if (desc != null && desc.length() > 0) {
				// Add optional album detail if available
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
				trackInfo += desc;
				if (item.hasUrl()) {
					// Append the URL if present
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.url;
				}
			} else {
				// If the title is missing, then use the URL
				desc = item.url;
				if (desc != null && desc.length() > 0) {
					trackInfo += item.url;
				}
			}
	    }
		return getString(R.string.listening_to, trackInfo);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this activity's playlist to the service and starts its current index,
				// or index 0 when there is no playlist.
				if (audioService != null) {
					// Ensure the audio service is playing this playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				    // Play the current index
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlelor.whaleorcasounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlelor.whaleorcasounds.extra.PLAYER_TYPE", 0);
					startService(intent);
			        getAnalyticsEvent();
			        getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list is redrawn.
				if (matchesServicePlaylist()) {
					startService(new Intent(audioService.prevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
	    		    playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	   				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (matchesServicePlaylist()) {
					startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
			        playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	   				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
				// SEQUENTIAL counts as on.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Puts a ProgressBar in the refresh item's place, or remembers the request until
	 * onCreateOptionsMenu has created the item.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
		    startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Finds the seek bar again on each call. The controls are live only when the service holds
	 * this playlist: then the bar gets the track's duration and position, and the title is
	 * replaced only when missing or showing the placeholder, so error and now-playing texts stay.
	 * Otherwise everything resets to the "no track" state.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && matchesServicePlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// Only set the title when missing or at the no track indicator
					setTrackTitle(audioService.getTitle());
				}
				{
					int position = audioService.getPosition();
					// A position or duration of -1 from the service shows as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				{
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
				}
				if (audioService.isPlaying()) { seekBar.postDelayed(seekPoller, 1000L); }
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
					// Only drags by the user seek the service, and only when its playlist is this
					// one; progress set by code does not seek.
					if (fromuser && audioService != null) {
						if (matchesServicePlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

			});
			setPlayPauseVisible(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMilliseconds) {
       	// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to
       	// expandPlaylist.
       	Intent intent = new Intent("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.LOAD", null, this, Audio219583_PlaylistManager.class);
    	intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.FILENAME", "Audio219583_playlist.json");
    	intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.action.SAVE", null, this, Audio219583_PlaylistManager.class);
    	intent.putExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.FILENAME", "Audio219583_playlist.json");
       	// Hand the playlist instance to the manager
        Audio219583_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	private void setPlayPauseVisible(boolean playing) {
		// The pause button shows only when playing and the service's playlist is this one, and
		// exactly one of the two buttons is visible.
		boolean showPause = playing && matchesServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;
    	switch (mode) {
    	    case SEQUENTIAL:
    			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	    	break;
    	    case SHUFFLE:
	    		// SHUFFLE only changes the tint to themeColor to show it is on; other modes
	    		// restore the icon with the accent tint.
	    		imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	    	break;
    	    default:
    			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	    	break;
    	}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		switch (mode) {
		case OFF:
	    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
	    	// ONE_TRACK switches to the repeat-one icon.
	    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
	    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		imageView.setColorFilter(ThemeUtils.getColorAttr(Audio219583.this, R.attr.colorPrimary));
			// This second color filter replaces the first, so ALL_TRACKS ends up tinted
			// themeColor.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
	    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is made once with empty text and then reused with each new message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String info) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(info);
		}
	}
	
	private void setCurrentTime(String info) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(info);
		}
	}
	
	private void setTrackTitle(String info) {
		// statusText is updated even when the title view cannot be found, so saved state and later
		// checks still see the latest text.
		statusText = info;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(info);
		}
	}
	
	// Reset the blink state when not playing
	private void resetBlink() {
		// Does nothing until the elapsed-time view has been found; once found, it stops the
		// blinking and leaves the time visible.
		if (blinker != null && currentTimeView != null) {
			blinker.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blink the current time to indicate a paused state
	private void startBlink() {
		if (blinker != null) {
			// The running flag keeps a second call from posting a second tick chain; the first
			// tick comes after intervalMillis.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	// Reset the seek bar and time
	private void resetSeekBar() {
		// Used when playback stops, and finds the seek bar again if onStop dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCachedFile(String filePath) {
		boolean exists = false;
		if (audioCacheService != null) {
			if (filePath != null && filePath.length() > 0) {
			    // The cache service turns the stored path into a real file path, and this checks
			    // that the file is on disk.
			    File file = new File(audioCacheService.getFilePath(filePath));
			    exists = file.exists();
			}
		}
		return exists;
	}

	// Hands the given playlist to the audio service, keeping its current track
	private void applyPlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				Playlist current = playlist;
				boolean equalPlaylists = true;
				// The same instance, or a list equal field by field, needs no index search.
				if (current != servicePlaylist) {
					if (current != null) {
						equalPlaylists = ValueComparator.equal(servicePlaylist.sourceType, current.sourceType) &&
								ValueComparator.equal(servicePlaylist.playlistId, current.playlistId) &&
								ValueComparator.equal(servicePlaylist.ownerClass, current.ownerClass) &&
								ValueComparator.equal(servicePlaylist.folder, current.folder) &&
								ValueComparator.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
								ValueComparator.equal(servicePlaylist.lastTrackId, current.lastTrackId) &&
								ValueComparator.equal(servicePlaylist.repeatMode, current.repeatMode) &&
								ValueComparator.equal(servicePlaylist.sessionId, current.sessionId) &&
								ValueComparator.equal(servicePlaylist.items, current.items) &&
								ValueComparator.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
					} else {
						equalPlaylists = false;
					}
				}
				if (!equalPlaylists) {
					if (!servicePlaylist.matches(p)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Search for the position of the track the service is playing
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							// First, look for an exact match
							if (p.items != null) {
								int length = p.items.size();
								for (int i = 0; i < length; i++) {
									if (item.equals(p.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// Next, look for the same URL
							if (index == -1) {
								String url = item.url;
								if (p.items != null && url != null) {
									int length = p.items.size();
									for (int i = 0; i < length; i++) {
										if (url.equalsIgnoreCase(p.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// Save a valid index (new lists may be smaller after updating)
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// The player state is copied into p only when the service already had a playlist.
				p.playerState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither
	 * outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torlelor.whaleorcasounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torlelor.whaleorcasounds.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	/**
	 * LOADED and EXPANDED replace the playlist with the manager's copy, keep the current modes and
	 * pass it on to the service. NOT_LOADED starts an expansion, and ERROR stops the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean matchesServicePlaylist;
			if ("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before the playlist field is replaced, since afterwards the
				// check would compare against the new list; a service with no playlist also counts
				// as matching.
				matchesServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
			   	repeatMode = getRepeatMode();
			   	shuffleMode = getShuffleMode();
			   	// Assign the new playlist to this activity
				Playlist p = Audio219583_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					setupAdapter();
					updateIndicators();
		            // The freshly loaded list is saved again through the manager.
		            savePlaylist();
					if (matchesServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					// A paused service blinks the elapsed time so the paused state shows.
					if (audioService != null && matchesServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) { 
						startBlink();
					}
				}
	        } else if ("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            expandPlaylist();
	        } else if ("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        // Same as the load case but without a save request here, because expandPlaylist
		        // already asked the manager to save after expanding; the spinner stops whatever
		        // the result.
		        matchesServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
			   	repeatMode = getRepeatMode();
			   	shuffleMode = getShuffleMode();
			   	// Replace the loaded playlist with the expanded version
				Playlist p = Audio219583_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					setupAdapter();
					updateIndicators();
					if (matchesServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
		        stopRefreshProgress();
			} else if ("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
		   	} else if ("com.torlelor.whaleorcasounds.Audio219583.PlaylistManager.broadcast.ERROR".equals(action)) {
		   		String status = intent.getStringExtra("com.torlelor.whaleorcasounds.PlaylistManager.extra.STATUS");
		   		if (status != null) {
		   			// valueOf throws if the STATUS extra names no PlaylistStatus constant.
		   			PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
		   			switch (errorStatus) {
		   			case ERROR_SAVING:
		   				break;
		   			case ERROR_LOADING:
		   				break;
		   			case ERROR_EXPANDING:
				        stopRefreshProgress();
		   				break;
		   			default:
		   				break;
		   			}
		   		}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the controls from service broadcasts, but only while the service's playlist matches
	 * this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only process the event if this activity's playlist is the one being played
			String action = intent.getAction();
			if (!matchesServicePlaylist()) return;

			if ("com.torlelor.whaleorcasounds.broadcast.STATE_CHANGED".equals(action)) {
				// Set the visibility of the Play/Pause controls based on the current player state
				String value = intent.getStringExtra("com.torlelor.whaleorcasounds.extra.STATE");
				intent.getIntExtra("com.torlelor.whaleorcasounds.extra.PLAYER_TYPE", 0);
		    	// A missing or unknown STATE extra makes valueOf throw. Preparing resets the bar
		    	// and shows pause, Stopped clears position and title, Playing refreshes all
		    	// controls, and Paused shows play and starts blinking.
		    	switch (AudioService.PlaybackState.valueOf(value)) {
		    	case Preparing:
					if (audioService != null) { setTrackTitle(audioService.getTitle()); }
					setPlayPauseVisible(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
		    	case Stopped:
		    		resetSeekBar();
					setPlayPauseVisible(false);
					resetBlink();
					// A stopped service blanks the title unless it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
		    	case Playing:
		        	updatePlaybackControls();
					setPlayPauseVisible(true);
					resetBlink();
		    		break;
		    	case Paused:
		    		setPlayPauseVisible(false);
		    		startBlink();
					break;
		    	default:
		    		break;
		    	}
	        	// The list is redrawn after every state change so the rows can reflect the new
	        	// state.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			} else if ("com.torlelor.whaleorcasounds.broadcast.POSITION_CHANGED".equals(action)) {
		    	// Update the track's position
		    	if (seekBar != null) {
		    		int position = intent.getIntExtra("com.torlelor.whaleorcasounds.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setCurrentTime(TimeFormat.format(position));
		    	}
			} else if ("com.torlelor.whaleorcasounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	// Update the "now playing" text
				String nowPlayingText = intent.getStringExtra("com.torlelor.whaleorcasounds.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while the service is stopped, new text is
				// blanked unless the placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.torlelor.whaleorcasounds.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used
			} else if ("com.torlelor.whaleorcasounds.broadcast.ERROR".equals(action)) {
				String info = intent.getStringExtra("com.torlelor.whaleorcasounds.extra.ERROR_MESSAGE");
				if (info != null) {
					setTrackTitle(info);
				}
			}
		}
		
	}

	/**
	 * Brings every cached track's stored state in line with the files on disk and with what the
	 * service is playing, in the background. The activity field must be set before execute, as
	 * cacheServiceConnection does. onPostExecute redraws the list only if something changed and
	 * the task was not cancelled.
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {

		Audio219583 activity;

		@Override
	    protected void onPostExecute(Boolean updated) {
	    	if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
    	    }
	    }

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;
			// One playlist throughout, though the screen may replace it meanwhile
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only storage still lets the files be checked, so it counts as mounted.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(state) ||
								  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean match = playlist.matches(activity.audioService.getPlaylist());
					// The service's current item counts only when it plays this playlist;
					// otherwise an empty item matches no track.
					AudioItem current = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					updated = false;
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem track = playlist.getItem(index);
				        if (track != null) {
							String url = track.url;
					        // Determine if the track matches the currently playing item
				    		boolean isSameTrack = current != null && track.url != null && current.url != null &&
				    							  AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url));
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cached = activity.audioCacheService.getItem(url);
								// A kept entry whose file is gone loses its keep flag. A
								// DOWNLOADED entry that is not kept is marked kept if its file
								// exists, and set to NONE if it does not.
								if (cached.keep) {
									if (!(mounted && activity.isCachedFile(cached.filePath))) {
										// The cached file is missing, so clear the keep flag
										activity.audioCacheService.setKeep(url, false);
							    		updated = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (mounted && activity.isCachedFile(cached.filePath)) {
										activity.audioCacheService.setKeep(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
						    		updated = true;
								}
								CacheItem.CacheState downloadingState = cached.state;
					   			// QUEUED entries start downloading when downloads are allowed. A
					   			// PLAYING or STREAMING mark on any track other than the service's
					   			// current one becomes STOPPED.
					   			if (downloadAllowed && downloadingState == CacheItem.CacheState.QUEUED) {
					        		if (track.isDownloadable() && !track.source.isLive()) {
					        			activity.audioCacheService.downloadFile(track.url);
					        		}
					   			} else if ((downloadingState == CacheItem.CacheState.PLAYING || downloadingState == CacheItem.CacheState.STREAMING)
					   					&& (!match || !isSameTrack)) {
					    			// Either another list or another item is playing
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
						    		updated = true;
					   	    	}
							}
				    		// The current track is marked STREAMING or PLAYING while the service
				    		// plays, or PAUSED while paused; in any other state it is skipped
				    		// without counting as an update.
				    		if (match && isSameTrack) {
				    			if (activity.audioService.isPlaying()) {
		        					if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
		        					} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
		        					}
				    			} else {
				    				if (!activity.audioService.isPaused()) {
				    					continue;
				    				}
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
			        			}
					    		updated = true;
				    		}
				        }
					}
				} else {
					// Without the audio service only the keep and file checks run, with no
					// playback states.
					int count = playlist.size();
					updated = false;
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem track = playlist.getItem(index);
				        if (track != null) {
							String url = track.url;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cached = activity.audioCacheService.getItem(url);
								if (cached.keep) {
									if (mounted && activity.isCachedFile(cached.filePath)) {
										continue;
									}
									// The cached file is missing, so clear the keep flag
									activity.audioCacheService.setKeep(url, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mounted && activity.isCachedFile(cached.filePath)) {
										activity.audioCacheService.setKeep(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
					    		updated = true;
							}
				        }
					}
				}
			}
			return updated;
	    }

		@Override
		protected void onCancelled() {
		}

	}
	
	// Connection between this activity and the Audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, which is read here before any playback
			// call can use it.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;

			// Ensure the playback controls are active
			updatePlaybackControls();
			if (audioService != null && matchesServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a matching non-empty list becomes the shared instance, so both
				// see the same current index. A service with an empty list gets this activity's
				// list, and a different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's playlist since it's active
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, so use the activity's instance
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// A waiting auto-play request wins over starting from the beginning, and both are
				// cleared once used.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
			// Set the shuffle and repeat icons
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	// Connection between this activity and the Audio Cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the service at the shared "audio_cache.dat" index: if another file is open it
			// is saved first, and if no file is named it is opened with the second argument true.
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;

			// Switch the cache service to the shared cache index
			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.openCache("audio_cache.dat", true);
						} else {
							cacheService.saveFile(cacheService.currentFile);
							cacheService.openCache("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.openCache("audio_cache.dat", false);
				}
			}

			// Merge this activity's own cache file into the shared one
	    	if ("Audio219583_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio219583_cache.dat")
	    			&& !"Audio219583_cache.dat".equals(cacheService.currentFile)) {
	    		Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
	            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.FILENAME", "Audio219583_cache.dat");
	            cacheIntent.putExtra("com.torlelor.whaleorcasounds.extra.MERGE_AND_DELETE", true);
	            cacheService.startService(cacheIntent);
	    	}

			// Bring the cached tracks' states in line with the files
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio219583.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears the binding flag when the cache service disconnects.
			audioCacheApi = null;
		}
		
	};

}
