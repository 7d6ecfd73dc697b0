/*
 * Runs a playlist screen for audio tracks. A RecyclerView lists the tracks, and a bound
 * AudioService plays them through start intents and direct calls. A bound AudioCacheService's
 * per-track entries are kept in step with the files on disk and with playback. An expandable
 * playlist is loaded or expanded by Audio352715_PlaylistManager, which returns it through a static
 * holder and a local broadcast; any other playlist is built from resource arrays. onStart binds
 * both services and registers four receivers, and onStop undoes all of it, so the code in between
 * checks for a null service. Repeat and shuffle modes live in shared preferences.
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

/**
 * Acts as its own click, track-click and track-context listener. refreshPlaylistAdapter creates
 * the playlist adapter with this activity, so row taps arrive in onTrackClick and row long-presses
 * arrive in onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio352715 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance of this class; isParentReachable is its only use here.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  /**
   * -1 means not yet resolved. onCreate fills it once from ResourceResolver, and the share paths
   * use it for the fallback text that names the app.
   */
  int appLabelRes = -1;
  private Audio352715.AudioServiceReceiver audioServiceReceiver;
  private Audio352715.SetRingtoneReceiver setRingtoneReceiver;
  private Audio352715.PlaylistManagerReceiver playlistManagerReceiver;
  private Audio352715.AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  /**
   * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop. serviceBinding
   * is set as soon as bindService is called, so together the two flags tell a pending bind from a
   * live one.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Background pass that reconciles cache entries. At most one runs, because runCacheStateTask
   * cancels the previous one and onStop cancels and drops it.
   */
  private Audio352715.CacheStateTask cacheStateTask;
  /**
   * Overwritten in each onStart from PodcastPreferences.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView timeTotalView;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  /**
   * Replaced in applyToolbarColors once the toolbar theme or a swatch supplies a color. The play,
   * pause and skip buttons, both time texts and the title use it, and active shuffle or repeat
   * indicators switch to it.
   */
  private int primaryColor = -536870913;
  /**
   * Color of inactive shuffle and repeat indicators. It starts equal to primaryColor and becomes
   * the theme's secondary color when a toolbar theme resolves.
   */
  private int tintColor = -536870913;
  /**
   * These four flags gate the context-menu entries built in onCreateTrackContextMenu, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true the share menu item is forced into the toolbar; when false it is removed from the
   * menu.
   */
  private boolean shareAsAction = true;
  /**
   * Flipped on every blinker tick; false makes the next tick hide the current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Held only while the options menu exists with a refresh item, so startRefreshAnimation can
   * expand its action view; null otherwise.
   */
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * The track whose info lookup dialog 3 is about to start or is running. It is written to the
   * saved state, and a restored value makes onCreate load the playlist with a zero age limit.
   */
  AudioItem pendingItem;
  private View trackInfoView;
  /**
   * Compared by isNewUrl before a live-stream metadata request; here it is only restored from and
   * written to the saved state under its own key.
   */
  volatile String lastFailedUrl;
  /**
   * The running lookup task. showTrackInfo, dismissLoadingState and the progress dialog's cancel
   * listener clear it, and onDestroy cancels it.
   */
  TrackInfoTask currentTask;
  boolean showingTrackInfo;
  /**
   * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
   * reapplied in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * With pendingPermissionCode, carries a ringtone request across permission dialogs and the
   * system settings screen. The request code is the context-menu group (1, 2 or 3) and
   * pendingPermissionCode holds the playlist position; both are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionCode = -1;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedInstance;
  private String statusText;
  /**
   * Display rotation recorded in onCreate; -1 when no display was found.
   */
  private int rotationValue = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
   * refreshPlaylistAdapter or onServiceConnected first sees both a playlist and a bound service
   * consumes it.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there.
   * It moves dialog changes out of task callbacks and out of onPrepareDialog.
   */
  private final Handler handler = new Handler();
  /**
   * These six strings feed the track-info dialog in onPrepareDialog. fillTrackInfo writes them,
   * and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Whether the playlist comes from Audio352715_PlaylistManager instead of the resource arrays; it
   * decides saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * A refresh animation requested before the menu item existed; onCreateOptionsMenu replays it.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps its refresh item; true for expandable playlists.
   */
  private boolean refreshAction;
  private PlaylistLoadTask playlistLoadTask;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service itself, so the activity can call the service
      // directly and not only through start intents.
      Audio352715.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio352715.this.serviceBound = true;
      Audio352715.this.refreshPlaybackUi();
      // If the service is already paused, the time display blinks so the UI matches a paused
      // player after rebinding.
      if (Audio352715.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio352715.this.blinker != null) {
        Audio352715.this.blinker.start();
      }

      // Reconciles the two playlists. A service holding a non-empty playlist that isSameAs the
      // local one wins, so the list shows the service's instance with its current index. A service
      // holding nothing, or an empty playlist, is given the local one. A service busy with a
      // different playlist is left alone.
      if (Audio352715.this.playlist != null && Audio352715.this.audioService != null) {
        Playlist playlist = Audio352715.this.audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (Audio352715.this.playlist.isSameAs(playlist)) {
            Audio352715.this.playlist = playlist;
            // startPosition 0 and autoStart false stop the hand-over from starting or resuming
            // playback by itself. Playback begins only from a play intent or from the user.
            Audio352715.this.audioService.startPosition = 0;
            Audio352715.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio352715.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          Audio352715.this.audioService.setPlaylist(Audio352715.this.playlist);
          Audio352715.this.audioService.startPosition = 0;
          Audio352715.this.audioService.setAutoStart(false);
        }

        // An explicit track from the launching intent wins over the generic autoplay flag. Both
        // are cleared so the autoplay fires once per launch, not on every rebind. As in
        // refreshPlaylistAdapter, the track starts only on a stopped service, or one paused on
        // another playlist.
        if (Audio352715.this.autoPlayTrack >= 0) {
          if (Audio352715.this.audioService.isStopped() || Audio352715.this.audioService.isPaused()
              && !Audio352715.this.playlist.isSameAs(Audio352715.this.audioService.getPlaylist())) {
            Audio352715.this.playTrack(Audio352715.this.autoPlayTrack);
          }
          Audio352715.this.autoPlayTrack = -1;
          Audio352715.this.autoPlayPending = false;
        } else if (Audio352715.this.autoPlayPending) {
          Audio352715.this.playTrack(0);
          Audio352715.this.autoPlayPending = false;
        }
      }

      // The indicators are read from the saved preferences, not from the service, so they match
      // what the menus show.
      Audio352715.this.updateRepeatAndShuffleIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // serviceBinding stays true here, so onStart does not bind again but onStop still unbinds
      // this connection.
      Audio352715.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Same binder pattern as the audio service: the service instance is taken from the binder's
      // reference.
      Audio352715.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio352715.this.cacheBound = true;
      // The current cache file is chosen first, then the file named after this class goes to
      // mergeAndDelete, and only then does the reconciliation pass run, so it sees the merged
      // entries. runCacheStateTask needs audioCacheService, which is why the pass follows the
      // assignment.
      Audio352715.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio352715.this.audioCacheService.mergeAndDelete("Audio352715_cache.dat");
      Audio352715.this.runCacheStateTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio352715.this.cacheBound = false;
      Audio352715.this.playlistLoadTask = null;
    }
  };
  /**
   * Runs once per BlinkTimer tick while the service is paused, toggling the current-time text
   * between visible and invisible. Since blinkVisible starts false, the first tick hides it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audio352715.this.timeCurrentView != null) {
        if (Audio352715.this.blinkVisible) {
          Audio352715.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Audio352715.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }

        Audio352715.this.blinkVisible = !Audio352715.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second to move the seek bar and the elapsed-time text. It reschedules
   * itself only while the service reports playing, so the loop ends on pause or stop;
   * refreshPlaybackUi restarts it.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Audio352715.this.audioService != null && Audio352715.this.seekBar != null) {
        int position = Audio352715.this.audioService.getPosition();
        // A position of -1 means the service has none. The text then reads 0:00 and the bar gets
        // -1, which ProgressBar clamps to its minimum.
        if (position != -1) {
          Audio352715.this.seekBar.setProgress(position);
          Audio352715.this.setCurrentTimeText(TimeFormat.format(position));
        } else {
          Audio352715.this.seekBar.setProgress(position);
          Audio352715.this.setCurrentTimeText("0:00");
        }

        if (Audio352715.this.audioService.isPlaying()) {
          Audio352715.this.seekBar.postDelayed(Audio352715.this.progressRunnable, 1000L);
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    // Delegated to the shared checker with this activity and the fixed argument shown.
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio352715_activity_title);
  }

  @Override
  protected void setContentView() {
    // Called by the base class. The controls stub and the recycler used by onCreate come from this
    // layout.
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onStart registers the four receivers through this local broadcast manager, so it must exist
    // first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio352715_activity_title);
    // The controls are inflated into the stub's place. setInflatedId(-1) passes View.NO_ID, so the
    // inflated root keeps the id from its own layout. A null result hides the stub.
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View innerView = stub.inflate();
      if (innerView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // playButton and pauseButton are cached in fields because updatePlayPauseButtons swaps their
    // visibility. The other buttons are only wired to onClick.
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)this.findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // There is no null check, so audio_main must contain the recycler; later code such as
    // playTrack also dereferences recyclerView directly.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appLabelRes == -1) {
      this.appLabelRes = ResourceResolver.getAppLabelRes(this);
    }

    // Set when a track-info lookup was in progress at save time; it forces a zero age limit on the
    // playlist load below.
    boolean hasPendingStates = false;
    // Restores what onSaveInstanceState wrote; each key here must match the one used there.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        hasPendingStates = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The last title line is shown again at once, before any service is bound.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // Read on every onCreate, including recreation, so a recreated activity with the same intent
      // asks for the same track again.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared here, so on this path only autoPlayTrack can start playback. The track-0 fallback
    // fires only if autoPlayPending is set later.
    this.autoPlayPending = false;
    // If the manager is already loading or expanding, its broadcast will deliver the playlist and
    // nothing is started here. Otherwise an expandable playlist is loaded from the saved file,
    // while a fixed one is built at once from the four resource arrays.
    if (!Audio352715_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352715_track_types, R.array.Audio352715_track_files);
      if (this.playlistExpandable) {
        this.refreshAction = true;
        // 86400000 ms is 24 x 60 x 60 x 1000, one day. A shown or pending track-info dialog makes
        // the limit 0 instead.
        long maxAgeMillis = 86400000L;
        if (this.showingTrackInfo || hasPendingStates) {
          maxAgeMillis = 0L;
        }

        this.loadPlaylist(maxAgeMillis);
      } else {
        // The name, load mode and owner class match those in expandPlaylist, so both paths
        // identify the playlist the same way; repeat and shuffle come from the saved preferences.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio352715/playlist_823678_633959_352715";
        Playlist.Builder playlistBuilder = builder.withResources(this,
            R.array.Audio352715_track_files,
            R.array.Audio352715_track_titles,
            R.array.Audio352715_track_descriptions,
            R.array.Audio352715_track_types);
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        this.playlist = playlistBuilder.build();
        // The service is usually not bound yet, so any autoplay waits for onServiceConnected,
        // which sees this same playlist.
        this.refreshPlaylistAdapter();
      }
    } else {
      // After recreation the restored flags are kept; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352715_track_types, R.array.Audio352715_track_files);
        this.refreshAction = this.playlistExpandable;
      }

      // The menu does not exist yet in onCreate, so this only sets refreshPending;
      // onCreateOptionsMenu starts the animation.
      if (Audio352715_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys on this screen change the music volume.
    this.setVolumeControlStream(3);
    AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotationValue = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the colors from the toolbar theme.
    this.applyToolbarColors(-1);
  }

  /**
   * An accentColor of -1 means no override: the primary color then comes from the toolbar theme,
   * or keeps its previous value when no theme resolves. Because -1 is also opaque white as an ARGB
   * int, a white override takes the same path.
   */
  private void applyToolbarColors(int accentColor) {
    if (accentColor == -1) {
      int themeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarTheme(this, themeId));
      }
    } else {
      this.primaryColor = accentColor;
    }

    // The tint starts as the primary color and becomes the theme's secondary color, derived from
    // the primary, whenever a toolbar theme resolves.
    this.tintColor = this.primaryColor;
    int currentThemeId = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
    if (currentThemeId != 0) {
      this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarTheme(this, currentThemeId), this.primaryColor);
    }

    // Each view is looked up again and skipped when absent, so this works whether or not the
    // controls stub inflated.
    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    textView = (TextView)this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

    imageView = (ImageView)this.findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)this.findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.primaryColor);
    }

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
  protected void onToolbarSwatchReady(int overrideBackground, int textColor) {
    // -1 means the swatch gave no background. The controls bar then keeps its color, while the
    // text color is still applied.
    if (overrideBackground != -1) {
      this.toolbarColor = overrideBackground;
      LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(textColor);
  }

  private static String getEventName() {
    // Always yields "audio_event".
    String eventName = "Audio".toLowerCase() + "_event";
    return eventName;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Re-read on every start, so a change made on another screen applies when the user returns.
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // Both flags are checked so that a bind already in flight, from onStart or playTrack, is not
    // repeated.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.START", null, this, AudioService.class);
      // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
      intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.serviceConnection, 1);
    }

    // The cache service is bound with the same flag; cacheConnection sets cacheBound when it
    // connects.
    if (!this.cacheBound) {
      this.bindService(new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.START", null, this, AudioCacheService.class),
          this.cacheConnection, 1);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so registrations stay balanced across start and stop.
    if (this.audioCacheServiceReceiver == null) {
      this.audioCacheServiceReceiver = new Audio352715.AudioCacheServiceReceiver();
      IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new Audio352715.AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new Audio352715.SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new Audio352715.PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // On a first start this runs before any connection arrives. With no service the seek bar stays
    // disabled until onServiceConnected calls this again.
    this.refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists come from the manager. An EXPANDED status starts another
    // expansion, a SAVED status reloads the saved file with the one-day limit, and any other
    // status leaves the playlist alone.
    if (this.playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio352715_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 86400000L;
        this.loadPlaylist(maxAgeMillis);
      }
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // refreshPlaylistAdapter reads the saved scroll index back when the list is shown again.
    this.savePlaylistPosition();
    // During a configuration change onRetainCustomNonConfigurationInstance runs after onPause and
    // sets this back to true.
    this.retainedInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding, since that run writes the file
    // itself.
    if (this.playlistExpandable && !Audio352715_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // The pass reads the activity's playlist and services off the main thread, so it is cancelled
    // before they are unbound.
    if (this.cacheStateTask != null) {
      this.cacheStateTask.cancel(true);
      this.cacheStateTask = null;
    }

    // serviceBinding is reset together with serviceBound so that onStart binds again. A bind whose
    // connection has not arrived, or was lost, is undone as well.
    if (this.serviceBinding) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    // audioCacheService is dropped so later code sees the service as gone; the context menu then
    // falls back to start intents, and hasCachedFile reports false.
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.audioCacheService = null;
    }

    if (this.audioCacheServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Nulling these forces a fresh lookup after a restart. A null trackTitleView also makes
    // refreshPlaybackUi write the service's current title again.
    this.trackTitleView = null;
    this.seekBar = null;
    // This also clears refreshPending, so a menu rebuilt later does not restart the animation.
    this.stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // When state is being saved, onSaveInstanceState runs before onDestroy, so clearing
    // pendingItem here does not remove it from the saved state.
    if (this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is written only when present; otherwise onCreate reads null.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll position is captured only while the track-info dialog is showing. Otherwise no
    // value is written and onCreate reads 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.refreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void expandPlaylist() {
    // The application context is used so the service intent does not hold this activity.
    Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352715_PlaylistManager.class);
    // An empty playlist shell carrying name, modes and owner goes to the manager through its
    // static holder. The manager fills it from the four resource ids below and reports
    // PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. SAVE_AFTER_EXPANDING asks it to write the
    // result to the same file that loadPlaylist reads.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Audio352715/playlist_823678_633959_352715";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.ownerClass = this.getClass().getName();
    Audio352715_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352715_track_files);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352715_track_titles);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352715_track_descriptions);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352715_track_types);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio352715_playlist.json");
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
    // status.
    this.startRefreshAnimation();
  }

  private void refreshPlaylistAdapter() {
    if (this.recyclerView != null) {
      // The first call creates the adapter, passing this activity for the context and both
      // listeners. Later calls swap the playlist into the existing adapter.
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352715));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      // getPreferences(0) is the private per-activity file that savePlaylistPosition writes. With
      // no saved index the list scrolls to 0.
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      // Autoplay needs both a playlist and a bound service. When either is missing the flags stay
      // set for onServiceConnected.
      if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
          boolean isPlaylistAlreadyPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
          // && binds tighter than ||, so this reads stopped || (paused && other playlist). A
          // service paused on this very playlist stays paused, and the flags are still cleared.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistAlreadyPlaying) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.autoPlayPending = false;
        } else {
          if (!this.autoPlayPending) {
            return;
          }

          boolean isPlaylistAlreadyPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylistAlreadyPlaying) {
            this.playTrack(0);
          }

          this.autoPlayPending = false;
        }
      }

    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  private void playTrack(int position) {
    // The cursor moves even when the item lookup below fails or no service is bound, so the list
    // can highlight the chosen row.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item comes from the adapter, not the playlist. A missing adapter or item means nothing
    // is sent to the service.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoStart(false);
      // Playback is started with startService, so the service keeps running after this activity
      // unbinds; the track index travels in the intent.
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", position);
      this.startService(intent);
      // Cleared so refreshPlaybackUi writes the new track's title.
      this.trackTitleView = null;
      // If no connection exists yet, the same intent is used to bind, and onServiceConnected then
      // refreshes the UI.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.serviceConnection, 1);
      } else {
        this.refreshPlaybackUi();
      }
    }

  }

  private SharedPreferences getSettingsPrefs() {
    // Mode 0 is Context.MODE_PRIVATE; this file holds REPEAT_MODE and PLAYLIST_MODE.
    return this.getSharedPreferences("com.calratia.Don.Omar.Dutty.Love.AudioActivity", 0);
  }

  /**
   * Applies the mode to the service, the local playlist, the indicator and the preferences, in
   * that order. The preference stores the enum name, which getRepeatMode reads back with valueOf,
   * and commit writes synchronously. A null or empty code shows no toast, which is how the options
   * menu changes the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String code) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = this.getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (code != null && code.length() > 0) {
      this.showToast(code);
    }

  }

  /**
   * The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
   * reshuffled only when its order now differs from the local one, or when there is no local one.
   * If both are the same object, as after onServiceConnected adopts the service's playlist, the
   * first shuffle already reordered it, so it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String code) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = this.getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (code != null && code.length() > 0) {
      this.showToast(code);
    }

  }

  /**
   * The preference defaults to OFF's name. Enum.valueOf never returns null and throws
   * IllegalArgumentException for an unknown name, so the fallback chain below is reached only when
   * no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getSettingsPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = this.getSettingsPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void savePlaylistPosition() {
    if (this.layoutManager != null) {
      // -1 (RecyclerView.NO_POSITION) means no row is fully visible, as in an empty list, so 0 is
      // stored instead.
      int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstVisibleIndex);
          // The playback state is stored by enum name, together with the current index.
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          edit.commit();
        }
      }

    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the share item in the toolbar with its
    // icon.
    if (this.shareAsAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A refresh requested before the menu
    // existed starts now that the item is held.
    if (this.refreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshPending) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int id;
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem submenuItem = subMenu.findItem(id);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // OFF and unknown modes check the "off" entry; ONE_TRACK sets its id and ends at the
        // default break.
        id = R.id.repeat_mode_off;
        switch(repeatMode) {
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
        default:
          break;
        }

        MenuItem submenuItem = subMenu.findItem(id);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch(id) {
    // Always answers with a toast; no track is located.
    case R.id.goto_current_track:
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.refresh:
      handled = true;
      // The scroll position is saved first, so the rebuilt list can return to it.
      this.savePlaylistPosition();
      this.expandPlaylist();
      getEventName();
      this.getActivityTitleForAnalytics();
      break;
    // The three repeat entries act only when a playlist exists. Otherwise handled stays false and
    // the item goes to the base class.
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        handled = true;
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        handled = true;
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        handled = true;
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.share:
      handled = true;
      // With a service track, the text is its title wrapped by listening_to, unless the title is
      // empty or the no_track text, followed by the item URI after a space. For title T and URI U
      // that gives listening_to formatted with T, then a space and U. Without a service track the
      // playlist's current item is used, and an empty result falls back to listening_to with the
      // app label.
      String trackTitle = "";
      if (this.audioService != null && this.audioService.hasTrack()) {
        trackTitle = this.audioService.getTrackTitle();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
          trackTitle = this.getString(R.string.listening_to, trackTitle);
        } else {
          trackTitle = "";
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasUri()) {
          if (trackTitle.length() > 0) {
            trackTitle = trackTitle + " ";
          }

          trackTitle = trackTitle + currentItem.uri;
        }
      } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        trackTitle = this.buildNowPlayingText(this.playlist.getCurrentItem());
      }

      if (trackTitle.length() == 0) {
        trackTitle = this.getString(R.string.listening_to, ResourceResolver.getLabel(this, this.appLabelRes));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
      this.startActivity(intent);
      break;
    // The shuffle entries leave handled false, so after setShuffleMode runs the item also goes to
    // the base class, whose result is returned.
    case R.id.shuffle_mode_off:
      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      handled = true;
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    default:
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlaylistPlaying() {
    // True whenever the service holds a playlist that isSameAs the local one, whether it is
    // playing, paused or stopped. The receivers, seek bar and skip buttons use it to tell whether
    // the service is working on this screen's list.
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Every entry uses the row position as its item id and its action as its group id, so
    // onContextItemSelected can recover both. The groups are 6 track info, 1 ringtone, 2
    // notification sound, 3 alarm sound and 4 share; the ringtone entry also needs a cellular
    // radio.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled && this.hasCellularRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position set when the menu was built. -1 marks items from other
    // menus, which go to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    } else {
      int groupId = item.getGroupId();
      boolean handled = false;
      String title;
      Intent sendIntent;
      switch(groupId) {
      // Groups 1 to 3 first need permission to write system settings, then storage permission. The
      // group number doubles as the permission request code and is mapped to a ringtone type
      // later.
      case 1:
        if (this.ringtoneEnabled) {
          if (this.canWriteSettings()) {
            this.handleStoragePermission(1, position);
          } else {
            this.handleWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (this.canWriteSettings()) {
            this.handleStoragePermission(2, position);
          } else {
            this.handleWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (this.canWriteSettings()) {
            this.handleStoragePermission(3, position);
          } else {
            this.handleWriteSettingsPermission(3, position);
          }
        }
        break;
      // The shared text is the item's formatted now-playing text, or the app-label text when that
      // is empty; failures are shown as toasts.
      case 4:
        if (this.shareEnabled) {
          sendIntent = null;
          if (this.playlist != null) {
            AudioItem sendItem = this.playlist.getItem(position);
            if (sendItem != null) {
              title = this.buildNowPlayingText(sendItem);
              if (title.length() == 0) {
                title = this.getString(R.string.listening_to, ResourceResolver.getLabel(this, this.appLabelRes));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            this.startActivity(sendIntent);
          }
        }
        break;
      default:
        switch(groupId) {
        // Group 11 downloads a cacheable, non-live track and plays it when done. A play intent
        // carrying the index, playlist id, manager prefix and title is wrapped in a PendingIntent,
        // along with a second PendingIntent that reloads the saved playlist. Each PendingIntent
        // gets its own request code from RequestCodes. The bound cache service is asked directly;
        // otherwise the download starts through a start intent with autoplay extras.
        case 11:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
              int requestCode = RequestCodes.next();
              Playlist cachePlaylist = this.playlist;
              title = audioItem.title;
              sendIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.audio.action.PLAY", null, this, AudioService.class);
              sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", position);
              sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
              if (cachePlaylist != null) {
                sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_ID", cachePlaylist.id);
              }

              sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_MANAGER_PREFIX", Audio352715_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TITLE", title);
              }

              Intent loadIntent = Audio352715_PlaylistManager.createLoadIntent(this, "Audio352715_playlist.json");
              sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playIntent = PendingIntent.getService(this, requestCode, sendIntent, 0);
              if (playIntent != null) {
                if (this.audioCacheService != null) {
                  this.audioCacheService.requestDownload(audioItem.uri, false, true, playIntent);
                } else {
                  Intent downloadIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY_INTENT", playIntent);
                  this.startService(downloadIntent);
                }

                getEventName();
                this.getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Group 12 downloads without playing, under the same cacheable and non-live check. Group
        // 13 needs the bound cache service to cancel.
        case 12:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.downloadAudio(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
              }
            }
          }
          break;
        case 13:
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              this.audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the row, like a row tap.
        case 14:
          this.playTrack(position);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case 15:
          this.playTrack(position);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        // Groups 16 and 17 pause or stop only when the service is on this playlist and the row is
        // playable. startPosition and autoStart are reset first, as in the other hand-overs.
        case 16:
          if (this.audioService != null && this.playlist != null) {
            handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position);
            if (handled) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null) {
            handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position);
            if (handled) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
          }
          break;
        // Group 18 rewinds. When the service is on this playlist it seeks to 0 and the cache total
        // for the row's URI is zeroed; otherwise only the cache total is zeroed, and only if the
        // cache service is bound. Rows are redrawn when either happened.
        case 18:
          if (this.audioService != null && this.playlist != null) {
            handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position);
            if (handled) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoStart(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setTotal(this.playlist.getUri(position), 0);
              }

              handled = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setTotal(this.playlist.getUri(position), 0);
              handled = true;
            }

            if (handled) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Group 19 deletes the cached copy, directly or through a DELETE start intent when the
        // cache service is not bound.
        case 19:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCached(audioItem.uri);
              } else {
                sendIntent = new Intent("com.calratia.Don.Omar.Dutty.Love.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                sendIntent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.FROM_URI", audioItem.uri);
                this.startService(sendIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
        }
        break;
      // Group 6 stores the row's item and opens dialog 3, and onPrepareDialog starts the lookup.
      // Case order in a switch does not matter, so this case is reached directly.
      case 6:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            audioItem.source.isLive();
            this.pendingItem = audioItem;
            this.showDialog(3);
          }
        }
      }

      // Every group id that reaches here reports the item as consumed, even when a guard skipped
      // the action.
      return true;
    }
  }

  private void handleStoragePermission(int requestCode, int position) {
    // The pair is stored before any dialog so the rationale dialog, onRequestPermissionsResult and
    // onActivityResult can resume with the same row.
    this.pendingRequestCode = requestCode;
    this.pendingPermissionCode = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showPermissionDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch(whichButton) {
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only the
                // positive button goes on to request the permission; every other outcome drops the
                // pending pair.
                case -1:
                  ActivityCompat.requestPermissions(Audio352715.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio352715.this.pendingRequestCode);
                  break;
                case -2:
                  Audio352715.this.pendingRequestCode = -1;
                  Audio352715.this.pendingPermissionCode = -1;
                  break;
                default:
                  Audio352715.this.pendingRequestCode = -1;
                  Audio352715.this.pendingPermissionCode = -1;
                }

              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio352715.this.pendingRequestCode = -1;
                Audio352715.this.pendingPermissionCode = -1;
              }
            });
      } else {
        // Without a rationale the request goes straight to the system, and the result arrives in
        // onRequestPermissionsResult with requestCode.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // When already granted, groups 1, 2 and 3 map to ringtone types 1, 2 and 4. These are the
      // values RingtoneManager uses for ringtone, notification and alarm, as getRingtoneTypeName
      // also shows.
      switch(requestCode) {
      case 1:
        this.setAsRingtone(position, 1);
        break;
      case 2:
        this.setAsRingtone(position, 2);
        break;
      case 3:
        this.setAsRingtone(position, 4);
        break;
      default:
        break;
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionCode = -1;
    }

  }

  /**
   * One listener serves both buttons and tells them apart by the button value. Dismissing the
   * dialog, for example with back, goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Uses the position stored before the request. An empty grantResults, as for an interrupted
    // request, or a denial sets nothing. The pending pair is cleared for every request code,
    // including codes passed to the base class.
    switch(requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsRingtone(this.pendingPermissionCode, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsRingtone(this.pendingPermissionCode, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setAsRingtone(this.pendingPermissionCode, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingPermissionCode = -1;
  }

  /**
   * The positive button opens the system screen for this package's write-settings permission with
   * request code 50. onActivityResult checks the permission again when the user returns.
   */
  private void handleWriteSettingsPermission(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingPermissionCode = position;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -1:
              Intent writeSystemsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              writeSystemsIntent.setData(Uri.parse("package:com.calratia.Don.Omar.Dutty.Love"));
              Audio352715.this.startActivityForResult(writeSystemsIntent, 50);
              break;
            case -2:
              Audio352715.this.pendingRequestCode = -1;
              Audio352715.this.pendingPermissionCode = -1;
              break;
            default:
              Audio352715.this.pendingRequestCode = -1;
              Audio352715.this.pendingPermissionCode = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio352715.this.pendingRequestCode = -1;
        Audio352715.this.pendingPermissionCode = -1;
      }
    });
  }

  private boolean canWriteSettings() {
    // The write-settings permission exists from API 23 on; older versions always report true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Clears the lookup fields at once, then posts the dialog swap to the main-thread handler. The
   * fields are filled before showDialog(2) because onPrepareDialog reads them, and
   * showingTrackInfo must be true or onPrepareDialog fills nothing. removeDialog(3) drops the
   * progress dialog, so the next lookup builds a fresh one.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio352715.this.removeDialog(3);
          Audio352715.this.fillTrackInfo(item, result);
          Audio352715.this.trackInfoScrollY = 0;
          Audio352715.this.showingTrackInfo = true;
          Audio352715.this.showDialog(2);
          Audio352715.this.isNewUrl(item.uri);
        }
      });
    }
  }

  /** Ends a track-info lookup: nothing is left to cancel. */
  void dismissLoadingState() {
    this.currentTask = null;
    this.pendingItem = null;
  }

  /** The title shown for a track whose tags and playlist give none. */
  void applyTrackInfoText() {
    if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
      this.trackInfoTitle = this.getString(R.string.track_has_no_title);
    }
  }

  /** A new track-info dialog opens at its top. */
  void resetPlaybackInfo() {
    this.trackInfoScrollY = 0;
  }

  /**
   * True only for a non-null value that differs from lastFailedUrl.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(this.lastFailedUrl);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
    case 2:
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
      // and scroll view. Both closing paths clear showingTrackInfo.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              Audio352715.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Audio352715.this.showingTrackInfo = false;
            }
          }).create();
      break;
    case 3:
      // Cancelling the progress dialog cancels the running lookup and removes the dialog. With no
      // running task, the cancel leaves pendingItem as it is.
      ProgressDialog pDialog = new ProgressDialog(this);
      dialog = pDialog;
      pDialog.setMessage(this.getString(R.string.getting_track_info));
      pDialog.setIndeterminate(true);
      pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Audio352715.this.currentTask != null) {
            Audio352715.this.currentTask.cancel(true);
            Audio352715.this.currentTask = null;
            Audio352715.this.pendingItem = null;
            Audio352715.this.removeDialog(3);
          }

        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Nothing is filled unless showTrackInfo or a restored state has marked the dialog as
      // showing.
      if (!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }

      TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
          titleTextView.setText(this.trackInfoTitle);
        } else {
          titleTextView.setText(this.getString(R.string.track_has_no_title));
        }
      }

      // Each of the next five sections follows one rule: a non-empty field shows its heading,
      // divider line and text, and an empty or null field hides all three. fillTrackInfo always
      // sets artist, album and year to empty strings, so those sections appear only with values
      // restored from saved state.
      View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.VISIBLE);
        }

        if (artistLineView != null) {
          artistLineView.setVisibility(View.VISIBLE);
        }

        if (artistTextView != null) {
          artistTextView.setText(this.trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(View.GONE);
        }

        if (artistLineView != null) {
          artistLineView.setVisibility(View.GONE);
        }

        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }

      View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.VISIBLE);
        }

        if (albumLineView != null) {
          albumLineView.setVisibility(View.VISIBLE);
        }

        if (albumTextView != null) {
          albumTextView.setText(this.trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(View.GONE);
        }

        if (albumLineView != null) {
          albumLineView.setVisibility(View.GONE);
        }

        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }

      View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.VISIBLE);
        }

        if (yearLineView != null) {
          yearLineView.setVisibility(View.VISIBLE);
        }

        if (yearTextView != null) {
          yearTextView.setText(this.trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(View.GONE);
        }

        if (yearLineView != null) {
          yearLineView.setVisibility(View.GONE);
        }

        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.VISIBLE);
        }

        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.VISIBLE);
        }

        if (shoutcastTextView != null) {
          shoutcastTextView.setText(this.trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(View.GONE);
        }

        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.GONE);
        }

        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }

      View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(View.VISIBLE);
        }

        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(View.VISIBLE);
        }

        if (descriptionTextView != null) {
          descriptionTextView.setText(this.trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);
          // The scroll restore is posted so it runs after the dialog has laid out the text; it
          // happens only when a description is shown.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audio352715.this.trackInfoScrollY);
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

        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Live streams are looked up through MetadataFetchTask only when the URI differs from
      // lastFailedUrl. Otherwise the dialog opens with an empty result.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (this.isNewUrl(item.uri)) {
            this.pendingItem = item;
            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio352715_TrackResultAdapter(this, item));
            this.currentTask = metadataFetchTask;
            metadataFetchTask.execute(new String[]{item.uri});
          } else {
            this.showTrackInfo(item, LoadResult.empty());
          }
        } else {
          // Non-live items are read from the app's assets or from a local path, each by its own
          // task reporting to Audio352715_TrackInfoHandler.
          this.pendingItem = item;
          TrackInfoListener listener = new Audio352715_TrackInfoHandler(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.currentTask = assetTask;

            try {
              String assetPath = item.uri;
              // A non-empty playlist folder is prefixed: folder music with URI a.mp3 opens
              // music/a.mp3.
              String folder = this.playlist.folder;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }

              AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
              assetTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              // A missing asset clears the lookup fields and posts a task that shows the dialog
              // without tag data.
              e.printStackTrace();
              this.currentTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio352715_EmptyTrackInfoTask(this, item));
              }
            }
          } else {
            LocalInfoTask localTask = new LocalInfoTask(listener);
            this.currentTask = localTask;
            localTask.execute(new String[]{item.uri});
          }
        }
      } else if (this.handler != null) {
        // With no pending item the progress dialog is removed. The removal is posted because this
        // runs while that same dialog is being prepared.
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            Audio352715.this.removeDialog(3);
          }
        });
      }
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. If the permission is now
    // granted and a request is pending, the flow continues to the storage step; otherwise the
    // pending pair is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
          this.handleStoragePermission(this.pendingRequestCode, this.pendingPermissionCode);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasCellularRadio() {
    TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A device with no telephony manager is
    // treated as having a radio.
    return manager == null || manager.getPhoneType() != 0;
  }

  private void setAsRingtone(int position, int type) {
    String state = Environment.getExternalStorageState();
    // "mounted" is Environment.MEDIA_MOUNTED; any other storage state is refused with a toast
    // naming the ringtone type.
    if ("mounted".equals(state)) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }

        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
          } else if (this.hasCellularRadio() || type != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

  }

  private String getRingtoneTypeName(int type) {
    String name;
    // Only 1, 2 and 4 are valid, and the default clause throws for anything else. Placing the
    // default before case 4 does not change which case matches.
    switch(type) {
    case 1:
      name = this.getString(R.string.ringtone);
      break;
    case 2:
      name = this.getString(R.string.notification_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case 4:
      name = this.getString(R.string.alarm_sound);
    }

    return name;
  }

  /**
   * Starts from the title and adds album, artist and year in parentheses, in that order,
   * comma-joined and only those present. The URI follows after a space when the item has one. For
   * title Song, artist Band and year 1999 with no album, this gives Song (Band, 1999). An item
   * without a title uses its URI alone, a null item gives an empty string, and the result is
   * always wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }

        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }

        if (year != null && year.length() > 0) {
          hasYear = true;
        }

        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying = title + " (";
          if (hasAlbum) {
            nowPlaying = nowPlaying + album;
            if (hasArtist) {
              nowPlaying = nowPlaying + ", " + artist;
            }

            if (hasYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          } else if (hasArtist) {
            nowPlaying = nowPlaying + artist;
            if (hasYear) {
              nowPlaying = nowPlaying + ", " + year;
            }
          } else if (hasYear) {
            nowPlaying = nowPlaying + year;
          }

          nowPlaying = nowPlaying + ")";
        } else {
          nowPlaying = title;
        }

        if (item.hasUri()) {
          String uri = item.uri;
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }

          nowPlaying = nowPlaying + uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    String nowPlayingText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
    return nowPlayingText;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the whole playlist to the service and starts at the playlist's current index,
      // or 0 when there is no playlist.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int startIndex = 0;
          if (this.playlist != null) {
            startIndex = this.playlist.getCurrentIndex();
          }

          intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.TRACK_INDEX", startIndex);
          intent.putExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is on this playlist, skipping is left to the service. Otherwise only
        // the local cursor moves and the list is redrawn, without starting playback.
        if (this.isPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isPlaylistPlaying()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes. The repeat button cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch(repeatMode) {
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * Without the menu item, the request is kept in refreshPending and replayed by
   * onCreateOptionsMenu. Expanding the item's action view is what shows the animation.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.expandActionView();
      this.refreshPending = false;
    } else {
      this.refreshPending = true;
    }

  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.collapseActionView();
    }

    this.refreshPending = false;
  }

  private void refreshPlaybackUi() {
    // Looked up on every call because onStop nulls it. The bar is enabled only while the service
    // is on this playlist; otherwise it is disabled and left as it was.
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && this.isPlaylistPlaying()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          // The bar's maximum is the track duration, so progress and seek positions share the
          // service's unit.
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is written only when trackTitleView is null, as after onStop or playTrack
          // clears it; otherwise the broadcast-driven text stays.
          if (this.trackTitleView == null) {
            this.setTrackTitle(this.audioService.getTrackTitle());
          }

          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTimeText(TimeFormat.format(position));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1) {
            this.setTotalTimeText(TimeFormat.format(duration));
          } else {
            this.setTotalTimeText("0:00");
          }

          if (this.audioService.isPlaying()) {
            // Restarts the one-second progress loop, which stops by itself when playback does.
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service is on this playlist. The elapsed time
        // follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
            if (userInput && Audio352715.this.audioService != null) {
              if (Audio352715.this.isPlaylistPlaying()) {
                Audio352715.this.audioService.seekTo(progress);
              }

              Audio352715.this.setCurrentTimeText(TimeFormat.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekbar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekbar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }

    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver expand the playlist from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.LOAD", null, this, Audio352715_PlaylistManager.class);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio352715_playlist.json");
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  /**
   * The playlist travels through the manager's static holder, so it is set before the service
   * starts. The receiver ignores the PLAYLIST_SAVED reply.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.action.SAVE", null, this, Audio352715_PlaylistManager.class);
    intent.putExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.FILENAME", "Audio352715_playlist.json");
    Audio352715_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of the two buttons is visible. Pause shows only while playing and the service is
    // on this playlist; play shows in every other case. For example, playing true with another
    // playlist in the service shows play.
    boolean shown = playing && this.isPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    View play;
    if (this.playButton != null) {
      play = this.playButton;
      if (shown) {
        play.setVisibility(View.GONE);
      } else {
        play.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      play = this.pauseButton;
      if (shown) {
        play.setVisibility(View.VISIBLE);
      } else {
        play.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Active shuffle keeps the current icon in the primary color. Sequential and unknown modes reset
   * the icon and use the tint color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch(shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Active repeat modes use the primary color, with a separate icon for ONE_TRACK. OFF and unknown
   * modes use the tint color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch(repeatMode) {
      case ALL_TRACKS:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }

    }
  }

  private void setTotalTimeText(String timeText) {
    if (this.timeTotalView == null) {
      this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
    }

    if (this.timeTotalView != null) {
      this.timeTotalView.setText(timeText);
    }

  }

  private void setCurrentTimeText(String timeText) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    }

    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(timeText);
    }

  }

  private void setTrackTitle(String status) {
    // statusText is kept even when no view exists yet. It is saved with the instance state and
    // compared against the no_track text by the service receiver.
    this.statusText = status;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(status);
    }

  }

  private boolean hasCachedFile(String path) {
    // Needs a bound cache service and a non-empty path. File.exists touches the disk, and
    // CacheStateTask calls this from its background thread.
    return this.audioCacheService != null && path != null && path.length() > 0
        && new File(path).exists();
  }

  // Fills the track info fields, adding stream statistics when a live stream result is available.
  private void fillTrackInfo(AudioItem item, LoadResult result) {
    // LoadResult.empty() is compared by reference, so only that shared empty result takes the
    // plain branch.
    if (result != null && result != LoadResult.empty()) {
      String property = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        // With a song title, the dialog title becomes the item title, a blank line, then the song
        // title.
        this.trackInfoTitle = item.title + property + property + result.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }

      // The stream text has five lines: online or offline (non-zero streamStatus means online),
      // current and unique listeners, peak listeners, maximum listeners, and bitrate.
      this.trackInfoShoutcast = new StringBuilder()
          .append(this.getString(result.streamStatus != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(property)
          .append(this.getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(property)
          .append(this.getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(property)
          .append(this.getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(property)
          .append(this.getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }

    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // Artist, album and year are always emptied here, so only the title, stream text and
    // description reach the dialog.
    this.trackInfoDescription = item.description;
  }

  private void showCurrentTime() {
    // Stops the blinker and makes sure the time is left visible.
    if (this.blinker != null && this.timeCurrentView != null) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  // Hands the loaded playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist playlist) {
    if (this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // The receivers set this.playlist to the loaded playlist before calling, so this compares
        // it with the service's playlist. When they differ and the service's playlist is not even
        // the same list, the method returns without handing anything over, and the service keeps
        // its own playlist.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          // The service's current index is kept when it still points at the item being played.
          // Otherwise the item is searched in the loaded playlist, first as an item and then by
          // URI, with -1 meaning not found. Only a valid index is applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // The loaded playlist takes the service's playback state, so the list shows the same
        // state.
        playlist.playbackState = this.audioService.getPlaybackState();
      }

      // A service with no playlist at all also reaches here and receives the loaded one.
      this.audioService.setPlaylist(playlist);
      this.audioService.startPosition = 0;
    }
  }

  private void updateRepeatAndShuffleIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.calratia.Don.Omar.Dutty.Love.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean shouldResume;
      Playlist.RepeatMode preservedRepeatMode;
      Playlist.ShuffleMode preservedShuffleMode;
      Playlist playlist;
      if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it tests the service against the
        // previous playlist. The service is given the new playlist only if it had none or was on
        // the old list.
        shouldResume = Audio352715.this.audioService != null
            && (Audio352715.this.audioService.getPlaylist() == null || Audio352715.this.audioService.getPlaylist().isSameAs(
                    Audio352715.this.playlist));
        // The modes come from the saved preferences and override whatever the loaded file carried.
        preservedRepeatMode = Audio352715.this.getRepeatMode();
        preservedShuffleMode = Audio352715.this.getShuffleMode();
        playlist = Audio352715_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio352715.this.playlist = playlist;
          Audio352715.this.playlist.repeatMode = preservedRepeatMode;
          Audio352715.this.playlist.shuffleMode = preservedShuffleMode;
          Audio352715.this.syncServicePlaylist(Audio352715.this.playlist);
          Audio352715.this.refreshPlaylistAdapter();
          Audio352715.this.updateRepeatAndShuffleIndicators();
          // The loaded playlist, with the applied modes, is written back through the manager.
          Audio352715.this.savePlaylist();
          if (shouldResume) {
            Audio352715.this.audioService.setPlaylist(Audio352715.this.playlist);
            Audio352715.this.audioService.startPosition = 0;
          }

          Audio352715.this.refreshPlaybackUi();
          // A paused service on this playlist starts the blinker, as onServiceConnected does.
          if (Audio352715.this.audioService != null && Audio352715.this.isPlaylistPlaying() && Audio352715.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (Audio352715.this.blinker != null) {
              Audio352715.this.blinker.start();
            }
          }
        }
      } else if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio352715.this.expandPlaylist();
      } else if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, without the explicit save, since expandPlaylist asked the manager
        // to save after expanding. The refresh animation stops even when no playlist arrived.
        shouldResume = Audio352715.this.audioService != null
            && (Audio352715.this.audioService.getPlaylist() == null || Audio352715.this.audioService.getPlaylist().isSameAs(
                    Audio352715.this.playlist));
        preservedRepeatMode = Audio352715.this.getRepeatMode();
        preservedShuffleMode = Audio352715.this.getShuffleMode();
        playlist = Audio352715_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio352715.this.playlist = playlist;
          Audio352715.this.playlist.repeatMode = preservedRepeatMode;
          Audio352715.this.playlist.shuffleMode = preservedShuffleMode;
          Audio352715.this.syncServicePlaylist(Audio352715.this.playlist);
          Audio352715.this.refreshPlaylistAdapter();
          Audio352715.this.updateRepeatAndShuffleIndicators();
          if (shouldResume) {
            Audio352715.this.audioService.setPlaylist(Audio352715.this.playlist);
            Audio352715.this.audioService.startPosition = 0;
          }
        }

        Audio352715.this.stopRefreshAnimation();
      } else if (!"com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if ("com.calratia.Don.Omar.Dutty.Love.Audio352715.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.PlaylistManager.extra.STATUS");
          if (statusText != null) {
            // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on, to
            // stop the refresh animation; saving and loading errors are ignored.
            PlaylistStatus status = PlaylistStatus.valueOf(statusText);
            switch(status) {
            case ERROR_EXPANDING:
              Audio352715.this.stopRefreshAnimation();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
            }
          }
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any cache status change redraws every row. The receiver runs only between onStart and
      // onStop, while recyclerView is set.
      RecyclerView.Adapter adapter = Audio352715.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /** Reconciles the rows' cache entries with the files and the player, replacing a running pass. */
  private void runCacheStateTask() {
    // cancel(true) interrupts a pass that is still running, and a new pass starts only while the
    // cache service is bound. The task reads the activity through its field, so the field is set
    // before execute.
    if (this.cacheStateTask != null) {
      this.cacheStateTask.cancel(true);
    }

    if (this.audioCacheService != null) {
      this.cacheStateTask = new Audio352715.CacheStateTask();
      this.cacheStateTask.activity = this;
      this.cacheStateTask.execute();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this screen's are ignored entirely.
      if (!Audio352715.this.isPlaylistPlaying()) {
        return;
      }

      if ("com.calratia.Don.Omar.Dutty.Love.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.STATE");
        intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.PLAYER_TYPE", 0);
        // valueOf throws for a state name the enum lacks.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch(state) {
        // Paused shows play and blinks the time. Playing refreshes the whole player UI, which also
        // restarts the progress loop. Preparing shows the new title and zeroes the time. Stopped
        // resets the bar and clears the title unless it already shows the no_track text.
        case Paused:
          Audio352715.this.updatePlayPauseButtons(false);
          if (Audio352715.this.blinker != null) {
            Audio352715.this.blinker.start();
          }
          break;
        case Playing:
          Audio352715.this.refreshPlaybackUi();
          Audio352715.this.updatePlayPauseButtons(true);
          Audio352715.this.showCurrentTime();
          break;
        case Preparing:
          if (Audio352715.this.audioService != null) {
            Audio352715.this.setTrackTitle(Audio352715.this.audioService.getTrackTitle());
          }

          Audio352715.this.updatePlayPauseButtons(true);
          Audio352715.this.showCurrentTime();
          if (Audio352715.this.seekBar != null) {
            Audio352715.this.seekBar.setProgress(0);
          }

          Audio352715.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio352715.this.resetSeekBar();
          Audio352715.this.updatePlayPauseButtons(false);
          Audio352715.this.showCurrentTime();
          if (Audio352715.this.statusText != null && !Audio352715.this.statusText.equals(Audio352715.this.getString(R.string.no_track))) {
            Audio352715.this.setTrackTitle("");
          }
          break;
        default:
          break;
        }

        // Every state change redraws the rows and reruns the cache pass, so each row's cache state
        // follows playback.
        RecyclerView.Adapter adapter = Audio352715.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        Audio352715.this.runCacheStateTask();
      } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio352715.this.seekBar != null) {
          int position = intent.getIntExtra("com.calratia.Don.Omar.Dutty.Love.extra.SEEK_POSITION", 0);
          Audio352715.this.seekBar.setProgress(position);
          Audio352715.this.setCurrentTimeText(TimeFormat.format(position));
        }
      } else if ("com.calratia.Don.Omar.Dutty.Love.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no_track string. While the service is stopped, a non-empty
        // text is blanked when the title line already shows something other than no_track.
        String nowPlayingText = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = Audio352715.this.getString(R.string.no_track);
        } else if (Audio352715.this.audioService != null && Audio352715.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio352715.this.statusText != null && !Audio352715.this.statusText.equals(Audio352715.this.getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        Audio352715.this.setTrackTitle(nowPlayingText);
      } else if (!"com.calratia.Don.Omar.Dutty.Love.broadcast.TRACK_CHANGED".equals(action)
          && "com.calratia.Don.Omar.Dutty.Love.broadcast.ERROR".equals(action)) {
        // Reached only for ERROR; TRACK_CHANGED matches none of the branches. A non-null error
        // message replaces the title line.
        String errorMessage = intent.getStringExtra("com.calratia.Don.Omar.Dutty.Love.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio352715.this.setTrackTitle(errorMessage);
        }
      }

    }
  }

  /**
   * Raw AsyncTask. doInBackground runs on a worker thread and reads the activity's playlist and
   * services through the activity field. onPostExecute runs on the main thread and redraws the
   * list only when the pass changed something and was not cancelled.
   */
  final class CacheStateTask extends AsyncTask {
    Audio352715 activity;

    @Override
    protected final void onPostExecute(Object result) {
      Boolean didUpdate = (Boolean)result;
      if (!isCancelled() && didUpdate.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = this.activity.playlist;
      boolean didUpdate = false;
      int i;
      if (playlist != null && this.activity.audioCacheService != null) {
        boolean caching = CachePolicy.isAllowed();
        boolean cleanup = CachePolicy.isAllowed();
        // With the audio service bound, playback states are reconciled as well; otherwise the
        // second loop only reconciles downloaded files.
        if (this.activity.audioService != null) {
          boolean isPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem audioItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();

          // The loop checks isCancelled on every row, so a cancelled pass stops early.
          for(i = 0; i < size && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(audioItem);
              if (this.activity.audioCacheService.hasEntry(uri)) {
                CacheItem cached = this.activity.audioCacheService.getItem(uri);
                // A persistent entry keeps its flag only while caching is allowed and its file
                // exists. A non-persistent DOWNLOADED entry gains the flag when its file exists,
                // or is reset to NONE when it does not.
                if (cached.persistent) {
                  if (!(caching && this.activity.hasCachedFile(cached.filePath))) {
                    this.activity.audioCacheService.setFlag(uri, false);
                    didUpdate = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (caching && this.activity.hasCachedFile(cached.filePath)) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  didUpdate = true;
                }

                CacheItem.CacheState state = cached.state;
                // A QUEUED entry restarts its download when allowed and the track is cacheable and
                // not live. A PLAYING or STREAMING entry for any row other than the service's
                // current track is set to STOPPED; for example, an old PLAYING mark on row 0 is
                // cleared once row 2 plays.
                if (cleanup && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    this.activity.audioCacheService.downloadAudio(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlayingPlaylist || !isCurrent)) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  didUpdate = true;
                }
              }

              // The current track is marked STREAMING or PLAYING while playing, or PAUSED while
              // paused. In any other state the row is skipped and no update is counted.
              if (isPlayingPlaylist && isCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }

                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }

                didUpdate = true;
              }
            }
          }
        } else {
          int size = this.activity.playlist.size();

          // Without the audio service, every cache entry seen counts as an update, except a
          // persistent one whose file is present, which is skipped.
          for(i = 0; i < size && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasEntry(uri)) {
                CacheItem cached = this.activity.audioCacheService.getItem(uri);
                if (cached.persistent) {
                  if (caching && this.activity.hasCachedFile(cached.filePath)) {
                    continue;
                  }

                  this.activity.audioCacheService.setFlag(uri, false);
                } else {
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (caching && this.activity.hasCachedFile(cached.filePath)) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                didUpdate = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }

      // The result is boxed for onPostExecute, which unboxes it to decide whether to redraw.
      return new Boolean(didUpdate);
    }
  }
}
