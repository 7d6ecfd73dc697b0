/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents. The
 * playlist is either built straight from resource arrays or, when it is expandable, obtained from
 * Audio353079_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player and cache services and
 * registers the receivers; onStop undoes them. playerConnection and cacheConnection store the
 * service references that most other methods null-check before use. A separate AudioCacheService
 * binding feeds CacheSyncTask, which reconciles cache entries with files on disk and with the
 * player's state, while the track context menu drives ringtone setting through a two-step
 * permission flow and track-info dialogs filled by background lookups.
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
import android.graphics.Color;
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

public class Audio353079 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    // General flags.
    private static boolean defaultEnabled = true;

    // Parent reachability.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so each one is
     * registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Services and service wrappers.
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop; the context menu cache actions call
     * it directly when set and otherwise fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    // Color-related member variables.
    private int swatchColor;
    /**
     * Starting tint for the controls, used until applyColors runs at the end of onCreate.
     * applyColors keeps this value only when it is asked for the theme colors (white) and the
     * toolbar theme resource resolves to 0.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    // Permission-related member variables.
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending system-sound action applies to, kept across the settings screen and
     * the permission prompt; -1 when no request is pending.
     */
    private int permissionTrackIndex = -1;

    // Data members.
    // Must be restored from savedInstanceState.
    private String statusText;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found and startRefreshAnimation
     * then clears the flag.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * True from the moment onTrackInfoReady shows dialog 2 until the dialog is confirmed or
     * cancelled; onPrepareDialog fills the view only while it is set and onSaveInstanceState
     * records the scroll position only then.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a track URI by isNewUrl to decide whether a live stream's metadata is
     * fetched again. Declared volatile, so a write made on another thread is seen by the UI thread
     * without extra locking.
     */
    volatile String lastFailedUrl;
    /**
     * The track whose info is being collected for dialog 3. It is saved as a Parcelable so that a
     * recreated activity can restart the lookup when the managed dialog is restored.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track-info ScrollView, applied after layout in onPrepareDialog
     * and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown in dialog 2; onPrepareDialog hides a section's
     * heading, divider and text whenever its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Not restored from savedInstanceState.
    int appLabelRes = -1;
    /**
     * The list shown by the adapter. It is replaced by the manager's copy when a load or expansion
     * finishes and by the service's own object when the service already plays the same playlist,
     * so both sides then share one current index.
     */
    private Playlist playlist;
    /**
     * The running background lookup for dialog 3; cancelled in onDestroy or when the progress
     * dialog is cancelled, and cleared when its result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Track requested through the "AutoPlayTrack" intent extra; -1 means none. It is reset to -1
     * after one attempt, whether or not that attempt starts playback.
     */
    private int autoPlayIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaybackHelper cacheLoader;
    private CacheSyncTask cacheSyncTask;
    // Not restored from savedInstanceState: Intent argument.
    private boolean startFromFirst;

    // Not restored from savedInstanceState: Display member variables.
    private Toast statusToast = null;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; shareMenuVisible separately keeps or removes the share item
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Alternated by progressBlinker on each tick, making the current time view flash while
     * playback is paused.
     */
    private boolean blinkVisible = false;

    // Other member variables.
    private final Handler handler = new Handler();
    /**
     * serviceBound becomes true only when playerConnection connects; serviceBinding is set as soon
     * as bindService is called and stays set while bound, so the two flags together let onStart
     * avoid a second bind and onStop unbind one still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only when cacheConnection connects; onStop uses it to decide whether to unbind the cache
     * service.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item kept by onCreateOptionsMenu; null when the menu has not been created
     * yet or the item was removed, in which case refresh animation requests are deferred through
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * The following view fields are looked up lazily on first use; onStop and playTrackAt null
     * some of them so the next use finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
     * configuration change rather than a final exit.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // The track info view.
    private View trackInfoView;

    //-------------------------------------------------------------------
    // Helper methods
    //-------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material"; the result
        // comes entirely from that checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent class names comes from a string-array resource rather than from code,
        // so it can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353079_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate looks up R.id.recycler in it without a null check, so that
        // layout must provide the RecyclerView.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //-------------------------------------------------------------------
    // Android lifecycle methods - activity creation
    //-------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the content view and toolbar exist before the lookups
        // below.
        super.onCreate(savedInstanceState);

        // Acquire the local broadcast manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio353079_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls are optional: when the stub is absent, nothing is inflated and the
        // null checks on the control views below skip their setup.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            View musicControlsView = null;
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of taking the stub's id.
            musicControlsStub.setInflatedId(-1);
            musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the button OnClickListeners.
        if (playButton == null) {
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Load the main list.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on each change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label is picked once per instance and is not saved in the bundle, so a recreated
        // activity picks again. It only selects the fallback label used in share text.
        if (appLabelRes == -1) {
            appLabelRes = ResourceResolver.getAppLabelRes(this);
        }

        // Get the saved instance state variables and restore the application.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line; setTrackTitleText also stores the same value back into
            // statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restoring these lets onCreateOptionsMenu rebuild the refresh item and restart its
            // animation if a refresh was pending at recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent argument.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; refreshAdapter or playerConnection consumes a
            // non-negative index once the service is available.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Start from the first track.
        this.startFromFirst = false;

        // Load, expand or build the playlist.
        if (!Audio353079_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio353079_track_types,
                    R.array.Audio353079_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // When track info was showing or being collected before recreation, the load is
                // asked for a maximum age of 0 instead of 86400000 ms (24 hours).
                boolean tryLastActivity = (this.showingTrackInfo || pendingItem != null);
                this.loadPlaylist(!tryLastActivity ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio353079/playlist_823678_633959_353079";
                builder = builder.withResources(this,
                        R.array.Audio353079_track_files,
                        R.array.Audio353079_track_titles,
                        R.array.Audio353079_track_descriptions,
                        R.array.Audio353079_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();

                // Refresh the main list.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start expandability is worked out again; on recreation the value restored
            // from the bundle is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio353079_track_types,
                        R.array.Audio353079_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The options menu does not exist yet, so startRefreshAnimation only sets
            // refreshPending and the animation begins when the menu is created.
            if (Audio353079_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the user adjust the media volume from this Activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the last rotation value.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Set the colors.
        applyColors(Color.WHITE);
    }

    /**
     * Derives accentColor and secondaryColor and tints the controls with them. White is a sentinel
     * for "use the theme": with resId found, accent becomes the theme's primary color; any other
     * input becomes the accent directly. Secondary starts equal to the accent and is then replaced
     * by the theme's secondary color when the theme resource exists.
     */
    private void applyColors(int primaryColor) {
        // Get the accent and secondary colors.
        if (primaryColor == Color.WHITE) {
            int resId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme toolbarColor = ThemeUtils.getToolbarTheme(this, resId);
                this.accentColor = ThemeUtils.getPrimaryColor(toolbarColor);
            }
        }
        else {
            this.accentColor = primaryColor;
        }
        // With no toolbar theme resource, secondary stays equal to the accent, so shuffle and
        // repeat indicators look the same as the other controls.
        this.secondaryColor = this.accentColor;
        int resId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme toolbarColor = ThemeUtils.getToolbarTheme(this, resId);
            this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, this.accentColor);
        }

        // Set the colors on the widgets.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat take the secondary color here; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when their mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // Apply the swatch color to the music controls.
        if (swatchColor != Color.WHITE) {
            // A white swatch is ignored and leaves the controls' background alone; any other
            // swatch colors the music controls bar.
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // Set the colors on the widgets.
        applyColors(titleColor);
    }

    private static String eventKey() {
        // Yields "audio_event"; the call sites read it together with the analytics title.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.calratia.Don.Omar.Dutty.Love.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button and cache-play intents send.
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService.
        if (!this.cacheBound) {
            // BIND_AUTO_CREATE starts the cache service if it is not running; cacheConnection then
            // sets it up and runs the first cache sync.
            bindService(new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the AudioCacheService receiver.
        if (this.audioCacheServiceReceiver == null) {
            // Cache status broadcasts only redraw the list; the cache state itself is read by the
            // adapter.
            IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Create the AudioService receiver.
        if (this.audioServiceReceiver == null) {
            // All five player broadcasts go to one receiver, which ignores them while the service
            // plays another playlist.
            IntentFilter filter = new IntentFilter(
                    "com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        filter);
            }
        }

        // Create the SetRingtoneService receiver.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        filter);
            }
        }

        // Create the PlaylistManager receiver.
        if (this.playlistManagerReceiver == null) {
            // Every PlaylistManager result, including SAVED, is routed here;
            // PlaylistManagerReceiver acts on LOADED, NOT_LOADED, EXPANDED and ERROR.
            IntentFilter filter = new IntentFilter(
                    "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        filter);
            }
        }

        // Refresh the UI.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Attempt to load or expand the playlist, which will refresh the main list.
        if (this.playlistExpandable) {
            // Only expandable playlists are reloaded on restart. An EXPANDED status triggers a new
            // expansion, SAVED triggers a load accepting data up to 86400000 ms (24 hours) old,
            // and any other status leaves the playlist as it is.
            AdHelper.resume();
            PlaylistStatus status = Audio353079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The list position and playback state are written on every pause so they survive the
        // activity being killed afterwards.
        super.onPause();

        // Save the playback state.
        savePlaybackState();

        // Clear the retaining instance flag.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (this.playlistExpandable && !Audio353079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending async task.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // De-register the AudioService binding, also where the connection has not arrived or was
        // lost.
        if (this.serviceBinding) {
            // serviceBound and serviceBinding are both cleared here, so the next onStart binds
            // afresh.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // De-register the AudioCacheService binding and receiver.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            // The cache reference is dropped with the binding, so the context menu cache actions
            // fall back to startService intents until the next connection.
            this.audioCacheService = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Unregister the AudioService receiver.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService receiver.
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver.
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear the cached view references.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stop the refresh animation.
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        // A lookup still running for dialog 3 is cancelled so its result does not reach a
        // destroyed activity.
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingItem = null;

        // Do not stop the service just because the activity is closing.
        this.audioService = null;

        // Let the base class do its thing.
        super.onDestroy();
    }

    //-------------------------------------------------------------------
    // State management methods
    //-------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that the Activity is retaining, not destroying.
        this.retainingInstance = true;

        // Let the base class do its thing.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys; fields that are not written come
     * back as null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Let the base class do its thing.
        super.onSaveInstanceState(state);

        // Save the application state.
        if (this.pendingItem != null) {
            // Left out when null; getParcelable then returns null on restore, which is the same
            // value.
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing and its
        // ScrollView is found; otherwise the key is absent and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * All restoration happens in onCreate; this override adds nothing to the base behaviour.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Let the base class do its thing.
        super.onRestoreInstanceState(state);
    }

    //-------------------------------------------------------------------
    // Playlist methods
    //-------------------------------------------------------------------

    private void expandPlaylist() {
        // Resolve the intent.
        Intent expand = new Intent(
                "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio353079_PlaylistManager.class);

        // Create a default builder object with current options.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The manager receives a seed playlist carrying only the name, load mode, shuffle and
        // repeat options; the tracks come from the resource array ids passed as extras below.
        builder.name = "Audio353079/playlist_823678_633959_353079";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The seed is handed over through a static setter before startService is called, so it is
        // already in place when the service starts handling the EXPAND intent.
        Audio353079_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the content list resources.
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio353079_track_files);
        // These four extras identify the same resource arrays onCreate uses for the non-expandable
        // case, so both paths describe the same tracks.
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio353079_track_titles);
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio353079_track_descriptions);
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio353079_track_types);

        // Pass the file name so that the PlaylistManager will know where to save the list.
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME",
                "Audio353079_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        expand.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start the service.
        startService(expand);

        // Start the refresh animation while the list is rebuilt.
        startRefreshAnimation();
    }

    /**
     * Called after the playlist changes. It attaches or updates the adapter, restores the saved
     * scroll position and, when the service is available, carries out a pending autoplay or
     * start-from-first request.
     */
    private void refreshAdapter() {
        // Does the RecyclerView exist?
        if (this.recyclerView == null) {
            return;
        }

        // Get the adapter, if it exists.
        PlaylistAdapter adapter = null;

        // Create the adapter only once. Do NOT replace it
        // if it exists, because we'll lose the scroll
        // position if we do.
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as both the click and
            // context-menu listeners the adapter calls back.
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio353079);
            recyclerView.setAdapter(adapter);
        } else {
            // Get the existing adapter.
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Swapping the playlist into the existing adapter keeps its scroll position, which
                // replacing the adapter would lose.
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex comes from this activity's own preferences file, written by savePlaybackState;
        // with nothing stored the list scrolls to 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play the requested track.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay only starts when the service is stopped or paused on a different playlist. For
        // example, a service paused on this playlist is left alone so its position is kept, and
        // autoPlayIndex is cleared anyway so no later call retries it.
        if (autoPlayIndex >= 0) {
            // Is the service based on the playlist?
            boolean isPlaylistPlaying = playlist.isSameAs(
                    audioService.getPlaylist());

            // Is the service stopped or paused?
            boolean isServiceStopped = audioService.isStopped();
            boolean isServicePaused = audioService.isPaused();

            if (isServiceStopped ||
                    (isServicePaused && !isPlaylistPlaying)) {
                playTrackAt(autoPlayIndex);
            }

            // Do not autoplay again.
            autoPlayIndex = -1;
        } else if (this.startFromFirst) {
            // Is the service based on the playlist?
            boolean isPlaylistPlaying = playlist.isSameAs(
                    audioService.getPlaylist());

            // Is the service stopped or paused?
            boolean isServiceStopped = audioService.isStopped();
            boolean isServicePaused = audioService.isPaused();

            if (isServiceStopped ||
                    (isServicePaused && !isPlaylistPlaying)) {
                playTrackAt(0);
            }
        }

        // Cleared on every path that reaches here, including when playback was not started.
        this.startFromFirst = false;
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Validate the pressed item.
        if (trackIndex < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            return;
        }

        // Play the selected track.
        playTrackAt(trackIndex);

        // Log the play event.
        String eventKey = eventKey();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Starts a track by index: the local playlist index is updated first, then the row's item is
     * fetched from the adapter, and only when both the item and the service exist is the service
     * given the playlist and a play intent.
     */
    private void playTrackAt(int trackIndex) {
        // Sync the playlist.
        if (playlist != null) {
            // The index is moved even if playback cannot start, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        // Identify the item at the selected index.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        // Play the selected track.
        if (item != null && audioService != null) {
            // The service takes this playlist with position 0 and auto-start off, then the play
            // intent with TRACK_INDEX selects the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Stream the selected track.
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Remove the old reference to the track title view.
            this.trackTitleView = null;

            // If the service is not bound yet, form the binding.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes; it is separate from the
        // per-activity file getPreferences uses for the list position.
        return getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then persists it. The
     * menu passes a null message so no toast appears; the repeat button passes a message
     * describing the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        // Set the service repeat mode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(value);
        }

        // Set the playlist repeat mode.
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        // Update the repeat mode icon.
        updateRepeatIcon(value);

        // Persist the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getRepeatMode can read it back with valueOf; commit
                // writes synchronously before returning.
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        // Show a status Toast if appropriate.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, updates the indicator
     * and persists the mode under PLAYLIST_MODE. Switching to SEQUENTIAL changes only the mode
     * fields; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        // Set the playlist shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the service shuffle mode.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled as well unless isSameOrder reports it already
                // matches our newly shuffled playlist; with no local playlist it is always
                // shuffled.
                if (playlist != null ? !serviceList.isSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        // Update the shuffle indicator icon.
        updateShuffleIcon(value);

        // Persist the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        // Show a status Toast if appropriate.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as OFF. Enum.valueOf never returns null and throws on an unknown
        // name, so the fallback chain below is reached only when getPrefs returns null.
        Playlist.RepeatMode value = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as SEQUENTIAL; as in getRepeatMode, the fallback chain is reached
        // only when getPrefs returns null.
        Playlist.ShuffleMode value = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its playback state and current
     * index in this activity's preferences file; refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Persist the list position.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for instance with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Persist the list position and playback state.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //-------------------------------------------------------------------
    // Options menu methods
    //-------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the default Audio List menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the Share menu item.
        if (this.shareMenuVisible) {
            // When visible, the share item is forced into the toolbar with its own icon; otherwise
            // it is removed from the inflated menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the Refresh menu item, or remove it from the menu.
        if (this.needRefresh) {
            // The item is remembered so startRefreshAnimation can expand its action view later; a
            // refresh requested before the menu existed starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Create an optional intermediate menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate shuffle mode radio button.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" radio button.
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode radio button.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                // Unrecognised repeat modes fall to the "off" radio button, like OFF itself.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Let the base class do the rest.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Both shuffle choices leave handled false, so the item is also passed to the base
            // class after the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise handled stays
                // false and the base class gets the item.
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
            case R.id.goto_current_track:
                // This item shows the "no current track" message regardless of the playback state.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position, so that we don't lose it
                // when we refresh the list.
                savePlaybackState();
                // Expand the list.
                expandPlaylist();
                // Log the event.
                String eventKey = eventKey();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Default.
                String message = "";
                // The prepared service takes priority over the playlist.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the playing text, unless it is the "no track" text.
                    String playingText = audioService.getTrackTitle();
                    if (playingText != null && playingText.length() > 0) {
                        // The service's "no track" placeholder is not shared as a title; the URI
                        // may still be appended.
                        if (!playingText.equals(
                                getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, playingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, which leaves the message empty
                    // for the fallback below.
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // With nothing else to say, the share text falls back to the label chosen by
                // appLabelRes.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceResolver.getLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Without a service reference nothing is sent, but the item still counts as
                // handled.
                if (this.audioService != null) {
                    // Stop the AudioService.
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Unhandled items, and handled ones whose flag stayed false, go to the base class.
        return handled ||
                super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------
    // Context menu methods
    //-------------------------------------------------------------------

    private boolean isPlaylistPlaying() {
        // True only when the service is set, a local playlist exists and the service's playlist is
        // the same as ours; broadcasts, seeking and the prev/next buttons depend on this test.
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id of each entry encodes its action and the item id the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Is the context menu position valid?
        if (this.playlist == null ||
                !this.playlist.isValidIndex(position)) {
            // Positions outside the playlist produce an empty menu.
            return;
        }

        // Identify the selected item.
        AudioItem item = this.playlist.getItem(position);

        // Build the Context menu.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track-info dialog; it is offered only when the row's item is
            // found.
            menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        // Only phones can set ringtones.
        if (this.ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        // Notification, alarm and share entries depend only on their flags, not on telephony.
        if (this.notificationMenuEnabled) {
            menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected menu item and track index.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Use switch to handle all of our non-Android menu items.
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 share one two-step flow. Without the write-settings right (API 23 and
            // up) the system settings screen is requested first and onActivityResult continues
            // from there; then requestPermissionAndSet checks storage permission and, once
            // granted, setAsSystemSound sends the track to SetRingtoneService.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, trackIndex);
                    } else {
                        requestPermissionAndSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, trackIndex);
                    } else {
                        requestPermissionAndSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, trackIndex);
                    } else {
                        requestPermissionAndSet(3, trackIndex);
                    }
                }
                break;
            // Shares text built from the chosen row rather than from the current track, with the
            // fallback label when the text comes out empty.
            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(
                                trackIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceResolver.getLabel(
                                                this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Opening dialog 3 starts the lookup, because onPrepareDialog for id 3 reads
            // pendingItem and launches the background task.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(
                            trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Collect the track info and show it in a dialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it afterwards: the play intent is wrapped in a
            // PendingIntent and given to the cache service, which can fire it when the download is
            // done. Live streams and non-cacheable items are skipped.
            case 11:
                // Play and cache the item.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(
                            trackIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {
                        // Create the action.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.calratia.Don.Omar.Dutty.Love.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra(
                                "com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio353079_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.calratia.Don.Omar.Dutty.Love.extra.TITLE",
                                    title);
                        }

                        // Load the service-based playlist after playing.
                        Intent loadIntent = Audio353079_PlaylistManager.createLoadIntent(this,
                                "Audio353079_playlist.json");
                        playIntent.putExtra(
                                "com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // Form the PendingIntent.
                        PendingIntent action = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);

                        // Start the download.
                        if (action != null) {
                            // Forward the action to the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        action);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT",
                                        action);
                                startService(downloadIntent);
                            }

                            // Log the event.
                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, with the same bound/unbound split as group 11 and the
            // same skip for live or non-cacheable items.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            boolean isLiveStream = audioItem.source.isLive();
                            if (!isLiveStream) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadAudio(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while it is unbound.
                if (this.playlist != null &&
                        this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancel the URL.
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
                // Play the selected item.
                playTrackAt(trackIndex);
                // Log the play event.
                String eventKey = eventKey();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackIndex);
                // Log the play event.
                eventKey = eventKey();
                activityTitle = getActivityTitleForAnalytics();
                break;
            // Pauses only when the service plays this playlist and the chosen row is its current
            // track; any other row is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) &&
                            this.playlist.getCurrentIndex() == trackIndex) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        // Pause the AudioService.
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // Stops under the same condition as the pause entry: same playlist and the row is the
            // current track.
            case 17:
                if (this.audioService != null &&
                        this.playlist != null) {
                    if (this.playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            this.playlist.getCurrentIndex() == trackIndex) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        // Stop the AudioService.
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // For the current track, playback is sought to 0 and the cached download total reset;
            // for any other row only the total is reset, which needs the cache service. The list
            // is redrawn whenever either reset happened.
            case 18:
                if (this.audioService != null &&
                        this.playlist != null) {
                    boolean didProgressChange = false;
                    if (this.playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            this.playlist.getCurrentIndex() == trackIndex) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            // Reset the download progress.
                            this.audioCacheService.setTotal(this.playlist.getUri(trackIndex), 0);
                        }
                        didProgressChange = true;
                    } else if (this.audioCacheService != null) {
                        // Reset the download progress.
                        this.audioCacheService.setTotal(this.playlist.getUri(trackIndex), 0);
                        didProgressChange = true;
                    }
                    if (didProgressChange) {
                        RecyclerView.Adapter
                                adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its inner conditions
        // prevented any action.
        return true;
    }

    /**
     * Second step of the system-sound flow. The action and row are stored first so the
     * asynchronous prompt can refer back to them. The request code equals the action type, which
     * lets onRequestPermissionsResult map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestPermissionAndSet(int actionType, int trackIndex) {
        // Remember the requested action.
        this.permissionRequestCode = actionType;
        // Set the track index.
        this.permissionTrackIndex = trackIndex;
        // Check the permission and set the sound if allowed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds actionType here, so
                                        // the result arrives under the same code as a direct
                                        // request.
                                        ActivityCompat.requestPermissions(Audio353079.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                    // Any button other than positive, including the negative one,
                                    // abandons the request and clears both fields.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // Permission is already available, start the SetRingtoneService.
            switch (actionType) {
                // With permission already granted, the action runs at once and the fields are
                // cleared, since no callback will follow.
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the permission fields.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that branches on the button; dismissing the dialog with
        // back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Handle the requested action.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as not granted and no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the permission fields.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First step of the system-sound flow: asks the user to allow this app to modify system
     * settings. The stored action and row stay set while the settings screen is open, so
     * onActivityResult can continue with them.
     */
    private void requestWriteSettingsPermission(int actionType, int trackIndex) {
        // Remember the requested action.
        this.permissionRequestCode = actionType;
        // Set the track index.
        this.permissionTrackIndex = trackIndex;
        // Ask the user for permission.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly; its result returns under request code 50.
                                permissionIntent.setData(Uri.parse(
                                        "package:com.calratia.Don.Omar.Dutty.Love"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear out the permission fields.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right is granted at install time, so this returns true
        // and the flow skips straight to the storage permission.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    //-------------------------------------------------------------------
    // Pending track info methods
    //-------------------------------------------------------------------

    void onTrackInfoReady(final AudioItem item,
                                  final LoadResult result) {
        // Clear the pending task and item.
        this.pendingInfoTask = null;
        // Clearing the pending task and item first means a cancel of dialog 3 arriving later finds
        // nothing to cancel. The callback may come from a background thread, so all dialog and
        // field updates are posted to the UI handler.
        this.pendingItem = null;

        // Notify the Activity via the Handler.
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the Dialog and initialize the track info values.
                            removeDialog(3);
                            // This compares by reference with LoadResult.empty(). The empty value
                            // passed for a repeated live URL takes the title-only branch below.
                            if (result != null && result != LoadResult.empty()) {
                                String crlf = System.getProperty("line.separator");
                                // For a title "A" with stream song "B" the title becomes "A", two
                                // line separators, then "B"; with no song title it is just "A".
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // A non-zero stream status selects the online text, 0 the offline
                                // text; the listener counts and bitrate are formatted into one
                                // block, one value per line.
                                trackInfoShoutcast = (
                                        getString(result.streamStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)) + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are emptied so onPrepareDialog hides those
                            // sections for the lookups that arrive here.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog runs onPrepareDialog each time it shows the managed
                            // dialog, and that fills the view from the fields set above.
                            showDialog(2);
                            isNewUrl(item.uri);
                        }
                    });
        }
    }

    /** Ends a track-info lookup: nothing is left to cancel. */
    void dismissLoadingState() {
        this.pendingInfoTask = null;
        this.pendingItem = null;
    }

    /** The title shown for a track whose tags and playlist give none. */
    void applyTrackInfoText() {
        // Replaces a null or empty title with the "no title" string.
        if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
            this.trackInfoTitle = getString(R.string.track_has_no_title);
        }
    }

    /** A new track-info dialog opens at its top. */
    void resetPlaybackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * False for a null URL; true when no URL has been recorded or the URL differs from
     * lastFailedUrl. For example, with lastFailedUrl equal to U, asking about U gives false and
     * about any other URL gives true.
     */
    private boolean isNewUrl(String url) {
        if (url == null) {
            return false;
        }
        else if (lastFailedUrl == null || !url.equals(lastFailedUrl)) {
            return true;
        }
        else {
            return false;
        }
    }

    //-------------------------------------------------------------------
    // Dialog methods
    //-------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Construct and return the appropriate Dialog.
        Dialog dialog = null;
        // Managed dialogs are created once and then reused until removeDialog discards them;
        // removing dialog 3 in the callbacks makes the next showDialog(3) build a fresh progress
        // dialog.
        switch (id) {
            case 2:
                // Construct the view; its contents are applied in onPrepareDialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming or cancelling the dialog clears the flag, so a later
                                // save does not record a scroll position and a recreated activity
                                // does not show it again.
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
                // An indeterminate spinner stays up until onTrackInfoReady removes it or the user
                // cancels.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling with a lookup in flight stops the task, forgets the
                                // item and discards the dialog.
                                if (pendingInfoTask != null) {
                                    pendingInfoTask.cancel(true);
                                    pendingInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Let the base class do its thing.
        super.onPrepareDialog(id, dialog);

        // For dialog 2, the fields are copied into the view each time it is shown; every section
        // with a null or empty field has its heading, divider and text set to GONE.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView view = null;
                    // Set the title.
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the "no title" string rather than a blank line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            view.setText(this.trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Set the artist, album, and year sections.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set the shoutcast info.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set the description and scroll to the saved position.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; ScrollView clamps
                                // scrollTo to its content height, which is not yet known before
                                // layout, so an immediate call could land at 0.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the lookup starts here, so each showing launches one task. This also
            // runs when a recreated activity restores the dialog, which is why pendingItem is kept
            // in the saved state.
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get their metadata from the network unless isNewUrl says the URL
                // was the last failed one, in which case onTrackInfoReady is called at once with
                // the empty result.
                if (item.source.isLive()) {
                    // Get the live stream metadata on a background thread.
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        TrackResultAdapter callback = new TrackResultAdapter(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.pendingInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoReady(item, LoadResult.empty());
                    }
                } else {
                    // Collect the file metadata on a background thread.
                    this.pendingItem = item;
                    TrackInfoHandler callback = new TrackInfoHandler(this, item);
                    // Bundled assets are read through a file descriptor; other items are passed to
                    // LocalInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingInfoTask = task;
                        try {
                            String uriString = item.uri;
                            // A playlist folder prefixes the asset path: folder "sounds" and URI
                            // "a.mp3" open "sounds/a.mp3". This line uses this.playlist without a
                            // null check.
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch below then posts EmptyTrackInfoTask instead of
                            // leaving the dialog spinning.
                            AssetFileDescriptor fd = getAssets().openFd(uriString);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(callback);
                        this.pendingInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example when the dialog is restored without one,
                // TrackInfoErrorTask is posted on the UI handler.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    //-------------------------------------------------------------------
    // Android lifecycle methods - miscellaneous
    //-------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Process the ACTION_MANAGE_WRITE_SETTINGS result.
        if (requestCode == 50) {
            // Determine if the user granted permission.
            if (canWriteSettings()) {
                // Returning from the settings screen with the right granted continues with the
                // storage-permission step for the stored action and row, as long as both were
                // still set.
                if (this.permissionRequestCode != -1 &&
                        this.permissionTrackIndex != -1) {
                    requestPermissionAndSet(
                            this.permissionRequestCode,
                            this.permissionTrackIndex);
                }
            } else {
                // Permission was denied.
                this.permissionRequestCode = -1;
                // A refusal on the settings screen ends the flow and clears the stored action.
                this.permissionTrackIndex = -1;
            }
        }
        // Let the base class do the rest.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //-------------------------------------------------------------------
    // System sound methods
    //-------------------------------------------------------------------

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio; only a device reporting
        // PHONE_TYPE_NONE is treated as unable to take a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not live and, for ringtones, a phone radio is present; the first failing check shows
     * its own toast. Only when all pass is the item sent to SetRingtoneService.
     */
    private void setAsSystemSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be used as system sounds.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type travel as extras,
                    // so the service can find the file and knows which system sound to set.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // The cases are RingtoneManager's constants: TYPE_ALARM is 4, TYPE_RINGTONE 1 and
        // TYPE_NOTIFICATION 2. setAsSystemSound only passes those three, and any other value
        // throws.
        switch (soundType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    //-------------------------------------------------------------------
    // Inner classes
    //-------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service reference is stored, the UI refreshed, and the local and
        // service playlists reconciled before any pending autoplay runs; this is where autoplay
        // happens after onCreate, since the service was not yet bound when refreshAdapter first
        // ran.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the AudioService.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Refresh the UI.
            refreshPlaybackUi();

            // Turn on the progress blinker, if paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service plays our playlist, adopt its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, load it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayIndex >= 0) {
                    // Play the requested track, as refreshAdapter would: only on a stopped service, or
                    // one paused on another playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    // Do not autoplay again.
                    autoPlayIndex = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    // Unlike the autoplay branch, this starts track 0 whatever the service's
                    // state.
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }

            // Set the shuffle and repeat icons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still null-check before use.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the AudioCacheService.
            ServiceBinder sb = (ServiceBinder)binder;
            // The service reference must be stored before runCacheSyncTask runs, since that method
            // does nothing while audioCacheService is null.
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // Set the current cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Load the old cache into the cache service.
            audioCacheService.mergeAndDelete("Audio353079_cache.dat");

            // Bring the rows' cache states in line with the files and the player.
            runCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Each tick flips the current time view between visible and invisible; the Paused state starts
     * it and the other states stop it and make the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar and elapsed time once a second while playing; when playback stops the
     * runnable does not post itself again and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means no position; the bar is given -1, which SeekBar clamps to 0, and the text
            // reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Only keep refreshing while the track is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only when the cache service is bound, the path is non-empty, and the cache entry's file
     * (its path is the file's own) exists on disk.
     */
    private static boolean cachedFileExists(Audio353079 activity, String path) {
        // The service must be bound even though only the file system is checked; any empty or null
        // path counts as missing.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Makes the service play the freshly loaded cachePlaylist without losing its place. When the
     * service's list differs from ours but is the same playlist, the current index is recalculated
     * from the item actually playing and the playback state is copied over; a service list of a
     * different playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist cachePlaylist) {
        if (this.audioService != null && cachePlaylist != null) {
            // Synchronize the AudioService playlist to our version.
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(cachePlaylist)) {
                        return;
                    }
                    // Get the position of the playing track.
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is kept only when it still points at its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. For example, a track playing at index 3 that now sits at index 5 gives
                    // 5.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(
                            serviceList.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = cachePlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = cachePlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Sync the position in our playlist to that in the service playlist.
                    if (cachePlaylist.isValidIndex(trackIndex)) {
                        cachePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                cachePlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(cachePlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load the stored playlist file, accepting data no older than maxAge
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(
                "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.LOAD",
                null,
                this,
                Audio353079_PlaylistManager.class);
        load.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME",
                "Audio353079_playlist.json");
        load.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    private void savePlaylist() {
        Intent save = new Intent(
                "com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.action.SAVE",
                null,
                this,
                Audio353079_PlaylistManager.class);
        save.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME",
                "Audio353079_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent starts, so
        // the manager writes the list as it is at this moment.
        Audio353079_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
     * reapply the stored shuffle and repeat modes and resynchronise the service; NOT_LOADED falls
     * back to an expansion; ERROR stops the refresh animation only for expansion errors.
     * PLAYLIST_SAVED has no branch and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loadService = true;
            // loadService is worked out before the playlist field is replaced, so it compares the
            // service's list with the playlist shown so far. It stays true when the service has no
            // playlist.
            if ("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Do not load the service if it is missing or plays another playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !
                                audioService.getPlaylist().isSameAs(playlist))) {
                    loadService = false;
                }
                // Copy the playlist options.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Update the playlist record.
                Playlist cachePlaylist = Audio353079_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carries.
                    playlist = cachePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the main list.
                    refreshAdapter();

                    // Refresh the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Load the service, if we need to.
                    if (loadService) {
                        // loadService is false whenever audioService is null, so this dereference
                        // has a service behind it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Set the player.
                    refreshPlaybackUi();

                    // Set the progress blinker.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resources through
                // EXPAND.
                expandPlaylist();
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Do not load the service if it is missing or plays another playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !
                                audioService.getPlaylist().isSameAs(playlist))) {
                    loadService = false;
                }
                // Copy the playlist options.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Update the playlist record.
                Playlist cachePlaylist = Audio353079_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    playlist = cachePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the main list.
                    refreshAdapter();

                    // Refresh the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Load the service, if we need to.
                    if (loadService) {
                        // No savePlaylist here, because the EXPAND intent already asked the
                        // manager to save after expanding.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the progress animation.
                stopRefreshAnimation();
            } else if ("com.calratia.Don.Omar.Dutty.Love.Audio353079.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, ending the refresh animation started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist row's cache entry with the files on
     * disk and the player's state, returning whether any entry changed. owner must be set before
     * execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio353079 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!this.isCancelled() && b) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter
                            adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean outdated = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Both flags come from the same CachePolicy.isAllowed call: persisted files are
                // kept and queued downloads are started only when caching is allowed.
                boolean persistAudio = CachePolicy.isAllowed();
                boolean prefetchAudio = CachePolicy.isAllowed();
                if (this.owner.audioService != null) {
                    boolean isPlaylistPlaying = this.owner.playlist.isSameAs(
                            this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against an empty
                    // item instead of the service's current track.
                    AudioItem itemToMatch = isPlaylistPlaying ?
                            this.owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean match = item.matches(itemToMatch);
                        // Is there an entry in the cache database?
                        if (this.owner.audioCacheService.hasEntry(url)) {
                            // Get the cache item.
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                            // Check the state.
                            if (cacheItem.persistent) {
                                // A persistent entry loses its persistent flag when caching is
                                // disallowed or its file is gone.
                                if (!persistAudio || !cachedFileExists(this.owner, cacheItem.filePath)) {
                                    this.owner.audioCacheService.setFlag(url, false);
                                    outdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Keep the downloaded file if it is still present.
                                if (persistAudio &&
                                        cachedFileExists(this.owner, cacheItem.filePath)) {
                                    // A finished download is marked persistent when caching is
                                    // allowed and the file is present; otherwise it is reset to
                                    // NONE. Either case counts as a change.
                                    this.owner.audioCacheService.setFlag(url, true);
                                } else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                outdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries for cacheable, non-live items are started while
                            // prefetching is allowed.
                            if (prefetchAudio && state == CacheItem.CacheState.QUEUED) {
                                // Start the download of a queued item.
                                if (item.isCacheable() && !item.source.isLive()) {
                                    this.owner.audioCacheService.downloadAudio(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !match)) {
                                // Mark the previous track as stopped.
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                outdated = true;
                            }
                        }
                        // Is the track playing in the service?
                        if (isPlaylistPlaying && match) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                outdated = true;
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                outdated = true;
                            }
                        }
                    }
                } else {
                    // Without the AudioService, only check the cached files.
                    int count = this.owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Is there an entry in the cache database?
                        if (this.owner.audioCacheService.hasEntry(url)) {
                            // Get the cache item.
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                            // Check the state.
                            if (cacheItem.persistent) {
                                if (!persistAudio || !cachedFileExists(this.owner, cacheItem.filePath)) {
                                    this.owner.audioCacheService.setFlag(url, false);
                                    outdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Keep the downloaded file if it is still present.
                                if (persistAudio &&
                                        cachedFileExists(this.owner, cacheItem.filePath)) {
                                    this.owner.audioCacheService.setFlag(url, true);
                                } else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                outdated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the raw AsyncTask can hand it to onPostExecute, which unboxes it.
            return new Boolean(outdated);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this
     * activity's playlist; everything else returns at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore Broadcasts from the service that do not
            // apply to the playlist loaded in this activity.
            if (!isPlaylistPlaying()) {
                return;
            }

            // Process the Broadcast data.
            if ("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.calratia.Don.Omar.Dutty.Love.extra.STATE");
                intent.getIntExtra(
                        "com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE",
                        0);

                // Set up the field views according to the state.
                AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(state);
                switch (value) {
                    case Preparing:
                        // Reset the track title.
                        if (audioService != null) {
                            // Preparing shows the service's title, the pause button and a zeroed
                            // progress before the new track reports any position.
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        // Show the pause button.
                        setPlayPauseVisible(true);
                        // Stop the blinker and show the current time.
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the progress elements.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Reset the progress elements.
                        refreshPlaybackUi();
                        // Show the pause button.
                        setPlayPauseVisible(true);
                        // Stop the blinker and show the current time.
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Show the play button.
                        setPlayPauseVisible(false);
                        // Blink the current time.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped looks the seek bar up again, because onStop may have cleared the
                    // reference, then resets progress and shows the play button.
                    case Stopped:
                        // Reset the progress elements.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show the play button.
                        setPlayPauseVisible(false);
                        // Stop the blinker and show the current time.
                        if (progressBlinker != null &&
                                currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it is "No track".
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                }

                // Refresh the main list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                runCacheSyncTask();
            } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar and elapsed time elements.
                if (seekBar != null) {
                    // The position from the broadcast is used directly; without a seek bar the
                    // time text is not updated either.
                    int position = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" text. A non-empty text arriving while the
                // service is stopped is blanked, unless the current title is already "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Keep the status text cleared while the service is stopped.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if (!"com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change redraws every row; the adapter reads each row's cache state
            // itself.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Runs a new CacheSyncTask in place of a running one, while the cache service is bound. */
    private void runCacheSyncTask() {
        if (this.cacheSyncTask != null) {
            // cancel(true) interrupts the old task, whose row loop also checks isCancelled, and a
            // new task reads the current playlist and services from scratch.
            this.cacheSyncTask.cancel(true);
        }
        if (this.audioCacheService != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    //-------------------------------------------------------------------
    // Playback state methods
    //-------------------------------------------------------------------

    private void startRefreshAnimation() {
        // With the menu item present the animation runs now; otherwise refreshPending defers it to
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared in both cases, so a menu created later does not start the
     * animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is enabled only while the
     * service plays this playlist; a track sets its bounds, position and times, and the one-second
     * updater is scheduled while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                // Without a track, progress returns to 0 and the total time keeps its earlier
                // text.
                if (audioService.hasTrack()) {
                    // Set the progress bar bounds.
                    this.seekBar.setMax(audioService.getDuration());

                    // Initialize the track title.
                    if (this.trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Set the current position.
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // Reset the current position.
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Initialize the time view.
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown, and the total is shown as "0:00".
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update the position every second.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset the current position.
                    this.seekBar.setProgress(0);
                }

                // Seek when the user drags the SeekBar.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromTouch) {
                                // Only user drags seek; progress set by the updater or broadcasts
                                // arrives with fromTouch false. The time text follows the drag
                                // even when the service plays another playlist.
                                if (fromTouch) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // The buttons follow the service's playing state whenever the seek bar is enabled.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds share text from an item's tags. A title with artist A, album B and year C gives "T
     * (A, B, C)"; missing tags drop out with their commas, as in "T (B)" for album alone. A URI is
     * appended after a space, an item without a title gives its URI alone, and the result is
     * always wrapped in the "listening to" string, even when empty.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String message = "";

        // Build the text that drives the "Now playing" field.
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                // Get the following attributes.
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Build the final string.
                if (hasArtist || hasAlbum || hasYear) {
                    message += title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (selectedItem.hasUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += selectedItem.uri;
                }
            } else {
                String file = selectedItem.uri;
                if (file != null && file.length() > 0) {
                    message = selectedItem.uri;
                }
            }
        }

        // Return the text.
        return getString(R.string.listening_to, message);
    }

    //-------------------------------------------------------------------
    // Interface methods
    //-------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the whole playlist to the service and starts at our current index, or
                // 0 without a playlist.
                case R.id.play:
                    // Play the content in the service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // Start playing the Playlist.
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra(
                                "com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX",
                                this.playlist != null ?
                                        this.playlist.getCurrentIndex() :
                                        0);
                        intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        // Log the user action.
                        String eventKey = eventKey();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause the AudioService
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    // Stop the AudioService.
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Go to the previous track.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Go to the next track.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (this.playlist != null) {
                        // MANUAL marks the advance as user-driven.
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                            R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                            R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the button toggles between
                    // SEQUENTIAL and SHUFFLE.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                                        R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                                        R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    //-------------------------------------------------------------------
    // View methods
    //-------------------------------------------------------------------

    private void setTotalTimeText(String text) {
        // These view setters look their view up on first use and cache it; a missing view leaves
        // the text unset without error.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        boolean isPlaylistPlaying = false;
        // The pause button shows only when playing and the service plays this playlist; for
        // example, a service playing another playlist keeps the play button visible here.
        isPlaylistPlaying = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when no title view is found, so the saved state and the
        // Stopped checks still see the latest text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolors the current drawable with the accent; SEQUENTIAL and any other
            // value reset the plain shuffle drawable in the secondary color.
            switch (value) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
            // repeat drawable, told apart by the secondary versus the accent color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the single shared Toast is created once,
        // given the new text and shown again.
        if (message != null) {
            if (message.length() > 0) {
                if (this.statusToast == null) {
                    this.statusToast = Toast.makeText(
                            this,
                            "",
                            Toast.LENGTH_SHORT);
                }
                if (this.statusToast != null) {
                    this.statusToast.setText(message);
                    this.statusToast.show();
                }
            }
        }
    }
}
