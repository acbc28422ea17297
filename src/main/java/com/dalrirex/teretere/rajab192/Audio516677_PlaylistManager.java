package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist intents one at a time on the IntentService worker thread. The status is
 * mirrored to shared preferences so that other components can read it.
 */
public class Audio516677_PlaylistManager extends IntentService {

  // INTENT ACTIONS
  /** Load playlist. The following extras are used in the intent:
   *   EXTRA_FILENAME:  given filename will be used to load playlist items
   *   EXTRA_MAX_AGE_MILLISECS:  if > 0, a timestamp will be checked, and the
   *      entire playlist will be ignored if it is older than the given value
   *      in milliseconds */
  private static final String ACTION_LOAD =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.LOAD";
  /** Expand the current playlist with the string arrays given by the resource
   *  ID extras. Broadcasts will report the originating playlist's ID. */
  private static final String ACTION_EXPAND =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.EXPAND";
  /** Save the current playlist to the file given by EXTRA_FILENAME. */
  private static final String ACTION_SAVE =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.SAVE";
  /** Cancel current service, received via startService. No extras are required. */
  private static final String ACTION_CANCEL =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.action.CANCEL";

  // INTENT BROADCASTS
  /** Playlist loaded */
  static final String ACTION_PLAYLIST_LOADED =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** Playlist expanded */
  static final String ACTION_PLAYLIST_EXPANDED =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** Playlist saved */
  static final String ACTION_PLAYLIST_SAVED =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /** Playlist was not loaded (e.g., because it is too old). */
  static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** Error loading, expanding, saving, or cancelling. */
  static final String ACTION_ERROR =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.broadcast.ERROR";

  // INTENT EXTRAS
  // Action: LOAD
  /** Filename */
  private static final String EXTRA_FILENAME =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME";
  /** Max age in milliseconds */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS";
  // Action: EXPAND
/** Resource ID from which to draw default URLs */
  private static final String EXTRA_FILES_RES_ID =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID";
  /** Resource ID from which to draw default titles */
  private static final String EXTRA_TITLES_RES_ID =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID";
  /** Resource ID from which to draw default descriptions */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Resource ID from which to draw default track types */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** If set, save will be initiated after expanding (providing no error during
   * expand has occurred). */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Common to all actions: reporting extras
  /** Status */
  static final String EXTRA_STATUS =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS";
  /** Playlist id */
  static final String EXTRA_PLAYLIST_ID =
    "com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID";

  /** Name of the shared preferences holding the status. */
  private static final String PREFERENCES_NAME =
    "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager";

  // OTHER STUFF
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * This flag is set from onStartCommand on the main thread and read on the worker thread, which
   * is why it is volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The playlist is static so that it outlives service instances. Callers reach it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.Loader loader;

  /** Primarily for cancelling */
  private volatile Playlist.Expander expander;

  public Audio516677_PlaylistManager() {
    super("Audio516677_PlaylistManager");
  }

  /** Use this to create a load intent you can pass to startService */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent rc = new Intent(ACTION_LOAD,
        null, context, Audio516677_PlaylistManager.class);
    rc.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check. Without this extra, onHandleIntent would fall
    // back to one day.
    rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return rc;
  }

  private Playlist loadPlaylist(String filename, long proposedMaxAgeMillis) {
	// The loader is stored in a field so that onStartCommand and onDestroy can cancel it mid-load.
	loader = new Playlist.Loader();
    Playlist rc = null;
    if (loader != null) {
      try {
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);  
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // The age is measured from the timestamp recorded in the file. A negative age, meaning a
          // timestamp in the future, also counts as stale.
          long elapsedTime = currentTimeMillis - loader.timestamp;
          if (proposedMaxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > proposedMaxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            rc = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the LOADED broadcast is sent from onHandleIntent.
            AudioService.onPlaylistLoaded(rc);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // A missing file sets NOT_FOUND and returns null, which leads to a NOT_LOADED broadcast
        // rather than an error broadcast.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return rc;
  }

  /** Get the status from shared preferences. */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      // valueOf throws if the stored name is not a PlaylistStatus constant.
      rc = PlaylistStatus.valueOf(sharedPreferences.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return rc;
  }

  /** Prefix of this service's action and broadcast names. */
  public static String getPackagePrefix() {
    return "com.dalrirex.teretere.rajab192.Audio516677.PlaylistManager.";
  }

  /** Set the static reference. */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and an
    // error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            Audio516677_PlaylistManager.EXTRA_FILENAME, filename);
        // The method returns right after the success broadcast so that the error path below runs
        // only on failure.
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /** Make sure you call this whenever the playlist manager status changes. */
  private void setStatus(PlaylistStatus status) {
    // The field is updated before the preference, so broadcastError can read status.name().
    this.status = status;
    // Also store the status in a preference, so it can be read without a
    // running instance of this service.
    final SharedPreferences sharedPreferences = getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus in another component sees the value straight
        // away.
        editor.commit();
      }
    }
  }

  /** Helper for broadcasting an error. */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /** Get the current playlist. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** Whether the stored status says a playlist is being expanded. */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  /** Whether the stored status says a playlist is being loaded or expanded. */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  /** Whether the stored status says a playlist is being saved or expanded. */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled when the service is destroyed, but loads and expansions
    // are.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.Loader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // Load playlist
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so even an invalid request briefly
        // reports loading.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            Audio516677_PlaylistManager.EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(
            Audio516677_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        final Playlist resultPlaylist;
        if (filename != null && !"".equals(filename)) {
          resultPlaylist = loadPlaylist( // loader variable initialized here
              filename, maxAgeMillis);
        } else {
          // Null or empty filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Cancellation is checked after loading and takes precedence over any result, so a
        // playlist loaded during cancellation is discarded.
        if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          // Cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } else if (resultPlaylist == null) {
          // Could not load (e.g., max age)
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        } else {
      	  if (resultPlaylist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only on success, so a failed or stale load keeps the
            // previous one.
            currentPlaylist = resultPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        }

      // Expand playlist
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding requires a loaded playlist. Without one, ERROR_EXPANDING is broadcast with no
        // id.
        final Playlist oldPlaylist = currentPlaylist;
        final Playlist resultPlaylist;
        final String oldPlaylistId;
        final String filename;
        boolean saveAfterExpanding=false;
        if (oldPlaylist != null) {
          oldPlaylistId = oldPlaylist.id; // OK to use beyond handleIntent
          final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expanding is skipped when the filename is empty. A null filename still
          // passes this check and then fails in savePlaylist.
          saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            resultPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else if (oldPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Creating a new expander replaces any earlier one, so a cancel only reaches the
              // current expansion.
              expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name); // oldPlaylist == currentPlaylist
              if (expander != null) {
                // getStringArray throws for the default id 0 when the extra is missing.
                final String[] defaultFiles = resources.getStringArray(resIdFiles);
                final String[] defaultTitles = resources.getStringArray(resIdTitles);
                final String[] defaultDescriptions = resources.getStringArray(resIdDescriptions);
                final String[] defaultTrackTypes = resources.getStringArray(resIdTrackTypes);
                expander.title = oldPlaylist.title;
          	    expander.creator = oldPlaylist.creator;
          	    expander.description = oldPlaylist.description;
          	    expander.location = oldPlaylist.location;
                resultPlaylist = expander.expand(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
              } else {
                resultPlaylist = null;
              }
            } else {
              resultPlaylist = null;
            }
          } else {
            resultPlaylist = null;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // If we cancelled
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
          return;
        } else if (resultPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
          return;
        } else {
          setStatus(PlaylistStatus.EXPANDED);
      	  // AudioService is given the old playlist before the static reference moves to the
      	  // expanded one.
      	  AudioService.onPlaylistExpanded(oldPlaylist);
          if (resultPlaylist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before its id is broadcast.
            currentPlaylist = resultPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            // The save runs on the same worker thread after the EXPANDED broadcast and moves the
            // status to SAVING and then SAVED.
            savePlaylist(resultPlaylist, filename);
          }
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /** Override so we can handle cancelling */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // The cancel is handled here on the main thread because onHandleIntent would only see it
      // after queued intents finish.
      if (ACTION_CANCEL.equals(action)) {
        // The flag stays set for the life of this instance, so later loads and expansions on it
        // report as cancelled.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels the loader and expander again.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass and does nothing when it is handled.
    return super.onStartCommand(intent, flags, startId);
  }
}
