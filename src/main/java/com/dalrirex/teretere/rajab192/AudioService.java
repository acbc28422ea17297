package com.dalrirex.teretere.rajab192;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Service that plays the tracks of the playlist it is given through a MediaPlayer: an asset track
 * from the APK assets under the playlist's folder, a file or stream track from its URL. Commands
 * come as started intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); clients bind for the getters. Each
 * change of state, text, track or position goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * The constant names travel in the STATE extra and are read back with valueOf.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Id of the playlist a download-and-play request waits for, or null. Static, because the
	 * playlist managers report loads through the static onPlaylistLoaded on their worker threads.
	 */
	private static volatile String pendingPlaylistId;
	/**
	 * The awaited playlist, once its manager has loaded it. It is taken when the manager's
	 * PLAYLIST_LOADED broadcast arrives, which the manager sends after onPlaylistLoaded.
	 */
	private static volatile Playlist loadedPlaylist;

	/**
	 * Where the next prepared track starts, in ms. It is reset to 0 once a track has used it.
	 */
	public int resumePosition;

	/**
	 * When set, pause and stop keep the track's position, and the track starts there the next
	 * time it is prepared without a resumePosition.
	 */
	private boolean continuePlayback;
	private final Map<String, Integer> savedPositions = new HashMap<String, Integer>();

	// Read from the screens' background sync task too, hence volatile.
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;

	private MediaPlayer player;
	/**
	 * True once the player has prepared the current track, so duration and position are valid.
	 */
	private boolean prepared;
	private String nowPlayingText = "";
	/**
	 * Used while no playlist is held; setRepeatMode also writes it onto the held playlist.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int playerType;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Waits for the playlist manager's answer to a download-and-play reload.
	 */
	private PlaylistReceiver playlistReceiver;
	private int pendingIndex;
	private String pendingTitle;

	/**
	 * Lets a download-and-play request that waits for this playlist find it. Called on the
	 * manager's worker thread, before its PLAYLIST_LOADED broadcast.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		String id = pendingPlaylistId;
		if (id != null && id.equals(playlist.id)) {
			loadedPlaylist = playlist;
		}
	}

	/**
	 * Told of the playlist as it was before its expansion. Playback goes on with the list the
	 * service holds: a screen that shows the list hands the expanded one over through
	 * setPlaylist, with the current track carried over.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * START, sent only to bind, does nothing here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playerType = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
				int index = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", -1);
				if (intent.hasExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT")) {
					playDownloaded(intent, index);
				} else {
					play(index);
				}
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				endPendingLoad();
				if (continuePlayback) {
					savePosition();
				}
				stop();
			} else if (getNextAction().equals(action)) {
				Playlist list = playlist;
				if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
					playIndex(list, list.getCurrentIndex());
				}
			} else if (getPreviousAction().equals(action)) {
				Playlist list = playlist;
				if (list != null && list.previous()) {
					playIndex(list, list.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		endPendingLoad();
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.dalrirex.teretere.rajab192.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.dalrirex.teretere.rajab192.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.dalrirex.teretere.rajab192.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.dalrirex.teretere.rajab192.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.dalrirex.teretere.rajab192.audio.action.PREVIOUS";
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isTrackLoaded() {
		return prepared;
	}

	/**
	 * True when the current track plays from its URL (a file or stream track), false for an asset.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Track length in ms, or -1 while no track is prepared.
	 */
	public int getDuration() {
		if (prepared) {
			return player.getDuration();
		}
		return -1;
	}

	/**
	 * Playback position in ms, or -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		if (prepared) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Seeks in the prepared track; POSITION_CHANGED reports where the seek ended.
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	/**
	 * The current track's title (its uri when it has none); empty when stopped.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The track being played or paused, or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the caller's object, which may be null. The track that plays goes on playing; at its
	 * end the new list advances from its own current index.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		if (list != null) {
			return list.repeatMode;
		}
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		Playlist list = playlist;
		if (list != null) {
			return list.order;
		}
		return Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/**
	 * Index -1 resumes the paused track, or else plays the playlist's current track (the first
	 * when none is current). An index naming the paused track resumes it too, so the play button
	 * continues where the pause left off.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		if (state == PlaybackState.Paused
				&& (index == -1 || AudioItem.areSame(list.getItem(index), currentItem))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (index == -1) {
			index = list.getCurrentIndex();
			if (index == -1) {
				index = 0;
			}
		}
		playIndex(list, index);
	}

	/**
	 * Makes the track current and prepares it. Preparing goes out once the now-playing text
	 * names the new track; Playing follows when the player is ready.
	 */
	private void playIndex(Playlist list, int index) {
		AudioItem item = list.getItem(index);
		if (item == null) {
			fail(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		list.setCurrentIndex(index);

		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		Intent trackIntent = new Intent("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED");
		trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(trackIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder when one is set.
				String path = list.folder != null && list.folder.length() > 0 ? list.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail(getString(R.string.error_could_not_get_selected_item));
		}
	}

	/**
	 * Starts the prepared track at resumePosition, or where continue-playback left it. Duration,
	 * position and isTrackLoaded are valid before Playing goes out.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		int start = resumePosition;
		resumePosition = 0;
		if (continuePlayback && start == 0) {
			Integer saved = savedPositions.get(currentItem.uri);
			if (saved != null) {
				start = saved;
			}
		}
		if (start > 0) {
			mp.seekTo(start);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist advances by its repeat mode: ONE_TRACK stays on the
	 * track, which plays again, ALL_TRACKS wraps after the last, OFF stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		savedPositions.remove(currentItem.uri);
		Playlist list = playlist;
		if (list != null && list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playIndex(list, list.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Handled here, so the player does not report a completion as well.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_could_not_get_selected_item));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrirex.teretere.rajab192.extra.SEEK_POSITION", mp.getCurrentPosition());
		broadcastManager.sendBroadcast(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			if (continuePlayback) {
				savePosition();
			}
			setState(PlaybackState.Paused);
		}
	}

	private void savePosition() {
		if (prepared) {
			savedPositions.put(currentItem.uri, player.getCurrentPosition());
		}
	}

	/**
	 * Releases the player, clears the track and its text and stops the service; a bound client
	 * keeps it alive until it unbinds.
	 */
	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	/**
	 * Stopped goes out before the error, since the screens blank the title on Stopped.
	 */
	private void fail(String message) {
		stop();
		Intent intent = new Intent("com.dalrirex.teretere.rajab192.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The held playlist gets the state first, so the rows redrawn on the broadcast show it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		Intent intent = new Intent("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrirex.teretere.rajab192.extra.STATE", newState.name());
		intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrirex.teretere.rajab192.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The download-and-play PendingIntent: the track plays at once when the service holds its
	 * playlist. Otherwise the playlist is reloaded through PLAYLIST_LOAD_INTENT, and the track
	 * plays when the manager reports the load.
	 */
	private void playDownloaded(Intent intent, int index) {
		String playlistId = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_ID");
		String title = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.TITLE");
		endPendingLoad();

		Playlist list = playlist;
		if (list != null && playlistId != null && playlistId.equals(list.id)) {
			playIndex(list, findTrack(list, index, title));
			return;
		}

		String prefix = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_MANAGER_PREFIX");
		PendingIntent loadIntent = intent.getParcelableExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT");
		pendingIndex = index;
		pendingTitle = title;
		loadedPlaylist = null;
		pendingPlaylistId = playlistId;

		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistReceiver(prefix);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			giveUpLoad();
		}
	}

	/**
	 * The index, unless the list has moved the titled track elsewhere: then the first track with
	 * that title.
	 */
	private static int findTrack(Playlist list, int index, String title) {
		if (title == null) {
			return index;
		}
		AudioItem item = list.getItem(index);
		if (item != null && title.equals(item.title)) {
			return index;
		}
		for (int i = 0; i < list.size(); i++) {
			if (title.equals(list.getItem(i).title)) {
				return i;
			}
		}
		return index;
	}

	private void endPendingLoad() {
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		pendingPlaylistId = null;
		loadedPlaylist = null;
	}

	/**
	 * A failed reload leaves a playing or paused track alone; from Stopped it reports the error.
	 */
	private void giveUpLoad() {
		endPendingLoad();
		if (state == PlaybackState.Stopped) {
			fail(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * The playlist manager's answer to the reload of a download-and-play request.
	 */
	private class PlaylistReceiver extends BroadcastReceiver {

		private final String prefix;

		PlaylistReceiver(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// The manager reports every load; only the awaited playlist counts. A load that
				// passed onPlaylistLoaded before the request began left no playlist: the request
				// then waits for the load it asked for.
				String id = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.PLAYLIST_ID");
				Playlist loaded = loadedPlaylist;
				if (!id.equals(pendingPlaylistId) || loaded == null) {
					return;
				}
				endPendingLoad();
				setPlaylist(loaded);
				playIndex(loaded, findTrack(loaded, pendingIndex, pendingTitle));
			} else {
				giveUpLoad();
			}
		}
	}
}
