/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService to
 * play, pause, seek and step through tracks, and turns the service's local broadcasts into updates
 * of the play/pause buttons, seek bar, time labels and track title. The playlist is either built
 * directly from string-array resources or, when it is expandable, requested from the
 * Audio516710_PlaylistManager service, which answers LOAD and EXPAND requests with broadcasts
 * handled by PlaylistManagerReceiver. The activity and the service can share the same Playlist
 * object, so the activity repeatedly hands its playlist to the service and checks
 * isPlayingCurrentPlaylist before letting service events change its views. Shuffle and repeat
 * modes persist in SharedPreferences. A per-track context menu sets tones after a write-settings
 * and a storage permission step, shares text, manages cached downloads and opens a track info
 * dialog filled by background metadata tasks.
 */
package com.dalrirex.teretere.rajab192;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio516710 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean rememberState = true;

    /**
     * One checker shared by every instance of this activity because it is static;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch delivered to onToolbarSwatchReady, used as the background of the music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    private Toast statusToast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the title and the time labels; this initial
     * value holds until applyThemeColors replaces it with a swatch or a theme-derived text color.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from the toolbar background and iconColor, while active modes are drawn with iconColor
     * instead.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, whereas serviceStarting turns true as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * May be null: it is filled from serviceRef.get() on connect and cleared in onDestroy, so code
     * that uses it either null-checks it or sits behind isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; CacheSyncTask and the download, cancel, progress-reset and delete
     * context-menu actions use it when present, and otherwise either start AudioCacheService with
     * an intent or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Process-local broadcast bus obtained in onCreate; onStart registers the three receivers on
     * it and onStop removes them again.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop cancels and drops this task; CacheSyncTask checks isCancelled between playlist items,
     * so a cancel stops the scan at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the track context menu: onCreateItemContextMenu adds the ringtone,
     * notification, alarm and share entries only when the matching flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false it removes the share item from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Playlist shown in the list. It can be the very object the service holds, because
     * onServiceConnected adopts the service's copy when isSameAs matches, so changes to order or
     * current index may reach the player directly.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink: while false the next blinker run hides the time text, while
     * true it shows it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Cached seek bar; onStop nulls it and updatePlayerUi looks it up again on each call, so the
     * view is found afresh after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // used to post track info dialog updates to the UI thread
    private final Handler handler = new Handler();
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not resolved yet. It feeds
     * the share-text fallback when no track text is available.
     */
    int appNameId = -1;
    /**
     * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it, and it
     * survives recreation through the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts that onPrepareDialog copies into dialog 2; a null or empty field hides its whole
     * section, heading and divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up: set before showDialog(3), saved across recreation, and
     * cleared when showTrackInfo or clearTrackInfo runs, when an asset cannot be opened, or when
     * the wait dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, kept so that the wait dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Uri of a stream whose lookup is not to be repeated: isNewHtml returns false for it, and
     * onPrepareDialog then shows the info without stream metadata. It is volatile, so a write made
     * on another thread becomes visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Refresh action item, or null before the menu exists or when needRefreshAction is false;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * starts the spinner when it finds this set. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * True when the track resources describe a playlist that Audio516710_PlaylistManager has to
     * expand; it selects the load path in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean playFirstOnStart; // whether to start playing track at position zero
    private int autoPlayTrack = -1; // which track to play on start (-1 means none)
    private int pendingPermissionType = -1; // request code of the pending permission request
    private int pendingPermissionTrack = -1; // used to remember track in onRequestPermissionsResult
    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so they rely on
     * onCreate having already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded at the end of onCreate; -1 before that.
     */
    private int lastRotation = -1;
    /**
     * Connection used for each bindService to AudioService; its callbacks arrive on the main
     * thread, so they touch views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // retrieving the instance of the service so we can interact with it
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updatePlayerUi and playTrack run below, so a playTrack call from here
            // sees a bound service and refreshes the UI rather than binding again.
            serviceBound = true;

            // refresh the UI now that we are connected to the service
            updatePlayerUi();

            // When the service is already paused on this playlist, the time label blinks again;
            // the Paused broadcast that normally starts the blink is not received while the
            // receiver is unregistered between onStop and onStart.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours; a different non-empty
                // one is left alone, so another list keeps playing and isPlayingCurrentPlaylist
                // makes this screen show the idle state.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // service does not have a playlist, so give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(isCacheEnabled());
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // the service already has this playlist, so use its copy
                    playlist = audioServicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(isCacheEnabled());

                    // The adapter is pointed at the service's instance as well, so list highlights
                    // follow the index that the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // if we specified autoplay-track-index in Intent, start playing that track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // prevent other code from auto-playing based on this index again
                    autoPlayTrack = -1;
                    playFirstOnStart = false;
                } else if (playFirstOnStart) {
                    playTrack(0);
                    playFirstOnStart = false;
                }
            }

            // The indicators follow the saved preferences rather than the service's playlist,
            // which keeps them consistent with what onClick toggles from.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache API reference is dropped with the connection, while cacheService keeps its
            // last reference.
            cacheApi = null;
        }
    };

    /**
     * CacheSyncTask brings the cache status of the playlist items in line with the storage rules
     * and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute: doInBackground dereferences it without a null check and
         * reads the activity's playlist and services from the background thread.
         */
        Audio516710 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever an item's cache record or status is changed, so onPostExecute
            // knows whether the list has to redraw.
            boolean dirty = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The storage rules are read once per run, so a preference change during a scan
                // takes effect on the next run.
                boolean allowCache = NetworkPrefs.isCacheAllowed();
                boolean allowDownload = NetworkPrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is in the service, the empty item is compared instead,
                    // so none of our items matches as the current track.
                    AudioItem playingItem = playlistIsInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // make sure all playlist items are compatible with storage rules defined by the user
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentTrack = item.isSameAs(playingItem);
                            if (activity.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                // A saved record stays saved only while caching is allowed and its
                                // file exists at cacheService.getFilePath; otherwise it is
                                // unmarked and the run becomes dirty.
                                if (cacheItem.saved) {
                                    if (!(allowCache && activity.hasCachedFile(cacheItem.sourceUri))) {
                                        // cached file is not allowed or not here anymore
                                        activity.cacheService.setSaved(fileName, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (allowCache && activity.hasCachedFile(cacheItem.sourceUri)) {
                                        activity.cacheService.setSaved(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items are enqueued again only when downloads are allowed
                                // and the item is downloadable and not a stream.
                                if (allowDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistIsInService || !currentTrack)) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's status is then rewritten from the live player
                            // whether or not it is downloaded: STREAMING or PLAYING while playing,
                            // PAUSED while paused. A player that is neither skips the item without
                            // dirtying the run.
                            if (playlistIsInService && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // make sure all playlist items are compatible with storage rules defined by the user
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                                if (cacheItem.saved) {
                                    // continue skips the dirty flag, because a saved item that
                                    // still meets the rules needs no change.
                                    if (allowCache && activity.hasCachedFile(cacheItem.sourceUri)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(fileName, false);
                                } else {
                                    // Records in any other status, such as QUEUED, are left
                                    // untouched in this branch.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.hasCachedFile(cacheItem.sourceUri)) {
                                        activity.cacheService.setSaved(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask passes its result as Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object isDirty) {
            Boolean dirty = (Boolean) isDirty;
            // Runs on the main thread; nothing is redrawn after a cancel or when no record
            // changed.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens on the local bus while the activity is started and turns AudioService broadcasts
     * into view updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // don't let other playlist update our UI since that will make us
                // look like we are playing it when we are not
                return;
            }
            if ("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.STATE");
                // The state extra goes through Enum.valueOf, which throws for a null or unknown
                // name, so the sender has to put a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and zeroes the bar and
                    // clock, and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only when it holds something other than the
                        // no_track text, so an idle screen keeps its no-track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reloads max, position and title and schedules
                        // progressUpdater again, since that loop ends whenever the service is not
                        // playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Paused leaves the position where it is and starts the blinking time
                        // label.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list's playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the same units that the seek bar max was set from
                    // getDuration, and is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is Stopped blanks
                // the title instead, unless the title already shows no_track. Example: text
                // arrives with the state Stopped while the title still shows the last track, so
                // the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // handle case of track ending and no new track begins
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED".equals(action)) {
                // all of the work is done at the state change
            } else if ("com.dalrirex.teretere.rajab192.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                final String errorMessage = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests and its error
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service should take the new list when
                // it has no playlist or holds one equal to the current one. Computed after the
                // assignment below, it would compare against the new list.
                boolean playlistUpdatedInPlayer =
                        (audioService != null) ?
                                ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false) : false;
                // The saved shuffle and repeat modes override whatever modes the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
                // The result is read from the manager's static current playlist, not from the
                // intent; a null result leaves everything unchanged.
                Playlist newPlaylist = Audio516710_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // syncServicePlaylist hands the list to the service while keeping its current
                    // track where the content matches, then refreshPlaylistView rebinds the
                    // adapter and may start auto-play.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list, now carrying the saved modes, is written back through a
                    // SAVE request.
                    savePlaylist();

                    if (playlistUpdatedInPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // Same restart of the paused blink as after a service connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // nothing was saved yet, so build the playlist
                startPlaylistExpand();
            } else if ("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for PLAYLIST_LOADED except the save, because startPlaylistExpand
                // already asks the manager to save after expanding.
                boolean playlistUpdatedInPlayer =
                        (audioService != null) ?
                                ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false) : false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio516710_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistUpdatedInPlayer) {
                        // use this list in audio player
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra goes through PlaylistStatus.valueOf, which throws on an unknown
                // name; only an expansion error stops the spinner, while loading and saving errors
                // are ignored.
                String statusString = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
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
            if ("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalrirex.teretere.rajab192.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each run flips currentTimeView between visible and hidden. resetTimeBlink stops the blinker
     * and forces the text visible again.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // toggles the current time text while playback is paused
            if (currentTimeView != null) {
                // Starting from false, the first run hides the text, the second shows it, and so
                // on; resetTimeBlink does not reset this phase, so a later blink may begin with a
                // show step.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * progressUpdater runs in the UI thread and moves the track position indicator
     * while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // run the loop again in one second while the track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    // Without a seek bar or a service the loop just ends; updatePlayerUi schedules
                    // it again.
                    return;
                }
            }
        }
    };

    /**
     * buildNowPlayingText returns the "listening to" text for the given item, built from the
     * item's title, artist, album and year.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistUseful = (artist != null && artist.length() > 0);
                boolean albumUseful = (album != null && album.length() > 0);
                boolean yearUseful = (year != null && year.length() > 0);

                // Worked example: title Song, artist Ann, no album, year 1999 gives "Song (Ann,
                // 1999)"; with only album Live it gives "Song (Live)"; with none of the three it
                // stays "Song".
                if (artistUseful || albumUseful || yearUseful) {
                    text += " (";
                    if (artistUseful) {
                        text += artist;
                        if (albumUseful) {
                            text += ", " + album;
                        }
                        if (yearUseful) {
                            text += ", " + year;
                        }
                    } else if (albumUseful) {
                        text += album;
                        if (yearUseful) {
                            text += ", " + year;
                        }
                    } else if (yearUseful) {
                        text += year;
                    }
                    text += ")";
                }

                // A shareable uri is appended after a space, for example "Song (Ann)" followed by
                // the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlayingText = text;
            } else {
                String addr = item.uri;
                if (addr != null && addr.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The inner text is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * requestToneWithPermission sets one of the device's tones, first asking for the
     * external storage permission if it has not been granted yet. The pending type and
     * track are remembered so the work can continue once the permission is granted.
     */
    private void requestToneWithPermission(int type, int index) {
        // Stored before any dialog or request, because the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult read these fields later instead of the
        // arguments.
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog explains the request first; OK
            // requests the permission, while Cancel, back or any other button clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio516710.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // we have the permission we need, so push ahead
        switch (type) {
            // Type codes: 1 ringtone, 2 notification, 3 alarm, the same numbers as the context
            // menu groups; any other code does nothing.
            case 1:
                setAsTone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsTone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run so that a later permission result cannot replay it.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Sends a LOAD request for Audio516710_playlist.json with maxAgeMilliseconds as the MAX_AGE
     * extra; PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply, and NOT_LOADED leads
     * to an expansion. onCreate passes one day, or 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.action.LOAD", null, this,
                Audio516710_PlaylistManager.class);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516710_playlist.json");
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Feature switch with a fixed value.
    static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Shared formatter for positions and durations shown in the time labels.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * showTrackInfo displays information about the selected track.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing pendingTask first makes the wait dialog's cancel listener do nothing, since the
        // lookup has finished.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, which was created with the activity on the
            // main thread, so this method may be called from a task callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) discards the wait dialog entirely, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a fresh lookup.
                    removeDialog(3);
                    String shoutcast;
                    // StreamMetadata.empty() is compared by reference, so only that shared empty
                    // instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // we got Icy metadata back from server
                        String sep = System.getProperty("line.separator");
                        // A stream title is placed under the track title after a blank line made
                        // of two line separators.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(
                                R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners
                        ) + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog on
                    // each showing, which copies these fields into the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends a finished lookup (so it is neither cancelled nor saved as pending) and blanks the
     * track info fields, so values from an earlier track do not remain. Called by the track info
     * callbacks on the main thread.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do ahead of showDialog(2): it calls onPrepareDialog, which binds the fields to
     * the dialog's views.
     */
    void refreshTrackInfoView() {
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing with this playlist in the service, so playback started
     * from another list does not look active here. Buttons are found lazily because the controls
     * come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * hasCachedFile tells whether the cache service is available and has a cached file for
     * the given uri.
     *
     * @param uri is the URI containing the source of the downloaded data
     * @return whether there is a cache file for that data
     */
    private boolean hasCachedFile(String uri) {
        // No cache service, or a null or empty uri, counts as not cached.
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getFilePath(uri));
            return (file.exists());
        }
        return false;
    }

    /**
     * Returns false for null and for the uri recorded in lastBadHtml, so onPrepareDialog does not
     * start a stream lookup for it again.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null) {
            return false;
        } else if (uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio; the first failing check shows a toast and returns. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsTone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getToneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Example: on a device whose phone type is PHONE_TYPE_NONE a ringtone request
                // stops here, while notification and alarm requests continue.
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when system settings cannot be written yet: after the user confirms, the system
     * settings screen opens with request code 50, and onActivityResult continues with the stored
     * type and index.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingPermissionType = code;
        pendingPermissionTrack = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dalrirex.teretere.rajab192"));
                                startActivityForResult(intent, 50); // handled in onActivityResult
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * syncServicePlaylist hands a newly received playlist to the service, keeping the
     * service's current track when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // A service without a playlist simply takes the new one; the index matching below runs
            // only against an existing list.
            if (oldPlaylist != null) {
                Playlist.prepareSync();
                // When the service still holds the very object this activity shows, its index is
                // left as it is.
                if (!oldPlaylist.isSameInstance(playlist)) {
                    // A list with different content is not handed over at all, so the service
                    // keeps playing its own list.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the item the service is
                    // playing; otherwise the item is searched in the new list, first as an item
                    // and then by uri. Example: the service plays X at index 3 and the new list
                    // has X at index 5, so index 5 becomes current.
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // find the playing item in the new list
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentIndex = newPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the player's state, so the state saved by
                // savePlaybackState matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast object is reused, so quick toggles replace the text rather than queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * A swatchTextColor of -1 means no palette color; the icon color then becomes the text color
     * ThemeUtils picks for the toolbar theme's background, and without a toolbar theme the
     * previous iconColor stays.
     */
    private void applyThemeColors(int swatchTextColor) {
        int toolbarTheme;

        if (swatchTextColor == -1) {
            // no swatch color, so take the text color from the toolbar theme if there is one
            toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int backgroundColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                int textColor = ThemeUtils.getTextColorFor(backgroundColor);
                iconColor = textColor;
            }
        } else {
            iconColor = swatchTextColor;
        }

        // the indicators get their own color
        indicatorColor = iconColor;
        // The indicator color is derived from the toolbar background together with iconColor;
        // without a toolbar theme it equals iconColor.
        toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            indicatorColor = ThemeUtils.getIndicatorColor(themeColor, iconColor);
        }

        // now set the colors
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(iconColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(iconColor);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The activity playlist's index is set first, even when nothing ends up playing. The item
     * comes from the adapter, so recyclerView must exist; without an item or a connected service
     * no play request is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist object before the play intent, so TRACK_INDEX
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Continue-playback is turned off for user picks. In onServiceConnected it follows
            // isCacheEnabled, which is currently false.
            audioService.setContinuePlayback(false);
            // The play request uses the service's own play action through startService, which
            // starts the service when it is not running.
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // force update
            // With trackTitleView nulled above, updatePlayerUi rewrites the title from the
            // service. A bind is made here only when no connection exists; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // refresh the UI now that we are connected to the service
                updatePlayerUi();
            }
        }
    }

    /**
     * The view is cached after its first lookup and a missing view is ignored, so the call does
     * nothing until the controls are inflated.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException,
     * so callers pass a type from the tone switches.
     */
    private String getToneTypeName(int type) {
        int resIdType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resIdType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resIdType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resIdType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resIdType);
    }

    /**
     * statusText is updated even when no title view exists yet, so the text still reaches the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist from the saved modes and archive folder only, publishes it as the
     * manager's current playlist, then sends EXPAND with the resource arrays that describe the
     * tracks. The reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs
     * until one of them stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516710_PlaylistManager.class);

        Playlist.Expander builder =
                new Playlist.Expander(this);
        builder.archivePath = "Audio516710/playlist_955797_797311_516710";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio516710_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio516710_track_files);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio516710_track_titles);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio516710_track_descriptions);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio516710_track_types);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516710_playlist.json");
        // The same file name as loadPlaylist and savePlaylist is passed, together with a request
        // to save once expanding is done.
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once; later calls only give it the new playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio516710));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row stored by savePlaybackState, or row 0 when
        // nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            // force scroll to position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An auto-play index plays when the service is stopped, or paused on another list; &&
            // binds before ||, so a stopped service plays regardless of list. Example: service
            // paused on this same list and autoPlayTrack 2, so nothing plays, yet the index is
            // consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested index, track 0 plays under the same condition, and only if
                // playFirstOnStart is set.
                if (!playFirstOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnStart = false;
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes, separate from getPreferences, which
     * this class uses for list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalrirex.teretere.rajab192.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name goes through valueOf, which throws for a name that is not a RepeatMode
     * constant; the playlist, service and OFF fallbacks run only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and index; commit writes synchronously, so the values are on disk when the call
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for the UI paths: true only when a service is connected and its playlist matches ours
     * by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE, the
     * type of a device without a cellular radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Without the menu item the request is kept in refreshSpinning for onCreateOptionsMenu; with
     * it the item shows the progress layout and the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // the menu is not ready yet, so start spinning once it is
            refreshSpinning = true;
        }
    }

    /**
     * The deferred request is cleared too, so a menu created later does not start spinning.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the player views from the service. While the service plays this playlist, max,
     * position, times, title and the seek listener come from it and progressUpdater is scheduled
     * during playback; otherwise everything is reset with the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // set the current and total text/progress time values
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no text, or the
                    // no_track text, so an error message or a blank set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    // A -1 from getCurrentPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        // The one-second delay matches the interval progressUpdater uses when it
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // is ignored. The time label follows a drag even when the service plays
                        // another list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
                return;
            }
            // Not our playlist or no service: seeking is disabled, labels, title and blink are
            // reset, and rows are redrawn so none looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes playlist as the manager's current playlist before sending SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.action.SAVE", null, this,
                Audio516710_PlaylistManager.class);
        intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516710_playlist.json");
        Audio516710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and makes sure the current time text is showing.
     */
    private void resetTimeBlink() {
        // Skipped until the time view has been looked up, which also leaves the blinker running in
        // that case.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE only tints the existing drawable with iconColor; SEQUENTIAL and any other order
     * reset the drawable and use indicatorColor. A null order throws from the switch.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:{
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Both the activity list and the service list take the new order; on SHUFFLE the service list
     * is reshuffled only when hasSameOrder is false, and always when there is no activity list.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        // save the state, since it can occur immediately
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with
     * iconColor, OFF and any other mode with indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the service, the activity playlist and the indicator, then stores the name under
     * REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save the state, since it can occur immediately
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same scheme as getSavedRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder shuffleMode = prefs != null ?
                Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistOrder();
            } else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * onItemClick is a PlaylistItemClickListener callback (from PlaylistAdapter)
     * that plays the clicked track.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * onCreateItemContextMenu is a PlaylistContextMenuListener callback (from PlaylistAdapter)
     * that fills the context menu of a track.
     *
     * @param menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no entries; otherwise each entry's group is its action code (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 info).
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, the same check setAsTone applies.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516710_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant is now
        // present, the stored type and index go on to requestToneWithPermission, which may still
        // ask for storage access; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestToneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user clicks a button.
     *
     * @param view the View object representing the button clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends our playlist and its current index, or 0 without a playlist, so pressing play
        // after playback from another list switches the service to this one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
                startService(intent);

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another list, previous and next only move this list's current
            // index and redraw the rows; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist, so it stays in step with the
            // indicator.
            Playlist.PlaylistOrder order = getSavedShuffleMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the playlist position as the item id and the action as the group
        // id (see onCreateItemContextMenu), so index here is a track position, not a menu resource id.
        int index = item.getItemId();
        if (index != -1) {
            // Groups 1 to 4 and 6 are added by onCreateItemContextMenu. Any other group falls through
            // to the superclass unless it matches one of the later cases.
            switch (item.getGroupId()) {
                // Tone entries first make sure system settings can be written, then
                // requestToneWithPermission deals with storage permission; the type code travels
                // through both steps.
                case 1: // set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2: // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3: // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestToneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem curItem = playlist.getItem(index);
                            if (curItem != null) {
                                // The share text comes from buildNowPlayingText, with the app-name
                                // text used when that comes back empty.
                                String nowPlayingText = buildNowPlayingText(curItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppNameResolver.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6: // show track info
                    if (playlist != null) {
                        final AudioItem curItem = playlist.getItem(index);
                        if (curItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = curItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Two codes from RequestCodes.next keep the play and load
                            // PendingIntents apart; PendingIntents built from equal intents with
                            // the same request code are matched as one.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntentService = new Intent(
                                    "com.dalrirex.teretere.rajab192.audio.action.PLAY", null, this, AudioService.class);
                            playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", index);
                            playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio516710_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, along with the playlist id and manager prefix.
                            Intent loadIntentService = Audio516710_PlaylistManager
                                    .createLoadIntent(this, "Audio516710_playlist.json");
                            playIntentService.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntentService, 0));
                            PendingIntent contentIntent = PendingIntent.getService(
                                    this, requestCode, playIntentService, 0);
                            if (contentIntent != null) {
                                // A connected cache service downloads directly with the play
                                // intent attached; otherwise AudioCacheService gets a DOWNLOAD
                                // intent with AUTOPLAY set and the same play intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, contentIntent);
                                } else {
                                    Intent downloadService =
                                            new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
                                    downloadService.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(downloadService);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                case 12: { // download file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Download without autoplay: queued through the connected service, or
                            // sent as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadService =
                                        new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
                                downloadService.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                    return true;
                }
                case 13: { // cancel the download
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: // play
                    playTrack(index);
                    return true;
                case 16: { // pause the current track
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: { // stop the current track
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 18: { // play from the beginning
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        // For the playing track, the player is also rewound to 0 before the cached
                        // resume position is reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: { // delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes to the connected cache service, or is sent to
                            // AudioCacheService as a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteService =
                                        new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteService.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
                                startService(deleteService);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // An item id of -1 is not a track position and goes straight to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * onCreate is called when the Activity instance has started.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516710_activity_title);

        // The music controls are inflated from a ViewStub; when inflation yields nothing the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated layout keeps its own root id, so the lookups of
            // R.id.music_controls elsewhere still find it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // This activity handles clicks on all of these controls in onClick.
        if (playButton == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }

        // gettingTrackInfo becomes true when the info dialog was open or a lookup was pending at
        // recreation; it selects age 0 for the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem lets onPrepareDialog resume the lookup when dialog 3 is shown
            // again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored before the service connects; updatePlayerUi then keeps it
            // unless it is the no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh-item flags are restored so onCreateOptionsMenu sets the menu up
            // as before.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra picks a track to play once a service and playlist are ready;
            // -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnStart = false;
        // When the manager is idle, an expandable playlist is requested from it and arrives by
        // broadcast, while a fixed playlist is built from resources here and shown at once.
        if (!Audio516710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio516710_track_types, R.array.Audio516710_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit is one day. While a track info dialog is being restored, age 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Expander builder =
                        new Playlist.Expander(this);
                builder.archivePath = "Audio516710/playlist_955797_797311_516710";
                builder.fromResources(this, R.array.Audio516710_track_files,
                                R.array.Audio516710_track_titles,
                                R.array.Audio516710_track_descriptions,
                                R.array.Audio516710_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.order = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its reply arrives through PlaylistManagerReceiver; on a
            // fresh start the expandable flags are computed here, after recreation they came from
            // the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio516710_track_types, R.array.Audio516710_track_files);
            }
            if (Audio516710_PlaylistManager.isExpanding(this)) {
                // the playlist is already being expanded, so just show the progress
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors start from the theme; onToolbarSwatchReady applies palette colors later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                // The content view is kept in trackInfoView because onPrepareDialog fills it on
                // each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so a later
                                // save records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: { // waiting for track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running task and removes the dialog so the
                        // next request builds a new one; with no task pending the cancel changes
                        // none of these fields.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled together with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                startPlaylistExpand();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
                Intent shareIntent = null;
                String nowPlayingText = "";
                // Share text prefers the service's loaded track, then the playlist's current item,
                // then the app name; a shareable uri is appended after a space.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String showName = audioService.getNowPlayingText();
                    if (showName != null && showName.length() > 0 && !showName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, showName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on each pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog updates the content of the dialogs created in onCreateDialog()
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows track_has_no_title instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View headerView;
                    View lineView;

                    // Each section (artist, album, year, stream info, description) is a heading, a
                    // divider and a text; all three hide when the field is null or empty.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the lookup that fits the item: stream info for streams, asset or
                // file metadata otherwise; each task goes into pendingTask so it can be cancelled.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A stream uri recorded in lastBadHtml skips the lookup and shows the info
                        // without metadata at once.
                        if (isNewHtml(item.uri)) {
                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            PlaylistTask task = new PlaylistTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String trackPath = item.uri;
                                // Asset tracks are relative to the playlist's folder when one is
                                // set. A restored lookup can come before the list: the folder is
                                // then the one that the list is built for.
                                String audioPath = playlist != null ? playlist.folder : "Audio516710/playlist_955797_797311_516710";
                                if (audioPath != null && !"".equals(audioPath)) {
                                    // Example: folder Audio516710/playlist_955797_797311_516710
                                    // and uri track.mp3 open
                                    // Audio516710/playlist_955797_797311_516710/track.mp3 from the
                                    // assets.
                                    trackPath = audioPath + "/" + trackPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemReadyTask(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, TrackInfoErrorTask is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Submenu checks follow the saved modes, so they agree with the toolbar indicators.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
                MenuItem newItem = shuffleModeMenu.findItem(
                        shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem newItem = repeatModeMenu.findItem(repeatId);
                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the tone types from requestToneWithPermission; the track comes
        // from pendingPermissionTrack because the result carries no index. A denial sets nothing,
        // and the pending pair is cleared in each case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to a stopped screen, an EXPANDED status reruns the expansion and a SAVED
        // one reloads the file with a one-day age; other statuses change nothing.
        if (playlistIsExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio516710_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live dialog, so after recreation the
                // description reopens where it was.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // refresh player type, since the user could have modified the settings option
        playerType = PodcastPreferences.getPlayerType(this);

        // connect UI to AudioService
        if (!serviceBound && !serviceStarting) {
            // serviceStarting is set before bindService so repeated onStart calls do not bind
            // twice; BIND_AUTO_CREATE creates the service when it is not running.
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.dalrirex.teretere.rajab192.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrirex.teretere.rajab192.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrirex.teretere.rajab192.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is drawn from the service state now; before the service connects this shows the
        // idle state until onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio516710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, because serviceStarting is set as soon as
        // bindService is called.
        if (serviceBound || serviceStarting) {
            // unbind this activity from the service
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextSwatch) {
        // -1 means no swatch; the controls then keep their background, but colors are still
        // applied from bodyTextSwatch.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextSwatch); // in this activity, body text means icon color
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
