/*
 * Runs playlist work on the IntentService worker thread, driven by action intents: load a playlist
 * from a file, expand the current playlist from string-array resources, and save it to a file.
 * Each load, expand or save step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers can query progress from any ContextWrapper, even after
 * the service has stopped. Results go out as local broadcasts carrying the file name, the playlist
 * id or the status name. The loaded or expanded playlist is kept in a static field, so expanding
 * or saving needs a prior load or a setCurrentPlaylist call. A cancel intent is intercepted in
 * onStartCommand before it reaches the queue.
 */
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

public class Audio516710_PlaylistManager extends IntentService {
    private static final String MY_NAME = "Audio516710";
    private static final String MY_CLASS = "PlaylistManager";
    private static final String MY_APP_PACKAGE = "com.dalrirex.teretere.rajab192.";
    /**
     * Evaluates to "com.dalrirex.teretere.rajab192.Audio516710.PlaylistManager". It is the base of
     * the action and broadcast names and also names the shared preferences file that holds the
     * status.
     */
    private static final String MY_PACKAGE = MY_APP_PACKAGE + MY_NAME + "." + MY_CLASS;
    public static String getKeyPrefix() {
        return MY_PACKAGE + ".";
    }
    private static final String MY_ACTION_PREFIX = MY_PACKAGE + ".action.";
    private static final String MY_BROADCAST_PREFIX = MY_PACKAGE + ".broadcast.";
    // Extras are keyed without the component name
    private static final String MY_EXTRA_PREFIX = MY_APP_PACKAGE + MY_CLASS + ".extra.";
    private static final String ACTION_LOAD = MY_ACTION_PREFIX + "LOAD";
    private static final String EXTRA_FILENAME = MY_EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = MY_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = MY_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = MY_ACTION_PREFIX + "EXPAND";
    private static final String EXTRA_FILES_RES_ID = MY_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = MY_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = MY_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = MY_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String ACTION_SAVE = MY_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = MY_ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_STATUS = MY_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = MY_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED = MY_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = MY_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = MY_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = MY_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = MY_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Static, so it outlives a single service instance while the process lives. It is written by a
     * successful load, a successful expand and setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and the not-loaded broadcast send its name, so it
     * must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander currently in use are kept in fields so that a main-thread cancel or
     * onDestroy can reach the very object the worker is using.
     */
    private volatile Playlist.Loader loader;
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the copy is not
     * stale; otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled load leaves the status at LOADING, and the caller checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.Loader();
        Playlist p = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not
                // counted toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the local copy of the playlist is too old
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 disables the check. For example, with now = 10000,
                    // timestamp = 4000 and maxAgeMillis = 5000, the age is 6000, which exceeds
                    // 5000, so the copy is STALE. A timestamp in the future gives a negative age
                    // and is treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Return the playlist manager status by looking up the saved shared preference
     *
     * @param c the component
     * @return the playlist manager status or unknown if none available
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same preferences file that setStatus writes, so it returns the last status
        // recorded by any instance.
        SharedPreferences sp = c.getSharedPreferences(Audio516710_PlaylistManager.MY_PACKAGE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // The stored value is the enum name written by setStatus, so valueOf restores the
                // constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Starts as true, so a null playlist or a null or empty filename falls through to the
        // ERROR_SAVING broadcast. Only a completed save clears it.
        boolean error = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field so that onDestroy can tell a save is in progress.
                loader = new Playlist.Loader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        error = false;
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                } else {
                    return;
                }
            }
        }

        if (error) {
            // The status is set before broadcastError because the broadcast sends the current
            // status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field first and then commits synchronously to preferences, so the status is
     * persisted before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        // Save the status in shared preferences so it can be queried later
        SharedPreferences sp = getSharedPreferences(MY_PACKAGE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when they are non-null. The status sent
     * is whatever was set just before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    public Audio516710_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(MY_NAME + "_" + MY_CLASS);
    }

    /**
     * Return an intent that kicks off the playlist loading
     *
     * @return an intent for the load action
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio516710_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra would instead default to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status queries, this reads preferences rather than the live field, so it
     * works from any component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which broadcasts, always runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A loader that is still loading is marked CANCELLED
        // directly through its state.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load that finished but was
                    // cancelled is still reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell why no playlist came back.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the stored current playlist, not on a file.
                Playlist p = currentPlaylist;

                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = p.id;
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveFileAfterExpanding = false;

                // An empty filename keeps saveFileAfterExpanding false whatever the extra says.
                if (!"".equals(filename)) {
                    saveFileAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field so that a cancel arriving during expand can call
                        // expander.cancel().
                        expander = new Playlist.Expander(p.id, p.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The language and URL settings come from the source playlist, so the
                            // expanded playlist keeps them.
                            expander.language = p.language;
                            expander.imagesUrl = p.imagesUrl;
                            expander.audioUrl = p.audioUrl;
                            expander.audioFileExt = p.audioFileExt;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // the id sent matches getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (saveFileAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only for valid input. With no current playlist,
                // the status goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
