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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.dalrirex.teretere.rajab192.Playlist.PlaylistOrder;
import com.dalrirex.teretere.rajab192.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-tap and row context-menu listener; the three interfaces lead into
 * onClick, onItemClick and onCreateItemContextMenu, and the menu entries built there come back
 * through onContextItemSelected.
 */
public class Audio516677 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /* Static fields */

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Member variables */

    private String statusText;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppNameResolver, and the share paths
     * pass it back to get the app name used when there is nothing else to describe.
     */
    int brandId = -1;

    /**
     * Bound playback service, taken from the binder in playbackConnection and cleared in
     * onDestroy. It is null before the first connection, so the uses below are guarded by null
     * checks or run only after one.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm). It doubles as the
     * runtime-permission request code, so onRequestPermissionsResult can tell which sound to set;
     * -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row whose track should become the sound once permission arrives; reset to -1 together with
     * permissionRequestCode after every outcome, so a later grant cannot act on a stale row.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so a quick series of messages replaces the shown text instead of
     * stacking several toasts.
     */
    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    /**
     * Colour for the play, pause and skip buttons and the time and title text; overwritten by
     * applyThemeColors once the toolbar theme is known.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators in their off state, derived in applyThemeColors
     * from the toolbar background.
     */
    private int iconColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop or a lost connection.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called but the connection may not have arrived. onStart binds
     * only when both flags are false, and onStop unbinds when either is true, so a bind still in
     * progress is released as well.
     */
    private boolean serviceStarting = false;

    /**
     * These flags decide which row context-menu entries are added and which of them
     * onContextItemSelected acts on; shareMenuEnabled decides whether the toolbar share action is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; used to run track info UI work
     * after background lookups finish.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Runs while playback of this list is paused: started by the Paused state and on reconnection,
     * and stopped by stopBlinking, which also forces the time visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                // Toggle the current time on each tick.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so ticks alternate: starting from false, the first tick
                // hides the time and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track list view; created in onCreate and used by playTrack and the refresh paths without a
     * null check, so those must not run before onCreate.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled each time the dialog is prepared.
     */
    private View infoView;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState and reapplied after
     * layout so a rotated dialog reopens where it was; new info resets it to 0.
     */
    int infoScrollY;

    /**
     * Texts shown in the track info dialog. They are saved to and restored from the instance
     * bundle so the dialog can be filled again after recreation; a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. Saved as "GettingTrackInfo"
     * so an interrupted lookup is known after recreation, and cleared when a result is shown or
     * the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Uri compared by isDifferentFromLastBad: a stream whose uri equals it skips the network
     * lookup and shows empty metadata. Saved as "LastBad7Html"; volatile, so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is meant to be open; set by showTrackInfo, cleared by the
     * dialog's OK and cancel handlers, and checked by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;

    /**
     * Toolbar refresh entry; null until the menu exists or when the list cannot be refreshed, and
     * then a requested spinner is only remembered through progressPending.
     */
    private MenuItem refreshItem;
    /**
     * A spinner was requested while refreshItem was null; onCreateOptionsMenu starts it once the
     * item exists. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps its refresh entry; set for expandable lists.
     */
    private boolean needRefresh;
    /**
     * Whether the list must be produced by the playlist manager rather than built straight from
     * resources; decides load versus build in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity is kept for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * This activity's list. When the service already holds an equal list, the field is pointed at
     * the service's instance so both see the same current index and state.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
     * when both the list and the service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once the list and service are ready; cleared after it is
     * acted on.
     */
    private boolean playFirstPending;

    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * Controls looked up lazily from the layout. onStop nulls seekBar and trackTitleView so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Private methods */

    private String formatNowPlaying(AudioItem item) {
        // Builds the share sentence for an item: the title, then any of artist, album and year in
        // parentheses, then the uri when it is shareable; with no title only the uri is used. The
        // result is always wrapped in R.string.listening_to. Example: title "T", no artist, album
        // "B", year "Y" gives "T (B, Y)" inside that string.
        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.title;

            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // the branches below put ", " only between parts that are present, so no leading
                // or trailing comma is produced.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                // A shareable uri follows after one space, so the example above becomes "T (B, Y)
                // " followed by the uri.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

            } else {
                // Without a title the uri stands alone; if that is empty too, the sentence is
                // built around an empty string.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the chosen row's track as ringtone (type 1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. The type and row are stored first because the dialog
     * listeners and onRequestPermissionsResult read them later, and the type is also the request
     * code. A type outside 1 to 3 with permission granted sets nothing and just clears the pending
     * values.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show user explanation and request the permission again
                // Show alert dialog
                String message = getString(R.string.file_save_permission_request);

                // OK asks again with the stored type as request code; Cancel, or any other button,
                // drops the pending request.
                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio516677.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside touch also drops the pending request, so a
                // later grant cannot act on this row.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, alertListener, cancelListener);


            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has been granted.  Set the sound.
            switch (type) {
                // Maps the menu's sound type to the RingtoneManager constant that setTrackAsSound
                // and getSoundTypeLabel expect.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The granted path is finished; clearing here means onActivityResult and later results
            // see nothing pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the list saved in "Audio516677_playlist.json" with
     * the given maximum age. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second falls back to expandPlaylist. Callers
     * pass one day, or 0 when track info is being restored.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.LOAD",
            null, this, Audio516677_PlaylistManager.class);

        loadIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516677_playlist.json");
        loadIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Starts a save of the current list to the same JSON file that loading reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.SAVE",
            null, this, Audio516677_PlaylistManager.class);
        saveIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516677_playlist.json");

        // The list travels through the manager's static slot rather than the intent, so it is set
        // before the service is started.
        Audio516677_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Rebuilds the list from the resource arrays: a base list carrying the stored shuffle order,
     * repeat mode and owner class is published as the manager's current list, and the manager is
     * started with the ids of the file, title, description and type arrays and told to save when
     * done. The result arrives as PLAYLIST_EXPANDED; the spinner started here stops on that
     * broadcast or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio516677_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.archivePath = "Audio516677/playlist_955797_797311_516677";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Published before the service is started, the same order savePlaylist uses.
        Audio516677_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516677_track_files);
        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516677_track_titles);
        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516677_track_descriptions);
        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516677_track_types);
        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516677_playlist.json");
        expandIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list: the first call creates the adapter, later calls swap its list. It
     * then scrolls to the row saved by savePlaybackState and, once a service is bound, serves a
     * pending auto-play request. Returns at once while playlistView has not been created.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last known list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // getPreferences is private to this activity class, unlike the fixed-name file from
        // getPrefs; "listIndex" defaults to row 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a list or a service the pending request is left in place, and onServiceConnected
        // plays it when the connection arrives.
        if (playlist != null && audioService != null) {
            // A pending auto-play only starts when the service is stopped, or paused on a different
            // list. It is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * Preferences file holding the shuffle and repeat choices under "PLAYLIST_MODE" and
     * "REPEAT_MODE"; it has a fixed name, while the list position lives in the activity-private
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalrirex.teretere.rajab192.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode stored by setRepeatMode, OFF when none is stored. If nothing was
     * obtained from preferences, the list's mode, then the service's, then OFF is used. valueOf
     * throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle order: the stored "PLAYLIST_MODE" name with SEQUENTIAL as
     * default, then the list's or service's order, then SEQUENTIAL when nothing was read.
     */
    private PlaylistOrder getPlaylistMode() {
        PlaylistOrder mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shows the shuffle state by tint: SEQUENTIAL puts the shuffle icon in iconColor, SHUFFLE
     * keeps the current drawable and tints it with accentColor. Nothing happens when the layout
     * has no such button.
     */
    private void updateShuffleIndicator(PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat state: OFF uses the repeat icon in iconColor, ONE_TRACK swaps in the
     * repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with accentColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle order to this activity's list and to the service's list, updates the
     * indicator, stores the choice and shows the toast text if any. The menu passes null text, so
     * only the indicator button shows a toast. Turning shuffle on reshuffles; turning it off only
     * sets the order field.
     */
    private void setPlaylistMode(PlaylistOrder mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;

            if (mode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.order = mode;

            if (mode == PlaylistOrder.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this activity's
                // list, so one shared instance is not shuffled twice. If there is no local list, it
                // is always shuffled.
                boolean shouldShuffle = (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true);

                if (shouldShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning; from here on getPlaylistMode reads the
                // new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, updates the icon and stores it under
     * "REPEAT_MODE". With neither a service nor a list, the stored value alone carries the choice
     * into later getRepeatMode calls and newly built lists.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores in the activity-private preferences the first fully visible row as "listIndex" and,
     * with a list, its player state and current index. findFirstCompletelyVisibleItemPosition
     * gives -1 when no row is fully shown, for example a single row taller than the view, and that
     * is stored as 0. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh action with a progress view. If the menu does not exist yet, only
     * progressPending is set, and onCreateOptionsMenu calls this again once refreshItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh action and drops any pending start, so a later menu creation does
     * not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A null uri counts as not different, so such a stream skips the lookup and shows empty
     * metadata.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * From API 23 (M) changing system settings needs the user's grant in the system settings
     * screen; below that the manifest permission suffices, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Assumes a phone radio unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having telephony. Used to hide the ringtone entry and to refuse
     * ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Sets the track at position as the given RingtoneManager sound by starting SetRingtoneService
     * with the item, the list's folder and the type. It needs mounted external storage, a list, a
     * valid row holding a non-stream item and, for ringtones only, telephony; each failing check
     * shows its own long toast.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();

                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need it.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }

        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Starts the track at position on the service: sets this list's current index, checks the row
     * through the adapter, hands the list over with a fresh start (resume position 0, no continue)
     * and sends the play action with the track index. Does nothing when the row has no item or no
     * service is bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                startIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", position);
                startService(startIntent);

                // Clearing the cached title view makes refreshControls look it up again and
                // rewrite the title from the service's now-playing text.
                trackTitleView = null;

                // If the connection was lost, binding again lets onServiceConnected refresh the
                // controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this list, the bar's maximum is the track duration and a once-a-second
     * progress tick starts while playing; otherwise everything shows the idle no-track state and
     * the rows are redrawn. Does nothing if the layout has no seek bar.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                int pos = 0;

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when it was never set, lost its view, or still
                    // shows the no-track text, so other text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    pos = audioService.getCurrentPosition();

                    // A position of -1 means none is known; the bar and time then show 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again each second while the service plays,
                        // keeping the bar and time moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on every refresh, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from this class also
                        // arrive here with fromUser false and must not seek the service to its own
                        // position.
                        if (fromUser && audioService != null) {
                            // Checked again at drag time, because the service may have switched to
                            // another list since the listener was set; the time label still
                            // follows the thumb.
                            boolean correctList = isPlaylistPlaying();

                            if (correctList) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so they reflect the stopped state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes the elapsed time label, looking the view up only the first time it is needed.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives recreation
     * through the instance bundle and can be compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Picks the accent and indicator colours and applies them. An argument of -1 means derive the
     * accent from the toolbar theme's background as a readable text colour; as opaque white is
     * also -1 as an int, it cannot be passed explicitly. Without a toolbar theme attribute the
     * previous accent stays. The indicator colour comes from background and accent, or equals the
     * accent without a theme.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColorFor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        int iconColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getIndicatorColor(ThemeUtils.getBackgroundColor(this, toolbarTheme), this.accentColor);
        }

        this.iconColor = iconColor;

        ImageView ivPlay = (ImageView) findViewById(R.id.play);

        if (ivPlay != null) {
            ivPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);

        if (ivPause != null) {
            ivPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView) findViewById(R.id.track_title);

        if (tvTitle != null) {
            tvTitle.setTextColor(this.accentColor);
        }

        TextView tvCurrent = (TextView) findViewById(R.id.time_current);

        if (tvCurrent != null) {
            tvCurrent.setTextColor(this.accentColor);
        }

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);

        if (ivPrev != null) {
            ivPrev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView) findViewById(R.id.next);

        if (ivNext != null) {
            ivNext.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (ivShuffle != null) {
            ivShuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (ivRepeat != null) {
            ivRepeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTotal = (TextView) findViewById(R.id.time_total);

        if (tvTotal != null) {
            tvTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Playback only counts when the service holds
     * this list, so another list's playback leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stops the paused blink and forces the time visible, since the blink may have stopped in its
     * hidden phase. Skipped until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds a list equal to this one by isSameAs; it says nothing about
     * whether audio is running. Most controls use it to decide whether to talk to the service.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that is not an equal list, the method returns
        // before handing anything over, so the service keeps its own list. Otherwise the service's
        // current track is carried into the new list and the list is passed to the service with
        // resume position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepareSync();

                // Callers assign the new list to the playlist field first, so this tests whether
                // the service already holds that very object; if it does, only the player state
                // below is copied.
                if (!svcPlaylist.isSameInstance(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        // A different list is playing: leave both the service and its index alone.
                        return;
                    }

                    int newIndex = svcPlaylist.getCurrentIndex();

                    // The service's index is kept only when its row still holds the item being
                    // played; otherwise that item is looked up in the new list by item, then by
                    // uri. Example: the playing item moved from row 3 to row 5, so the new list's
                    // index becomes 5.
                    if (newIndex == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())
                        ) {
                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            newIndex = newPlaylist.indexOf(newItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // -1 or an index past the end leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Every path that reaches here gives the new list the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that lets this package
     * change settings. The screen's result returns to onActivityResult with request code 50, which
     * resumes with setSoundWithPermission and so continues to the storage permission check.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Show alert dialog
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens that screen on this app's own entry.
                        manageIntent.setData(Uri.parse("package:com.dalrirex.teretere.rajab192"));
                        startActivityForResult(manageIntent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, alertListener, cancelListener);
    }

    /**
     * Label for a RingtoneManager type, used in toasts; any other type throws, so callers pass
     * only the three constants mapped in setSoundWithPermission.
     */
    private String getSoundTypeLabel(int type) {
        int labelId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * One progress tick: reads the service position into the bar and time label, then posts itself
     * a second later while the service plays. The chain ends when playback stops or when onStop
     * has cleared seekBar; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* Public methods */

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the content ad container after the base class's own delayed work.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        Resources res = getResources();

        String[] parentClasses = res.getStringArray(R.array.activity_000_classes);

        return parentClasses;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * resumes the paused blink and reconciles lists: an empty service list receives this one, and
     * an equal list is adopted so both share one instance. A pending auto-play is then served and
     * the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the checks below still allow for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null) {
                // The blink is restarted here because a Paused broadcast sent while stopped
                // reached no receiver.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }

            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A missing or empty service list receives this list with a fresh start.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // Service list is not empty
                    if (playlist.isSameAs(serviceList)) {
                        // Sharing the service's instance lets track changes made by the service
                        // show in this activity's list and adapter.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A specific auto-play track wins over playing the first track; both requests are
                // cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Indicators follow the stored preferences, not the service's values.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost, not on unbindService; onStop clears the flags
            // itself.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service once connected; losing the connection also drops cacheApi, and until
     * a connection exists the download actions use intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516677_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Handles a row's context-menu choice. The item id carries the row position and the group id
     * the action: 1 to 3 set sounds, 4 shares, 6 shows track info, 11 downloads then plays, 12
     * downloads, 13 cancels a download, 19 deletes a cached file, 18 resets saved progress, 14 and
     * 15 play, 16 pauses and 17 stops. Other groups and a -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            // Every known group counts as handled, even when nothing could be done.
            handled = true;

            switch (item.getGroupId()) {
                case 1:
                    // The settings permission is checked first; once it is granted,
                    // setSoundWithPermission checks storage before setting the sound. Groups 2 and
                    // 3 follow the same chain.
                    if (ringtoneEnabled) {
                        // Set ringtone
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        // Set notification sound
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        // Set alarm sound
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;

                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                String message;

                                // Fallback text naming the app when the formatted text is empty.
                                if (nowPlaying.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, brandId));
                                } else {
                                    message = nowPlaying;
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
                }

                // onPrepareDialog for dialog 3 chooses between stream and file lookups, so here
                // the item is only stored before the progress dialog is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (!audioItem.type.isStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }

                    break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Only downloadable, non-stream items are fetched; the play request is
                            // wrapped so the download can start playback when it finishes.
                            if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                // Fresh request codes keep these PendingIntents from matching
                                // earlier ones, which with flags 0 would be returned unchanged
                                // with their old extras.
                                int notificationId = RequestCodes.next();
                                String title = audioItem.title;
                                Intent intent = new Intent("com.dalrirex.teretere.rajab192.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", position);
                                intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_ID", playlist.id);

                                }

                                intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_MANAGER_PREFIX", Audio516677_PlaylistManager.getPackagePrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dalrirex.teretere.rajab192.extra.TITLE", title);
                                }

                                // A pending load of the saved list travels with the play request
                                // under PLAYLIST_LOAD_INTENT.
                                Intent load = Audio516677_PlaylistManager.createLoadIntent(this, "Audio516677_playlist.json");
                                PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), load, 0);

                                intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent pending = PendingIntent.getService(this, notificationId, intent, 0);

                                if (pending != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY true carries the same
                                    // pending play request.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pending);
                                    } else {
                                        Intent download = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                        download.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", true);
                                        download.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT", pending);

                                        startService(download);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                        }
                    }

                    break;
                }

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                // Queues the download without playing afterwards, matching
                                // AUTOPLAY false in the intent fallback.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent download = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    download.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);

                                    startService(download);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletes through the bound service, or through a DELETE intent
                            // carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent delete =
                                    new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                delete.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);

                                startService(delete);
                            }
                        }
                    }

                    break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean resetPosition = false;

                        // When this list is playing and the track is its current track, the service
                        // also seeks to 0. Otherwise only the cached resume position is reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            resetPosition = true;
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            resetPosition = true;
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        if (resetPosition) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Both groups start the row's track.
                case 14:
                case 15:
                    playTrack(position);
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pausing applies only when this row is the current track of the list the
                        // service holds.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);

                            Intent pause = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(pause);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        // Stopping follows the same rule as pausing: only the current track of the
                        // list the service holds.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);

                            Intent stop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                            startService(stop);
                        }
                    }

                    break;

                default:
                    // Unknown group: the base class decides.
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission, and a grant sets
     * that sound for pendingTrackIndex. Whatever the code, including ones handed to the base
     * class, the pending values are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission approved, set the sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission approved, set the sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission approved, set the sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar colours: the controls bar takes the toolbar colour unless it is -1, and
     * the icon colour goes to applyThemeColors, where -1 means derive it.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarIconColor);
    }

    /**
     * Sets up the screen: inflates the player controls, wires the buttons, prepares the list view,
     * restores the state written by onSaveInstanceState and reads an auto-play request. It then
     * asks the playlist manager to load an expandable list or builds a fixed list from resources
     * at once; binding to the service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only; the receivers are registered in onStart and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516677_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The same button fields are reused later by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ivPrev = (ImageButton) findViewById(R.id.prev);

        if (ivPrev != null) {
            ivPrev.setOnClickListener(this);
        }

        ImageButton ivNext = (ImageButton) findViewById(R.id.next);

        if (ivNext != null) {
            ivNext.setOnClickListener(this);
        }

        ImageButton ivShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ivShuffleIndicator != null) {
            ivShuffleIndicator.setOnClickListener(this);
        }

        ImageButton ivRepeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ivRepeatIndicator != null) {
            ivRepeatIndicator.setOnClickListener(this);
        }

        // Required by the layout: calls here and in playTrack use it without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size,
        // saving layout passes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (brandId == -1) {
            brandId = AppNameResolver.getAppNameId(this);
        }

        // The local flag also counts a restored pending lookup, while showingTrackInfo keeps only
        // the saved dialog state.
        boolean isShowingTrackInfo = false;

        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isShowingTrackInfo = isShowingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // -1 when the launching intent has no auto-play request.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // nothing new starts; otherwise an expandable list is loaded from its saved file and a
        // fixed list is built here.
        if (!Audio516677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516677_track_types, R.array.Audio516677_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;

                // While track info is being restored the load uses a maximum age of 0 instead of
                // one day.
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylistWithMaxAge(maxAge);

            } else {
                // Fixed list: built synchronously from the resource arrays with the stored order
                // and repeat mode, and shown at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.archivePath = "Audio516677/playlist_955797_797311_516677";
                expander.fromResources(
                    this,
                    R.array.Audio516677_track_files,
                    R.array.Audio516677_track_titles,
                    R.array.Audio516677_track_descriptions,
                    R.array.Audio516677_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio516677_track_types, R.array.Audio516677_track_files);
                needRefresh = playlistExpandable;
            }

            // Resume the spinner for an expansion that is still running.
            if (Audio516677_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad.
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAd);
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = mgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running metadata lookup so its result is not delivered, and drops the service
     * reference; the connection itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen opened by requestWriteSettingsPermission: with the
        // permission now granted and a request still pending, continue to the storage check;
        // otherwise drop the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the playback service, registers the three local receivers and refreshes the
     * controls. Each step is guarded, so a second onStart before onStop does not bind or register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action rides in the bind
            // intent.
            Intent startIntent = new Intent("com.dalrirex.teretere.rajab192.audio.action.START",
                null, this, AudioService.class);

            // Bind to the service.
            startIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback events: state, now-playing text, position, track change and errors.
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

        // Playlist manager results: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws with what is known now; the connection callback refreshes again when it arrives.
        refreshControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds, unregisters the receivers, drops cached views and stops the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio516677_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // Unbinding while serviceStarting is set also covers a bind whose connection has not
            // arrived yet.
            unbindService(playbackConnection);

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

        // Nulling seekBar also ends the progressUpdater chain at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Builds the toolbar menu: the share action stays on the bar with its icon when sharing is
     * enabled, the refresh action stays only when needRefresh is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // No refresh ability

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // Stop goes to the service whatever list it holds.
            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }

            case R.id.goto_current_track:
                handled = true;

                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                handled = true;

                String nowPlaying = "";

                // With a loaded track the service's now-playing text is used, plus the current
                // item's uri when shareable; otherwise the list's current item is formatted. With
                // neither, the app-name fallback below is sent.
                if (audioService != null && audioService.isTrackLoaded()) {
                    AudioItem currentItem;

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }

                String message;

                if (nowPlaying.length() == 0) {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, brandId));
                } else {
                    message = nowPlaying;
                }

                // Send intent.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            case R.id.shuffle_mode_off: {
                PlaylistOrder mode = PlaylistOrder.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                PlaylistOrder mode = PlaylistOrder.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat choices need a list; without one they pass on to the base class.
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            }

            case R.id.refresh: {
                handled = true;
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playback state are stored on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entries matching the stored shuffle order and repeat mode before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                PlaylistOrder mode = getPlaylistMode();
                int menuId = (mode == PlaylistOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem mi = subMenu.findItem(menuId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem mi = subMenu.findItem(menuId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a list the manager already expanded is expanded again, and a saved list is
        // reloaded with the 24-hour age limit.
        if (playlistExpandable) {
            // Ads are reset only on this expandable-list path.
            AdHelper.resetAds();

            PlaylistStatus status = Audio516677_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as item id and the action as
     * group id, which onContextItemSelected decodes. Invalid rows get no entries, and the ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the player buttons. Play hands this list to the service and starts its current
     * index; pause and stop go to the service as they are. Previous and next reach the service
     * only when it holds this list; otherwise they move this list's own cursor and redraw the rows
     * without playing. The shuffle indicator toggles the order and the repeat indicator cycles
     * OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                startIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", ((playlist != null ? playlist.getCurrentIndex() : 0)));
                startIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());

                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());

                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            PlaylistOrder mode = getPlaylistMode();

            if (mode == PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates the managed dialogs: 3 is an indeterminate progress dialog shown during a metadata
     * lookup, 2 the track info dialog; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item; removeDialog discards
                        // the dialog so a new one is created next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;

            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(infoView);

                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving the dialog clears the flag, so a later recreation does not
                        // reopen it.
                        showingTrackInfo = false;
                    }
                });

                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored track info into the
     * views, hiding each section whose text is empty; for 3 it starts the metadata lookup for
     * pendingItem, or posts an error task when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Views are filled only while the dialog is meant to be open.
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView tvTitle = (TextView) infoView.findViewById(R.id.title_text);

                    if (tvTitle != null) {
                        // A missing title shows a placeholder, while the other sections are hidden
                        // instead.
                        tvTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) infoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider line and text are shown or hidden together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // scrollTo is posted so it runs after the dialog has laid out the
                                // text; before layout there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Streams are queried over the network with PlaylistTask unless the uri matches
                // lastBadHtml.
                if (pendingItem.type.isStream()) {
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        PlaylistTask.TrackListener callback = new Audio516677_AudioItemCallback(this, item);

                        PlaylistTask task = new PlaylistTask(callback);
                        metadataTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        // Show it anyway
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    InfoCallback callback = new Audio516677_TrackInfoLoadedCallback(this, item);

                    boolean handledAsAsset = false;

                    // Assets are read through a file descriptor opened from the app's assets;
                    // other items are read by path from their uri.
                    if (item.isAsset()) {
                        handledAsAsset = true;
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;

                        AssetFileDescriptor afd = null;

                        try {
                            String path = pendingItem.uri;
                            // A restored lookup can come before the list: the folder is then
                            // the one that the list is built for.
                            String folder = playlist != null ? playlist.folder : "Audio516677/playlist_955797_797311_516677";

                            // An empty folder leaves the uri itself as the asset path.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException ex) {
                            // A missing asset ends the lookup, and the item is passed to
                            // Audio516677_AudioItemReadyTask on the main thread.
                            ex.printStackTrace();
                            metadataTask = null;

                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio516677_AudioItemReadyTask(this, item));
                            }
                        }
                    }

                    if (!handledAsAsset) {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after cancelling, the progress dialog is
                // closed on the next loop pass and a toast tells that no info could be fetched.
                if (mainHandler != null) {
                    mainHandler.post(new Audio516677_TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state and menu flags read back in onCreate. The dialog's scroll offset
     * is written only while it is showing; otherwise no offset is saved and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shows a finished lookup: the task and pending item are cleared at once, then on the main
     * thread the progress dialog is closed, the info texts are built and dialog 2 is opened for
     * onPrepareDialog to fill. Stream metadata adds the stream title after a blank line and a
     * listener block; artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    String live = "";

                    // Without metadata the title is the item's own.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // Metadata unavailable
                        trackInfoTitle = item.title;
                        live = "";
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Listener block, one line each: online or offline by a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate.
                        live = getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = live;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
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
        metadataTask = null;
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
    void refreshTrackInfo() {
        infoScrollY = 0;
    }

    /**
     * Nothing to do ahead of showDialog(2): it calls onPrepareDialog, which binds the fields to
     * the dialog's views.
     */
    void prepareTrackInfoDialog() {
    }

    /* I N N E R   C L A S S E S */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from playback broadcasts, but only while the service holds this
         * list, so another list's playback does not touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped: bar and time go to zero, the play button shows and the blink ends;
                    // a real title is blanked while the no-track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows pause at once so the buttons do not wait for Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Playing: refreshControls also restarts the progress ticks.
                    case Playing:
                        // Update play/pause buttons
                        refreshControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused starts the blink, which the next Stopped, Preparing or Playing state
                    // ends.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED".equals(action)) {
                // Position corrections from the service move the bar and label; ignored before the
                // seek bar has been looked up.
                if (seekBar != null) {
                    int correctedPosition = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(correctedPosition);

                    String time = TimeFormatter.format(correctedPosition);
                    setCurrentTime(time);
                }
            } else if ("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no-track label; while stopped, a real title is
                // replaced by empty text instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrirex.teretere.rajab192.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone results, but takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list becomes this activity's
     * list with the stored modes, is synced with the service and shown; a missing saved list leads
     * to expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the list goes to the service below only
                // when a service exists and holds either no list or one equal to the old list.
                boolean discardThisList = false;

                if (audioService == null) {
                    discardThisList = true;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    discardThisList = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Audio516677_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, now carrying the stored order and repeat mode, is written
                    // back to its file.
                    savePlaylist();

                    if (!discardThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                } else {
                    // Unable to load playlist.
                }

            } else if ("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: rebuild it from resources.
                expandPlaylist();

            } else if ("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean discardThisList = false;

                if (audioService == null) {
                    discardThisList = true;
                } else if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    discardThisList = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist expandedPlaylist = Audio516677_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The expand intent already asked for a save, so none is started here.
                    if (!discardThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                } else {
                    // Unable to load playlist.
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();

            } else if ("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide the refresh icon.
                String stat = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS");

                if (stat != null) {
                    // valueOf throws on an unknown status name; only an expansion error changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver whose onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with live
     * playback. When any record changed and the task was not cancelled, onPostExecute redraws the
     * rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; doInBackground reads everything through it, so it must be assigned
         * before the task runs.
         */
        Audio516677 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a list and a cache service; otherwise nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAllowed = NetworkPrefs.isCacheAllowed();
                boolean downloadsAllowed = NetworkPrefs.isDownloadAllowed();

                // Check whether service is active and get current item
                AudioItem currentItem = AudioItem.empty();
                // currentItem stays the empty item unless the service holds this list.
                boolean serviceListIsActive = false;

                if (activity.audioService != null) {
                    serviceListIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (serviceListIsActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                }

                if (activity.audioService != null) {
                    int itemCount = activity.playlist.size();

                    // Cancellation is checked before each row, so cancel(true) from onStop ends
                    // the loop at the next row.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A saved record whose file is gone, or whose caching is not
                                // allowed, is marked unsaved.
                                if (cacheItem.saved) {
                                    // The file counts as present only when caching is allowed
                                    // and the stored path is non-empty and exists.
                                    boolean fileExists = (cacheAllowed && activity.cacheService != null &&
                                        cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists()));

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download not yet marked saved becomes saved if
                                    // its file exists, or goes back to NONE if not.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.cacheService != null &&
                                            cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists()));

                                        if (fileExists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items are handed to the download queue again when
                                // downloads are allowed.
                                if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean downloadable = item.isDownloadable() &&
                                        !(item.type.isStream());

                                    if (downloadable) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark is stale unless the row is the
                                    // service's current item in this list, and is set to STOPPED.
                                    if (!serviceListIsActive || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // leaves it alone.
                            if (serviceListIsActive) {
                                if (isCurrentItem) {
                                    CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STOPPED;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newStatus = CacheItem.CacheStatus.STREAMING;
                                        } else {
                                            newStatus = CacheItem.CacheStatus.PLAYING;
                                        }

                                    } else if (activity.audioService.isPaused()) {
                                        newStatus = CacheItem.CacheStatus.PAUSED;

                                    } else {
                                        continue;
                                    }

                                    activity.cacheService.setStatus(uri, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left
                    // untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    boolean fileExists = (cacheAllowed && activity.cacheService != null &&
                                        cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists()));

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = (cacheAllowed && activity.cacheService != null &&
                                            cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists()));

                                        if (fileExists) {
                                            activity.cacheService.setSaved(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask signature.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraw only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
