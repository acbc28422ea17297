package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists stored in files in internal storage.
 *
 * @see IntentService
 */
public class Audio516681_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name, exposed through getPrefix().
     */
    private static final String PREFIX = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager";
    /**
     * Key under which the last status is kept, so other components can poll it without binding to
     * the service.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.ERROR";

    /**
     * Extra names use a shorter prefix than the action names, so senders must use these constants
     * rather than building the name from PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each short-lived service instance and can be shared between
     * load, expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructs and creates a new {@code PlaylistManager}.
     *
     * @see IntentService#IntentService(String)
     */
    public Audio516681_PlaylistManager() {
        super(Audio516681_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an {@link Intent} for a {@code PlaylistManager} that just loads the given playlist, without expanding it.
     *
     * @param context
     *            the context that we're in
     * @param playlistFileName
     *            the name of the file to create the {@link Playlist} from
     * @return the requested {@link Intent}
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio516681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns the freshness check off; an intent without this extra gets the
        // one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a {@link Playlist} from a file in internal storage.
     *
     * @param fileName
     *            the name of the file to load the playlist from
     * @param maxAge
     *            the maximum age (in milliseconds) that the playlist may have
     * @return the loaded playlist, or {@code null} if it could not be loaded or is stale
     * @see Playlist.Loader#load(Context, String)
     * @see Playlist.Loader#readPlaylist(Context)
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Cancel or failure returns null. A failure stores ERROR_LOADING; the caller stores
                // the cancel.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or an error happened while loading.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Check "freshness" of playlist.
                final long ageMilliSecs = now - loader.timestamp;
                // A negative age means the stored timestamp lies in the future; that is treated as
                // stale as well. Example: maxAge 86400000, age 90000000 gives STALE.
                if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The audio service is told only after the status is FRESH.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads back the current status of this {@code PlaylistManager}.
     *
     * @return the {@link PlaylistStatus} of the last executed action
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored value, UNKNOWN is returned; a stored name that matches no constant makes
        // valueOf throw.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                    .name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return the prefix for all actions this {@code PlaylistManager} can execute.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Hands over a {@code Playlist} to this {@code PlaylistManager} so that it can be saved using the save action.
     *
     * @param playlist
     *            the currently loaded or expanded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a {@link Playlist} to a file in internal storage.
     *
     * @param playlist
     *            the {@link Playlist} to save
     * @param fileName
     *            the name of the file to save the playlist in
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input fails before SAVING is recorded, so pollers never see a save that
        // did not start.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                // Route the intent back to all receivers so that they know that the playlist has been saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Stores the given {@link PlaylistStatus} in this {@code PlaylistManager}'s preferences so that it stays constant
     * between polls and the class acts like a state machine.
     *
     * @param newStatus
     *            {@link PlaylistStatus} telling whether loading, expanding, saving, etc. are in progress or finished.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an "ERROR" {@link Intent} to all interested parties (currently: receivers).
     *
     * @param playlistFileName
     *            relative name of the file the playlist was loaded from and/or tried to be saved to
     * @param playlistId
     *            unique id of the playlist that was in the process of loading and/or expansion
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the {@link Playlist} that is currently loaded and/or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells the caller whether the {@code PlaylistManager} is expanding a playlist.
     *
     * @return {@code true}, if the playlist is expanding, otherwise {@code false}
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells the caller whether the {@code PlaylistManager} is loading a playlist.
     * If loading is immediately continued with expansion this is treated like busy loading condition, too.
     *
     * @return {@code true}, if the playlist is loading or being expanded, otherwise {@code false}
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because expansion continues the load.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells the caller whether the {@code PlaylistManager} is saving or expanding a playlist.
     *
     * @return {@code true}, if the playlist is being saved or expanded, otherwise {@code false}
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a partly written file is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller leaves out the max age, the default is one day (86,400,000 ms).
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a playlist that finished loading
                // is still reported as cancelled.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // Broadcast the results of the finished loading operation to all interested parties.
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success; failed loads keep the
                        // previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // This covers stale, missing, failed and unreadable files alike; receivers
                    // tell them apart through the status extra.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion always works on the last loaded playlist, so a load must finish before
                // an expand request is sent.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    // Resource ids of the string arrays the playlist is expanded from.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty file name. A null name is still
                    // let through here, and savePlaylist then rejects it.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                expander.title = loadedPlaylist.title;
                                expander.artist = loadedPlaylist.artist;
                                expander.description = loadedPlaylist.description;
                                expander.genre = loadedPlaylist.genre;

                                // The expander takes its metadata from the loaded playlist before
                                // building the new one.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Broadcast the results of the finished expansion operation to all interested parties.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service receives the playlist as loaded, not the expanded result.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers that call getCurrentPlaylist get the new version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers may get a SAVED
                        // or ERROR message later.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded yet, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled asynchronously.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel runs on the main thread at once, so it can stop work already running on the
        // worker thread instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader state is set directly; loadPlaylist then sees the cancel through
                // isCancelled().
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf lets onDestroy cancel anything still pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
