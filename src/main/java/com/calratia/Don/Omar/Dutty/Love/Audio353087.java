/*
 * Runs a music player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, next and previous intents while
 * reading its state directly. A bound AudioCacheService keeps per-track download and playback
 * status, which the inner CacheSyncTask checks against files on disk after the cache service binds
 * and after each state-change broadcast for this playlist. Local broadcasts from the audio, cache,
 * ringtone and playlist manager services reach four receivers that onStart registers and onStop
 * removes. The playlist manager answers load and expand requests through its static current
 * playlist. Context menu actions open a track info dialog filled by background metadata tasks, set
 * sounds after the write-settings and then storage permissions, share a track, and manage cache
 * downloads. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local playlist and the service's playlist.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the player buttons and its own track-click and
 * track-context listener; refreshAdapter passes `this` to the PlaylistAdapter for these roles, so
 * row taps end in onTrackClick and row long-presses in onCreateTrackContextMenu.
 */
public class Audio353087
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    private static boolean resultsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Bound in onStart and in playTrack; its callback stores the AudioService, reconciles the two
     * playlists and may start auto-play, so the playback state is only trusted after it has fired.
     */
    private ServiceConnection playbackConnection;
    /**
     * Connection to the cache service; until it fires, audioCacheService is null and runCacheTask
     * and the cache menu actions fall back to starting the service by intent or do nothing.
     */
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaybackHelper cacheLoader;
    /**
     * At most one reconciliation pass runs at a time: runCacheTask cancels the running one before
     * starting another, and onStop cancels it and clears the field.
     */
    private Audio353087.CacheSyncTask cacheTask;
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the connection
     * drops, and it stops onStart from binding a second time.
     */
    private boolean cacheBound;
    /**
     * Mirrors the last text given to setTrackTitle; it is saved in the instance state, restored in
     * onCreate, and compared with the no_track string when the player stops so the title can be
     * blanked.
     */
    private String statusText;


    /**
     * Holds the playlist rows; playTrack, the receivers and CacheSyncTask read its adapter, so it
     * must be set before any of them run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when the menu keeps the refresh item; startRefreshing and stopRefreshing expand or
     * collapse its action view, and null means the request is deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a permission,
     * or -1 when none waits; set together with pendingRequestId, which holds the track index.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;
    private PlayerType playerType;
    private Toast toast;
    private int swatchColor;
    private int highlightColor;
    private int normalColor;
    /**
     * Set only by the playback connection callbacks and by onStop; when playTrack sees it false it
     * binds again.
     */
    private boolean serviceBound;
    /**
     * Set true whenever bindService is issued for playback and cleared only in onStop, so onStart
     * skips binding while a connection is pending or live, and onStop unbinds even if the callback
     * never came.
     */
    private boolean serviceBinding;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Flipped on each BlinkTimer tick; it says whether the next tick shows or hides the
     * current-time view, which makes the time blink while playback is paused.
     */
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * True when the track list must be built by Audio353087_PlaylistManager rather than from
     * resources; it is restored from the bundle so a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;
    /**
     * -1 marks the label resource as not yet resolved; onCreate fills it once and the share
     * actions use it as fallback text.
     */
    int appLabelRes;
    private boolean startFromFirst;
    private BlinkTimer blinker;
    private boolean configChanging;
    /**
     * True when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item, and it is saved so the spinner survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private int rotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * refreshAdapter and onServiceConnected first sees both playlist and service consumes it and
     * resets it to -1, so it starts at most once.
     */
    private int autoPlayTrack;

    // track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; onSaveInstanceState stores it, onCreate restores it
     * and onPrepareDialog scrolls back to it, while showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; the context menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and it is saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Background task filling the track info; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live track's uri in onPrepareDialog(3): a matching uri skips the network
     * fetch and shows empty info. It is volatile, so a write on one thread is seen by reads on
     * others.
     */
    volatile String lastFailedUrl;

    /**
     * Delegates to the shared ParentChecker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of possible parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds both service connections, the blink timer and the Handler up front so they exist
     * before onCreate and onStart use them; every other field gets its starting value here.
     */
    public Audio353087() {
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Takes the service object out of the binder's serviceRef; every later use of
                // audioService assumes this cast succeeded.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // keep UI in sync
                refreshPlayerState();
                // A service found already paused gets the blinking time display at once instead of
                // waiting for the next Paused broadcast.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Both objects are needed to compare playlists; if the playlist is not built yet,
                // refreshAdapter or the playlist manager receiver does the syncing later.
                if (playlist != null && audioService != null) {
                    // make sure the audio service knows what the current playlist is
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the local one, with start
                    // position 0 and auto-start off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // service is already set with a valid playlist, so just switch to using that
                        if (playlist.isSameAs(servicePlaylist)) {
                            // When isSameAs matches, the activity adopts the service's Playlist
                            // object, so current-index and state changes made by either side are
                            // seen by both, and the adapter is repointed to that object.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // update the adapter reference to the service's playlist
                                ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play runs here too because the service may bind after refreshAdapter
                    // has already run without it; the index is cleared afterwards either way so it
                    // is never replayed.
                    if (autoPlayTrack >= 0) {
                        // As in refreshAdapter, only a stopped service, or one paused on another
                        // playlist, is started.
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startFromFirst = false;
                    } else if (startFromFirst) {
                        playTrack(0);
                        startFromFirst = false;
                    }
                }

                // The button icons follow the stored preferences, not the service, so they match
                // what the menu shows.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; serviceBinding stays true, so onStart will not bind
                // again until onStop has unbound.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Same binder pattern as the playback connection; from here on the cache menu
                // actions call the service directly.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                // The service gets its file names before the first pass; runCacheTask must come
                // after audioCacheService is set because it does nothing while that field is null.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio353087_cache.dat");
                runCacheTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // A lost connection also drops cacheLoader; audioCacheService itself is cleared
                // only in onStop.
                cacheLoader = null;
            }
        };

        recyclerView = null;
        layoutManager = null;
        refreshMenuItem = null;
        audioService = null;
        audioCacheService = null;
        cacheBound = false;
        cacheLoader = null;
        seekBar = null;
        timeCurrentView = null;
        timeTotalView = null;
        trackTitleView = null;
        playButton = null;
        pauseButton = null;
        // Starts as STREAM; onStart overwrites it from PodcastPreferences each time the activity
        // becomes visible.
        playerType = PlayerType.STREAM;
        appLabelRes = -1;
        toast = null;
        // 0xFFFFFFFF - 0x20000000 = 0xDFFFFFFF, white with alpha 0xDF (223 of 255); both colors
        // hold this until applyToolbarColors replaces them in onCreate.
        highlightColor = (0xFFFFFFFF - 0x20000000);
        normalColor = (0xFFFFFFFF - 0x20000000);
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // Each tick toggles the current-time view; blinker.start is called when playback pauses
        // and blinker.stop when it prepares, plays or stops, where the view is forced visible
        // again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        configChanging = false;
        // The no-argument Handler binds to the looper of the thread constructing the activity, the
        // main thread. Runnables posted from showTrackInfo and onPrepareDialog therefore run on
        // the UI thread.
        handler = new Handler();
        startProgressWhenReady = false;
        needRefreshAction = false;
        rotation = -1;
        autoPlayTrack = -1;
        showingTrackInfo = false;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        gettingTrackItem = null;
        lastFailedUrl = null;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class to inflate; onCreate's findViewById calls depend
        // on audio_main containing the ids they look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first, so the layout from setContentView exists before the
        // views below are looked up.
        super.onCreate(savedInstanceState);

        // receives local broadcasts from the audio services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio353087_activity_title);

        // inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are a ViewStub inflated with the music_controls layout; if there is
        // no stub, the controls are skipped and every later lookup of their buttons returns null
        // and is skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the stub does not give the inflated root a new id.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                // inflation did not take place
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // set up click handlers for items in the music controls
        if (playButton == null) {
            // Lookups are lazy: a button already found is reused, and a missing one only skips its
            // listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the playlist view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager; refreshAdapter and savePlaylistState use it to restore
        // and record the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved value. Its result is later passed to
        // ResourceResolver.getLabel for the fallback share text.
        if (appLabelRes == -1) {
            // Resolved once, guarded by the -1 marker, since the constructor sets -1 on every new
            // instance.
            appLabelRes = ResourceResolver.getAppLabelRes(this);
        }

        // True when the bundle holds a track whose info was being fetched; together with
        // showingTrackInfo it picks the load age below.
        boolean getTrackInfo = false;
        // restore persistent data if we are not starting fresh
        if (savedInstanceState != null) {
            // Restores the keys written by onSaveInstanceState; the key strings must match
            // exactly, or the value falls back to false, 0 or null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last shown title back straight away instead of waiting for the service to
            // broadcast it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;
        // If the manager is already loading or expanding, possibly from an earlier instance, no
        // new request is sent; the result arrives through PlaylistManagerReceiver.
        boolean isLoading = Audio353087_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            // Expandable playlists go through Audio353087_PlaylistManager; the others are built
            // here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio353087_track_types, R.array.Audio353087_track_files);
            if (playlistExpandable) {
                // use the PlaylistManager to load the playlist
                needRefreshAction = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day, the same limit onRestart passes as
                // oneDay; while the track info dialog is shown or being fetched, 0 is passed
                // instead.
                if (!showingTrackInfo && !getTrackInfo) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // create the playlist internally
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio353087/playlist_823678_633959_353087";
                Playlist.Builder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio353087_track_files,
                        R.array.Audio353087_track_titles,
                        R.array.Audio353087_track_descriptions,
                        R.array.Audio353087_track_types);
                // Shuffle and repeat come from preferences, so a rebuilt playlist keeps the modes
                // the user chose.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                // Shows the built list and may start auto-play; with no service bound yet,
                // onServiceConnected does the auto-play later.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio353087_track_types, R.array.Audio353087_track_files);
                needRefreshAction = playlistExpandable;
            }
            // verify that it is being expanded and set refresh action if it is
            boolean expanding = Audio353087_PlaylistManager.isExpanding(this);
            // Only an expansion shows the spinner; a plain load finishes without one.
            if (expanding) {
                startRefreshing();
            }
        }

        // music playback controls should use music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once, when the activity is created.
            rotation = display.getRotation();
        }

        // use default colors to set toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Sets highlightColor and normalColor and tints the controls: play, pause, prev, next, title
     * and both times get the highlight, shuffle and repeat the normal color, which
     * updateShuffleIcon and updateRepeatIcon later swap between.
     */
    private void applyToolbarColors(int swatchRgb) {
        // set indicator colors
        if (swatchRgb == -1) {
            int toolbarThemeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarTheme(this, toolbarThemeId));
            }
        } else {
            highlightColor = swatchRgb;
        }
        // normalColor starts equal to highlightColor and only differs when a toolbar theme
        // supplies a secondary color.
        normalColor = highlightColor;

        int toolbarThemeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The secondary color is derived from the theme with the highlight as input, so it is
            // recomputed whenever the highlight changes.
            normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarTheme(this, toolbarThemeId), highlightColor);
        }

        // set indicator colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(highlightColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        // A swatch of -1 leaves the background alone, but titleRgb still goes to
        // applyToolbarColors.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;

            // apply swatch color to the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                // The background is set before the tints so the text and icon colors are applied
                // last.
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // apply toolbar colors after music controls so it will override
        applyToolbarColors(titleRgb);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353087_activity_title);
    }

    /**
     * Always returns "audio_event": "Audio".toLowerCase() gives "audio", joined with "_" and
     * "event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get latest player type
        playerType = PodcastPreferences.getPlayerType(this);

        // set up the audioservice connection
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the callback arrives does not bind
            // twice.
            serviceBinding = true;
            // The START action with player type 0 and BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent svc = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not currently bound; its callback starts the
        // first reconciliation pass.
        if (!cacheBound) {
            bindService(new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all four, so each start registers each receiver exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // set up the audioservice receiver
        if (audioServiceReceiver == null) {
            // The audio service receiver hears state, now-playing text, position, track-change and
            // error broadcasts, all with the default category.
            IntentFilter audioServiceFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // set up the SetRingtoneService receiver
        if (setRingtoneReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, audioServiceFilter);
            }
        }

        // set up the PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            // The playlist manager's broadcasts carry this activity's own prefix, so results for
            // other playlists do not arrive here.
            IntentFilter audioServiceFilter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioServiceFilter);
            }
        }

        // Syncs the seek bar and buttons with whatever the service already holds, if it is bound;
        // otherwise the connection callback does it.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity re-syncs an expandable playlist: EXPANDED triggers a fresh
        // expansion, SAVED a load limited to one day, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio353087_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load
                long oneDay = 24 * 60 * 60 * 1000L;
                loadPlaylist(oneDay);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the first visible row and the playback state on every pause, so refreshAdapter
        // can scroll back after recreation.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist on stop unless the manager is already saving or expanding it, which
        // avoids a save competing with one in progress.
        if (playlistExpandable && !Audio353087_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The pass reads activity fields from a worker thread, so it is cancelled before the
            // services are unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect from audio service, also where the connection has not arrived or was lost
        if (serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbinding also clears the service field, so later cache actions start AudioCacheService
        // by intent instead.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Receivers are removed on stop, so no broadcast updates views while the activity is not
        // visible; onStart adds them again.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes setTrackTitle look it up again and makes
        // refreshPlayerState rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner; if an expansion is still running, the manager status seen on the
        // next onCreate or onRestart brings it back.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled before the activity goes away so its result is not
        // delivered into a dead dialog.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity retains state across a configuration change; onPause sets it back
        // to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track is saved only when a fetch is pending; onCreate treats its presence as a sign
        // that a fetch was under way.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio353087_PlaylistManager to expand the resource track list into a full playlist and
     * save it, and shows the refresh spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent fetchPlaylistIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353087_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio353087/playlist_823678_633959_353087";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        // The empty playlist template goes to the manager through its static setter before the
        // intent starts, so it must be set first.
        Audio353087_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353087_track_files);
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353087_track_titles);
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353087_track_descriptions);
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353087_track_types);
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353087_playlist.json");
        // Saving after expansion lets later loadPlaylist calls find the file named in the FILENAME
        // extra.
        fetchPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(fetchPlaylistIntent);
        startRefreshing();
    }

    private void refreshAdapter() {
        // Binds the current playlist to the RecyclerView, scrolls to the saved row and may start
        // auto-play; it returns early if onCreate has not yet set the view.
        if (recyclerView == null) {
            return;
        }

        // *** create or refresh adapter ***
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, and later calls only swap the playlist so scroll
            // position and listeners are kept.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353087));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // *** scroll to saved index ***
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; when nothing has been saved, the list
            // starts at row 0.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // *** start playback at first song if specified ***
        if (playlist != null && audioService != null) {
            // An explicit auto-play index wins over startFromFirst.
            if (autoPlayTrack >= 0) {
                boolean needStart = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSamePlaylist = playlist.isSameAs(servicePlaylist);
                // Playback starts only if the service is stopped or paused on another playlist; a
                // service already playing or paused on this one is left alone. For example, a
                // service paused on this same playlist is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSamePlaylist)) {
                    needStart = true;
                }
                if (needStart) {
                    // start the playlist with the selected track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // start the playlist at the first track automatically
                if (!startFromFirst) {
                    return;
                }

                boolean needStart = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSamePlaylist)) {
                    needStart = true;
                }
                if (needStart) {
                    // start the playlist at position 0
                    playTrack(0);
                }
            }

            startFromFirst = false;
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices from the adapter mean no row was hit and are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // mark the selected track as current
        if (playlist != null) {
            // The current index is set before the row is read, so the service later sees the
            // selected track as current.
            playlist.setCurrentIndex(index);
        }

        // get the row for the track
        AudioItem trackItem = null;
        // The adapter cast assumes recyclerView has been set; the track item is taken from the
        // adapter, not straight from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {
            // restart with new track selected
            // set the audio service playlist in case it is in the process of being restored from the persistent store
            audioService.setPlaylist(playlist);
            // The playlist is pushed again in case the service is still restoring another one from
            // storage, and the start position is reset so the new track plays from 0.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // start playback of the specified track
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index goes as an extra on the service's own play action, so the service picks
            // the track even if it was idle.
            svc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing the title view makes the next refreshPlayerState rewrite the title for the
            // new track.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again and the connection
            // callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat modes live in this named preference file, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the repeat mode to the service, the local playlist, the icon and the stored
        // preference, then shows the optional message; an empty or null message shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // also save the value in the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update the UI
        updateRepeatIcon(mode);

        // save the setting on the local preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The stored value is the enum name, for example "ONE_TRACK", which getRepeatMode
                // turns back with valueOf.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle mode is set on the local playlist, which is reshuffled when the mode becomes
        // SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // reshuffle the local playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reshuffle the service playlist unless it already shares the local order
                if (playlist == null ||
                        !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save the setting on the local preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first; the stored string defaults to "OFF", so a fresh install starts
        // with repeat off.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf never returns null: a stored string that is not a constant name throws
            // IllegalArgumentException instead.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // This fallback is reached only when the preference object itself is null.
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
        // Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the
        // last fallback.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Only a fully visible row counts; when none is (NO_POSITION, -1), row 0 is stored
            // instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The playback state is stored by enum name alongside the current index;
                        // both are written only when a playlist exists.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // set share icon on main menu
        boolean shareEnabled = shareActionEnabled;
        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // preserve reference to refresh menu item so the action view can be accessed
        if (needRefreshAction) {
            // The item is kept so startRefreshing can expand it; a spinner requested before the
            // menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh action the item is removed and the reference cleared, so
            // startRefreshing only records the request.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the right type of shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int res = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    res = R.id.shuffle_mode_off;
                } else {
                    res = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleMenu.findItem(res);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // check the right type of repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int res = R.id.repeat_mode_off;
                // Each repeat mode checks its matching item; an unknown mode keeps the default
                // "off" item.
                switch (repeatMode) {
                case OFF:
                    res = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    res = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    res = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(res);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a no-current-track message.
                Toast posToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (posToast != null) {
                    posToast.show();
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise handled stays false and
                // the item goes on to the base class.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.share:
                String desc = "";

                // Share text prefers the service's track: "listening to" the title, unless it is
                // empty or the no_track text, then a space and the item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getTrackTitle();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead,
                    // provided a current index is set.
                    desc = describeNowPlaying(playlist.getCurrentItem());
                }

                if (desc.length() == 0) {
                    // Fallback share text names the application label resolved in onCreate.
                    desc = getString(R.string.listening_to, ResourceResolver.getLabel(this, appLabelRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist, so the list
                // can scroll back to it afterwards.
                savePlaylistState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop goes through an intent to the service, and the activity's view updates when
                // the Stopped broadcast arrives.
                if (audioService != null) {
                    // stop playback
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indices or a missing playlist leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        String title = null;
        // Only a track with an item gets its title as header and the track info option; otherwise
        // a generic header is used.
        if (audioItem != null) {
            title = audioItem.title;
            menu.setHeaderTitle(title);

            // add track info menu option
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // create menu items
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            // only show ringtone menu item if the device has phone capability
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            // show notification sound selection menu item
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // set up alarm menu
        if (alarmMenuEnabled) {
            // show alarm sound selection menu item
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share is added only when the share menu flag is set.
        boolean showShareMenu = shareMenuEnabled;
        if (showShareMenu) {
            // add share menu option
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, and -1 skips straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            // context menu item selected
            Intent intent = null;
            switch (item.getGroupId()) {
            // Track info: the track is stored, then dialog 3, the progress dialog, is shown; its
            // onPrepareDialog starts the fetch.
            case 6: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // show the progress dialog, which fetches the track info
                        gettingTrackItem = trackItem;
                        trackItem.source.isLive();
                        showDialog(3);
                    }
                }
            }
            break;

            // Group 18 rewinds a track: if it is the one playing in the service's playlist, the
            // service seeks to 0; either way the cache total for its uri is reset to 0 when the
            // cache service is bound.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isTrackPlaying = index == playlist.getCurrentIndex();
                        if (isPlayingCurrentPlaylist && isTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // seek to the beginning
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setTotal(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setTotal(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }

                        // update visual indicator of cached/queued/downloaded/playing state
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Group 11 queues a download that plays the track when done: the cache service gets a
            // pending play intent holding the track index, playlist id, manager prefix, title and
            // a pending load intent that can restore the playlist.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // add a play intent to the download queue
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // request code for the play intent
                            int intentRequestCode = RequestCodes.next();

                            // build the play intent
                            Playlist thePlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_MANAGER_PREFIX", Audio353087_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TITLE", title);
                            }

                            // add the load intent for the playlist
                            String saveAs = "Audio353087_playlist.json";
                            Intent loadIntent = Audio353087_PlaylistManager.createLoadIntent(this, saveAs);
                            int requestCode = RequestCodes.next();
                            PendingIntent restorePlaylistIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                            playIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_LOAD_INTENT", restorePlaylistIntent);

                            // create the pending play intent
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // DOWNLOAD intent starts it with the same uri and auto-play
                                // intent.
                                if (audioCacheService != null) {
                                    // use the cache service
                                    audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // start the cache service and add the item to download
                                    Intent cacheSvc = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                                    cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", true);
                                    cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheSvc);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                // Shown if getService returned no pending intent, so the download
                                // is not queued.
                                Toast errToast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                if (errToast != null) {
                                    errToast.show();
                                }
                            }
                        }
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Sound groups 1, 2 and 3 first need the write-settings permission; once it is held,
            // the storage permission request follows, and that request sets the sound when
            // granted.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, index);
                    } else {
                        requestStoragePermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, index);
                    } else {
                        requestStoragePermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, index);
                    } else {
                        requestStoragePermission(3, index);
                    }
                }
                break;

            // Share builds the same description as describeNowPlaying, with the application label
            // as fallback text, and only opens the share sheet when an item was found.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist == null) {
                        Toast errToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        if (errToast != null) {
                            errToast.show();
                        }
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // create the audio description and share it
                            String desc = describeNowPlaying(audioItem);

                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ResourceResolver.getLabel(this, appLabelRes));
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            intent = sendIntent;
                        } else {
                            Toast errToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            if (errToast != null) {
                                errToast.show();
                            }
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 12 downloads without auto-play, and only for cacheable tracks that are not
            // live streams.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // use the cache service
                                audioCacheService.downloadAudio(audioItem.uri);
                            } else {
                                // start the cache service and add the item to download
                                Intent cacheSvc = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                                cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false);
                                startService(cacheSvc);
                            }
                        }
                    }
                }
            }
            break;

            // Cancel needs a bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Group 17 stops the service only when this row is the current track of the playlist
            // it is playing.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        // only act if this track is currently playing
                        boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isTrackPlaying = index == playlist.getCurrentIndex();
                        if (isPlayingCurrentPlaylist && isTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // stopping service
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;

            // Group 16 pauses under the same rule as group 17.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        // only act if this track is currently playing
                        boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isTrackPlaying = index == playlist.getCurrentIndex();
                        if (isPlayingCurrentPlaylist && isTrackPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // pausing service
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or by starting the cache service with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // use the cache service to delete the file
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // start the cache service and ask it to delete the cached copy
                            Intent cacheSvc = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheSvc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                            startService(cacheSvc);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every group handled here returns true; unknown groups went to the base class.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keeps the request as pending, then either acts at once when storage permission is held or
     * asks for it with the menu group (1 to 3) as request code, so onRequestPermissionsResult can
     * match the reply.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestId = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the system says a rationale is due, the explanation dialog comes first, and only
        // its positive button sends the real request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // permission not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // allow the request for permission
                            ActivityCompat.requestPermissions(Audio353087.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // clear the pending request, no action to take
                            pendingRequestType = -1;
                            pendingRequestId = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // clear the pending request, no action to take
                        pendingRequestType = -1;
                        pendingRequestId = -1;
                    }
                };
                showPermissionDialog(prompt, listener, cancelListener);
            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission granted if we get here -- re-do the selection
            switch (type) {
                // Menu group 3 (alarm) becomes sound type 4; groups 1 and 2 keep their values.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }

            // clear the request info
            pendingRequestType = -1;
            pendingRequestId = -1;
        }
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the button id, and dismissing
        // the dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups; a grant replays the stored track with the
        // matching sound type (3 maps to 4), and any other code goes to the base class.
        switch (requestCode) {
            case 1:
                // check whether the ringtone request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // re-create the pending request for the ringtone
                    setAsSound(pendingRequestId, 1);
                }
                break;

            case 2:
                // check whether the notification sound request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // re-create the pending request for the notification sound
                    setAsSound(pendingRequestId, 2);
                }
                break;

            case 3:
                // check whether the alarm sound request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // re-create the pending request for the alarm sound
                    setAsSound(pendingRequestId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request info
        pendingRequestType = -1;
        // Cleared after every result, granted or not, so a pending track is never replayed twice.
        pendingRequestId = -1;
    }

    private void requestSettingsPermission(int type, int index) {
        // attempt to make the request
        pendingRequestType = type;
        // The pending request must survive the trip to system settings; onActivityResult reads it
        // back.
        pendingRequestId = index;

        // ask for permission to write settings
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Android 6-Marshmallow Permissions
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for this package only, so the user grants
                    // write-settings to this app.
                    intent.setData(Uri.parse("package:com.calratia.Don.Omar.Dutty.Love"));
                    startActivityForResult(intent, 50);       // must wait for result before continuing
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // clear the pending request, no action to take
                    pendingRequestType = -1;
                    pendingRequestId = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // clear the pending request, no action to take
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        };
        showPermissionDialog(prompt, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Below API 23 the permission is granted at install, so writing is assumed possible.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Receives fetched info for an item and, on the main thread through handler, closes the
     * progress dialog, fills the info fields and opens dialog 2; null or the empty result gives
     * just the title.
     */
    void showTrackInfo(final AudioItem item, final LoadResult data) {
        infoTask = null;
        // Cleared first, so a later recreation does not think this fetch is still pending.
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so a later showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    // The comparison is by identity with LoadResult.empty(); a result that has
                    // data but is not that exact object takes the detailed branch.
                    if (data == null || data == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the item title after two line
                            // separators, for example "Morning Show", a blank line, then "Track
                            // A".
                            trackInfoTitle = item.title + nl + nl + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines follow: online when streamStatus is non-zero, offline when 0,
                        // then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                (data.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always starts at the top, unlike a restored dialog, which keeps the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl. A null uri or a uri matching
     * the stored value skips the network fetch.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Builds dialog 2, the track info view with OK, and dialog 3, the indeterminate progress
     * dialog whose cancel stops the running fetch; the framework calls it once per id until
     * removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving the
            // dialog once it is closed.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // dialog is being closed
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // dialog is being closed
                    showingTrackInfo = false;
                }
            }).create();

            break;

        case 3:
            /* metadata fetching dialog */
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling only tidies up when a task exists: the task is cancelled, the pending
            // track is dropped and the dialog is removed.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // cancel the async task
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackItem = null;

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
        switch (id) {
        case 2:
            // track metadata
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only for non-empty text and
                // hidden with GONE otherwise; the album, year, shoutcast and description sections
                // below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view is laid out;
                            // scrolling earlier would be clamped to zero height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case 3:
            // fetch the track info for the selected item
            final AudioItem track = gettingTrackItem;
            if (track != null) {
                if (track.source.isLive()) {
                    // A uri that isNewUrl rejects (null, or equal to lastFailedUrl) shows empty
                    // info at once instead of fetching.
                    if (!isNewUrl(track.uri)) {
                        showTrackInfo(track, LoadResult.empty());
                    } else {
                        gettingTrackItem = track;
                        AltTrackResultAdapter callback = new AltTrackResultAdapter(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                } else {
                    gettingTrackItem = track;
                    AltTrackInfoHandler callback = new AltTrackInfoHandler(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = track.uri;
                            // Asset paths get the playlist folder as a prefix when it is set, for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folderPath = playlist.folder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                fileName = folderPath + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and an empty-info
                            // task is posted, so the progress dialog is still closed.
                            e.printStackTrace();

                            infoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                // report the failure
                                handler.post(new AltEmptyTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read by LocalInfoTask from
                        // their uri string.
                        LocalInfoTask task = new LocalInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // trying to fetch track info with no track item
                if (handler != null) {
                    handler.post(new AltTrackInfoErrorTask(this));
                }
            }
            break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // return from request to set system settings permission
            if (canWriteSettings()) {
                // permission was granted
                if (pendingRequestType != -1 && pendingRequestId != -1) {
                    // re-start pending request for storage permission
                    requestStoragePermission(pendingRequestType, pendingRequestId);
                }
            } else {
                // clear the pending request, no action to take
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneDevice() {
        // check the phone type; assume a phone if the service is missing
        TelephonyManager telService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as a phone when its phone type is not NONE, or when no telephony service
        // is returned.
        return telService == null || telService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for a valid, non-live track once external storage is mounted; type
     * is 1 ringtone, 2 notification or 4 alarm, and each failure shows a toast naming that type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // media is not mounted
            Toast errToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG);
            if (errToast != null) {
                errToast.show();
            }
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem == null) {
                    Toast errToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    if (errToast != null) {
                        errToast.show();
                    }
                } else {
                    if (audioItem.source.isLive()) {
                        // item is a live stream ... not allowed
                        Toast errToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG);
                        if (errToast != null) {
                            errToast.show();
                        }
                    } else {
                        boolean phoneDevice = isPhoneDevice();
                        // A ringtone (type 1) needs phone capability; notification and alarm
                        // sounds do not.
                        if (!phoneDevice && type == 1) {
                            Toast errToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            if (errToast != null) {
                                errToast.show();
                            }
                        } else {
                            // The service gets the item, the playlist folder and the type, and
                            // reports back through SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                }
            } else {
                Toast errToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                if (errToast != null) {
                    errToast.show();
                }
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its label; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String label = "";
        switch (type) {
        case 1:
            label = getString(R.string.ringtone);
            break;

        case 2:
            label = getString(R.string.notification_sound);
            break;

        case 4:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        }
        return label;
    }

    /**
     * Builds share text: the title with any of artist, album and year in brackets, then a space
     * and the uri. For example, title "Intro", artist "Band", album "Live" and no year give "Intro
     * (Band, Live)" plus the uri.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String theArtist = item.artist;
                String theAlbum = item.album;
                String theYear = item.year;
                boolean haveArtist = (theArtist != null && theArtist.length() > 0);
                boolean haveAlbum = (theAlbum != null && theAlbum.length() > 0);
                boolean haveYear = (theYear != null && theYear.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    desc = currentTitle + " (";
                    if (haveArtist) {
                        desc += theArtist;
                        if (haveAlbum) {
                            desc += ", " + theAlbum;
                            if (haveYear) {
                                desc += ", " + theYear;
                            }
                        } else if (haveYear) {
                            desc += ", " + theYear;
                        }
                    } else if (haveAlbum) {
                        desc += theAlbum;
                        if (haveYear) {
                            desc += ", " + theYear;
                        }
                    } else if (haveYear) {
                        desc += theYear;
                    }
                    desc += ")";
                } else {
                    desc = currentTitle;
                }

                if (item.hasUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title, the uri alone is used, without brackets.
                String artistTitle = item.uri;
                if (artistTitle != null && artistTitle.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Every result, even an empty one, is formatted through the listening_to string.
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are acknowledged without
     * changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Applies the manager's results: loaded or expanded playlists replace the local one and are
     * pushed to the service; a failed load falls back to an expansion; an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is swapped, because it compares the service's
                // playlist with the old local one; a service with no playlist also counts.
                boolean playingCurrentPlaylist = false;
                // use the loaded playlist
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    // target of playback is the newly loaded playlist
                    playingCurrentPlaylist = true;
                }

                // do some crude synchronization
                Playlist.RepeatMode repeat = getRepeatMode();
                // Modes come from preferences and overwrite those in the loaded playlist, so the
                // user's choice wins over the saved file.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio353087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service's playlist is reconciled before the adapter shows the new list,
                    // so the current track highlight is right.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // update the PlaylistManager with the audio item metadata
                    savePlaylist();

                    // The service is already set in syncServicePlaylist; this repeats it only when
                    // the service was playing the old copy of this list.
                    if (playingCurrentPlaylist) {
                        // set the loaded playlist on the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update the player controls
                    refreshPlayerState();

                    // update UI state
                    if (audioService != null) {
                        // A paused service on this list brings back the blinking time display.
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // could not load from saved state, so need to fully expand and save
                expandPlaylist();
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save-back, and the spinner is hidden
                // whether or not a playlist arrived.
                boolean playingCurrentPlaylist = false;
                // use the loaded playlist
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    // target of playback is the newly loaded playlist
                    playingCurrentPlaylist = true;
                }

                // do some crude synchronization
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio353087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        // set the loaded playlist on the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // hide the refresh action progress view
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change redraws all rows, so their cached, queued and downloaded indicators
     * stay current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Reconciles the rows' cache records with the files and the player, replacing a running pass. */
    private void runCacheTask() {
        // The earlier pass is cancelled before the new one replaces it in the field; without a
        // bound cache service no new pass starts.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        if (audioCacheService != null) {
            cacheTask = new Audio353087.CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Keeps the controls in step with the service; every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore updates unless the audio service is playing our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.STATE");

                // get audio service player type
                intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.PlaybackState constant name; a missing
                // or unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(msg)) {
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the new title, the pause button and a steady time, and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getTrackTitle();
                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayPauseVisibility(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // update the now playing visuals
                        refreshPlayerState();

                        updatePlayPauseVisibility(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets progress, shows play and stops the blink; the seek bar is
                    // looked up again because onStop nulled it.
                    case Stopped:
                        // update the now playing visuals
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless nothing or the no_track text is shown, so a
                        // stopped player does not keep showing an old track.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // no-op as we either have no text or the no track display
                        } else {
                            // blank what is being displayed
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and a new cache pass is run so cache
                // states match playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                runCacheTask();
            } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, default 0, moves the bar and the time text in the same
                // units that TimeFormat.format uses elsewhere.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update the track title
                String nowPlayingText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a non-empty text is blanked while the
                // service is stopped and a real title is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // blank the text while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when the broadcast carries a message.
                String errorText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    /**
     * Expands the refresh action view if the menu item exists and clears the pending flag;
     * otherwise it sets the flag so onCreateOptionsMenu shows the spinner later.
     */
    private void startRefreshing() {
        // show action progress view
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu does not show a stale
     * spinner.
     */
    private void stopRefreshing() {
        // hide the refresh action progress view
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the service and updates the seek bar, times, title and play or pause button; the bar
     * is disabled unless the service plays this playlist.
     */
    private void refreshPlayerState() {
        // The bar is looked up on every call, which also restores the field after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions from the service and
                    // from POSITION_CHANGED fit the same scale.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentTime = audioService.getPosition();
                    // A position of -1 means unknown and shows as 0:00; a duration of -1 is
                    // treated the same.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Progress polling starts only while playing; progressUpdater then reposts
                    // itself every 1000 ms.
                    if (audioService.isPlaying()) {
                        // refresh the seek bar and time display
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags (fromUser) seek, and only on this playlist; progress set from
                // code does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // if music is playing, seek to the position selected
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Reached only when the service plays this playlist, so the buttons reflect its
                // isPlaying state.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is the limit in milliseconds, for
     * example 86400000 for one day, and the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.action.LOAD", null, this, Audio353087_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353087_playlist.json");
        loadPlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the save intent
     * starts, so the manager saves the current object.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio353087.PlaylistManager.action.SAVE", null, this, Audio353087_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio353087_playlist.json");
        Audio353087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Updates the bar and time once a second while playing; it stops by simply not reposting when
     * the service no longer plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                // player not yet assigned
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Position -1 shows 0:00 in the time text.
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormat.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // set up to repeat every second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles every player button; play, pause and stop go to the service as intents, while prev
     * and next fall back to moving the local playlist when the service plays another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // start playback of the current track in our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the local current index, or 0 with no playlist, and
                    // player type 0.
                    svc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    svc.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // pausing service
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop playback
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // Prev asks the service only when it plays this playlist; otherwise the local
                // index moves back and rows are redrawn, and with no playlist an error toast is
                // shown.
                if (isPlayingCurrentPlaylist()) {
                    // starting the previous track
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    // just move back locally
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (errToast != null) {
                        errToast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // starting the next track
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    // just advance locally
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (errToast != null) {
                        errToast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Pause is shown only when playing is true and the service plays this playlist; for example,
     * playing=true on another playlist still shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // show the pause or play view, depending on whether the player is playing
        boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
        if (!playing || !isPlayingCurrentPlaylist) {
            isPlayingCurrentPlaylist = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // update shuffle button UI
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // set the button icon and color based on the new state
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the highlight tint; the
                // other modes reset the icon and use normalColor.
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon in normalColor, ONE_TRACK the repeat-one icon
     * highlighted, and ALL_TRACKS the plain icon highlighted.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // update repeat mode UI
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // set the button icon and color based on the new state
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created once and reused with new text, so quick taps update a single toast;
     * empty or null text shows nothing.
     */
    private void showToast(String desc) {
        if (desc != null && desc.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(desc);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the Stopped check
     * still see the latest text.
     */
    private void setTrackTitle(String name) {
        statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    /**
     * A file counts as cached only while the cache service is bound and the path is non-empty and
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Aligns the service with a newly loaded playlist: the service's current track is found in the
     * loaded list, its playback state is copied, and the loaded list becomes the service's
     * playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the loaded one.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist is neither equal to the local one nor the same as
                // the loaded one, the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // find the service's current track in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the track the service
                    // holds; otherwise that track is searched in the loaded list by item, then by
                    // uri, and -1 if not found.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so savePlaylistState and the
                // rows see the true state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that checks each playlist row's cache record against disk and the player,
     * and redraws the list afterwards if any record changed.
     */
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Set by runCacheTask before execute; the pass reads the owner's playlist and both service
         * fields from its worker thread.
         */
        Audio353087 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean cacheChanged = false;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if (currentPlaylist != null &&
                    owner.audioCacheService != null) {
                // update the cache state of each playlist item
                boolean cachingEnabled = CachePolicy.isAllowed();
                boolean downloadEnabled = CachePolicy.isAllowed();
                // With the audio service bound, each row's record is also compared with the
                // playing track; otherwise only the files are checked.
                if (owner.audioService != null) {
                    boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands as current, so matches
                    // decides that no row here is playing.
                    AudioItem current = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every row so a cancelled pass stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean match = item.matches(current);
                        if (owner.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // Persistent entries whose file is gone, or while caching is not
                            // allowed, get setFlag(url, false).
                            if (cacheItem.persistent) {
                                if (!(cachingEnabled && owner.cachedFileExists(cacheItem.filePath))) {
                                    // cached file is missing, so reset the state
                                    owner.audioCacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A non-persistent DOWNLOADED entry whose file exists gets
                                // setFlag(url, true); without the file it goes back to NONE. For
                                // example, a deleted download returns to NONE.
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.filePath)) {
                                    // reset included state to downloaded
                                    owner.audioCacheService.setFlag(url, true);
                                } else {
                                    // reset file doesn't exist to none
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued rows start downloading when allowed, but only cacheable
                            // tracks that are not live; rows still marked PLAYING or STREAMING
                            // that are no longer current become STOPPED.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // start download for the associated uri
                                if (item.isCacheable() && !item.source.isLive()) {
                                    owner.audioCacheService.downloadAudio(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !match)) {
                                // no longer playing, so set stopped state
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current row is marked STREAMING or PLAYING while the service plays,
                        // PAUSED while it is paused, and left alone in any other state.
                        if (playingCurrent && match) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without the audio service, only persistent files and DOWNLOADED entries are
                    // checked, by the same file rules as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.persistent) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.filePath)) {
                                        // reset included state to downloaded
                                        owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        // reset included state to none
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask works with Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheChanged = ((Boolean)result).booleanValue();
            // Only a pass that finished and changed a record redraws the list.
            if (!isCancelled() && cacheChanged) {
                // notify the UI state change
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
