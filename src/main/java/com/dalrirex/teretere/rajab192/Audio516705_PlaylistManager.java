package com.dalrirex.teretere.rajab192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An intent based service that loads, expands and saves the current playlist.
 *
 * Its progress is kept as a {@link PlaylistStatus} in shared preferences, so that it can still be read
 * after {@link Audio516705_PlaylistManager} has stopped, and is announced through local broadcasts.
 */
public class Audio516705_PlaylistManager extends IntentService
{
    /**
     * Current loaded playlist
     */
    private static Playlist currentPlaylist;
	
	/** 
	 * Set when a cancel request arrives; pending loading and expanding are then reported as cancelled.
	 */
    private volatile boolean cancelled;

	/** 
	 * Last status set by this service, also stored in shared preferences.
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Sends the local broadcasts of this service */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned on each expand and read by onStartCommand and onDestroy on other threads, hence
     * volatile.
     */
    private volatile Playlist.Expander expander;
    /**
     * Replaced by every load and save; onStartCommand may mark it cancelled while onHandleIntent
     * still uses it.
     */
    volatile private Playlist.Loader loader;

    public Audio516705_PlaylistManager()
    {
        super("Audio516705_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	
	/**
     * Listener for the system to notify us that it is terminating us so we can do final cleanup.
     */
	@Override
    public void onDestroy()
	{
		// A save in progress is left alone
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.Loader.LoadState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

        super.onDestroy();
	}
	
	/**
	 * Creates an intent for {@link Audio516705_PlaylistManager} pre-packaged with an action for loading a playlist file into memory.
	 * @param context base context
	 * @param filename complete filename
	 * @return intent created
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(context, Audio516705_PlaylistManager.class);
		intent.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.LOAD");
		// Zero switches off the age check in loadPlaylist, unlike an intent without this extra,
		// which gets the one-day default.
		long maxAgeMillisecs = 0;	// no age limit

    	intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	return intent;
    }

    /**
     * Returns null on cancel, failure, stale or missing file; the status reached is stored, except
     * after a cancel, which the caller stores.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
    	PlaylistStatus currentStatus = null;		// status reached by this load
    	Playlist playlist = null;				// will contain the newly loaded playlist (or null)

    	loader = new Playlist.Loader();

		if (loader != null)
		{
			try  
			{ 
				// Taken before opening, so a slow open does not add to the measured age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				
				// make sure the loading was neither cancelled nor failed
				if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// If the caller has given a maximum age and the playlist is older (or dated in the future),
				// just let the caller know we are in stale load state and return null
				long playlistAgeMillisecs = currentTime - loader.timestamp;
				// Example: max age 86400000 and a timestamp 90000000 ms old gives STALE; a
				// timestamp ahead of the clock is stale too.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
				{
					currentStatus = PlaylistStatus.STALE;
					updateStatus(currentStatus);
					return null;
				}

				// The status becomes FRESH only after a read that did not throw.
				playlist = loader.readPlaylist(this);

				// Now set our status to loading completed
				currentStatus = PlaylistStatus.FRESH;
				updateStatus(currentStatus);

                // Also make this playlist visible to other components
                AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				currentStatus = PlaylistStatus.NOT_FOUND;
				updateStatus(currentStatus);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				currentStatus = PlaylistStatus.ERROR_LOADING;
				updateStatus(currentStatus);
			}
		}
		
		return playlist;
	}

	/**
	 * Common prefix of the action names of this service.
	 */
	public static String getPrefix()
	{
		return "com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.";
	}

    /*
     * Make a playlist loaded elsewhere the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or playlist skips the save and ends in ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Stored first, so onDestroy leaves the loader of this save alone.
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);

			if (loader == null)
				return;

			IOException ioe = null;
			try
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intent);
				
				return;
			}
			catch (IOException e) { ioe = e; }

			if (ioe != null)
				ioe.printStackTrace();
		}

		// Reached only when nothing was saved; a successful save returns above.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Written with commit, so the value is on disk before the next step and readStatus in another
	 * component sees it.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Persist the status so it can be read while this service is not running
		SharedPreferences prefs = getSharedPreferences("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra holds the state set just before this call, so callers update the status
		// first.
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the reference to the current playlist -- this reference may be null
	 * if the playlist has not been loaded yet.
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/**
     * Get the status of the expanding phase.
     * @return true if we are currently in the expanding phase, false otherwise 
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get the status of the loading/expanding phase.
     * @return true if we are currently loading or in expanding phase, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get the status of the saving/expanding phase.
     * @return true if we are currently saving or in expanding phase, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; valueOf throws if a stored name no longer matches
     * a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent)
    {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.LOAD".equals(action))
		{
			// Now set our status to loading started
			updateStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// Unusual case: caller did not give us a file
			if (filename == null || "".equals(filename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel may arrive while loading, so all three cancel states are checked before
			// reporting success or failure.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{ 
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Reaching the error state
			if (playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing was
				// loaded.
				broadcast.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcast);
				
				return;
			}
			
			// We have a valid playlist
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Make the loaded playlist the current playlist
				currentPlaylist = playlist;

				broadcast.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.EXPAND".equals(action))
        {
			// Now set our status to expanding started
			updateStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so a concurrent setCurrentPlaylist cannot change it during the
            // expand.
            Playlist currentPlaylist = Audio516705_PlaylistManager.currentPlaylist;

            if (currentPlaylist == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = currentPlaylist.id;
			
			// A zero resource id makes getStringArray throw, so callers must supply all four ids.
			int filesResId = intent.getIntExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME");
			// An empty filename turns the save off; a missing filename leaves it on, and
			// savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded;
			
			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);

				expanded = null;
				return;
			}
			else  if (currentPlaylist == null)
			{
				expanded = null;
			}
			else
			{
				Resources res = getResources();
				
				if (res == null)
				{
					expanded = null;
				}
				else
				{
					expander  = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null)
					{

						String[] fileArr = res.getStringArray(filesResId);
						String[] titleArr = res.getStringArray(titlesResId);
						String[] descriptionArr = res.getStringArray(descriptionsResId);
						String[] trackTypeArr = res.getStringArray(trackTypesResId);

						expander.source = currentPlaylist.source;
						expander.description = currentPlaylist.description;
						expander.title = currentPlaylist.title;
						expander.type = currentPlaylist.type;
						expanded = expander.expand(fileArr, titleArr, descriptionArr, trackTypeArr).build();
					}
					else
					{
						expanded = null;
					}
					
				}
			}
			
			// Stop here if the expander has been cancelled
			if ((expander != null && expander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expanded != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);

                // Hand the playlist to the audio service
                AudioService.onPlaylistExpanded(currentPlaylist);
			}

			if (expanded != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// make the expanded playlist the current playlist
				// and notify the receiver that we have expanded it
                Audio516705_PlaylistManager.currentPlaylist = expanded;

				broadcast.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				localBroadcastManager.sendBroadcast(broadcast);
				
				// Only save the expanded playlist if the caller asked for it
				if (save)
				{
					// The save runs after the expanded broadcast, so receivers learn of the expand
					// even if saving fails.
					savePlaylist(expanded, filename);
				}
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		}
		else if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.SAVE".equals(action))
        {
			// Now set our status to saving started
			updateStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
		}
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
	 * or expand is in progress.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.CANCEL".equals(action))
			{ 
				// Set the service wide flag
				cancelled = true; 
				
				// The loader and the expander have their own cancel state too
				if (loader != null)
					loader.state = Playlist.Loader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
	
				// Ends the service once the queue is empty; onDestroy then cancels what is still
				// running.
				stopSelf();
			}
		}
    	
		// The cancel intent is also passed on and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
	
}
