/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending intents to AudioService while also
 * binding to it for direct queries. Binding happens in onStart and is undone in onStop. The local
 * broadcasts from the audio service, the ringtone service and the playlist manager are received
 * only between those two calls. Playlists that can be expanded are loaded, expanded and saved as a
 * JSON file by Audio516705_PlaylistManager, and the results arrive through
 * PlaylistManagerReceiver; other playlists are built straight from resource arrays in onCreate.
 * Shuffle and repeat choices persist in shared preferences and are mirrored into both the
 * activity's playlist and the service's copy, while context-menu actions set sounds, share tracks,
 * show track info or drive the download cache.
 */
package com.dalrirex.teretere.rajab192;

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

public class Audio516705 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * Created once in the static block and shared by every instance; isParentReachable asks it
	 * whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean defaultFlag;
	/**
	 * Stays -1 until onCreate resolves it through AppNameResolver; the share actions pass it back
	 * to get the app name for their fallback text.
	 */
	int appNameId = -1;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set and cleared by cacheServiceConnection alongside audioCacheService.
	 */
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheApi activeTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Visibility that the next blink tick applies to the current-time label; each tick flips it,
	 * so the label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built when the activity object is constructed, so it posts to the main thread's looper; the
	 * dialog runnables posted from metadata callbacks therefore run on the main thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors once the theme or toolbar swatch is known; inactiveColor is the
	 * dimmed variant used for the shuffle and repeat icons in their off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Comparisons with
	 * the no_track string decide whether later updates may overwrite or blank it, and the value
	 * survives recreation through the saved bundle.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; onServiceDisconnected
	 * clears only this flag and leaves audioService as it was.
	 */
	private boolean serviceBound = false;
	/**
	 * Prevents a second bindService call while one is still in flight; reset in onStop after
	 * unbinding.
	 */
	private boolean serviceBindPending = false;
	/**
	 * These flags gate the context-menu entries and their handlers; all of them start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share item in the options menu as an always-shown action; when false the item is
	 * removed.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Rotation captured in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when absent. Whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and the service consumes it
	 * and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean pendingAutoPlay;
	/**
	 * Remembers which action (1 ringtone, 2 notification, 3 alarm) and which track are waiting on
	 * a permission prompt. This is needed because the dialog, the settings screen and the
	 * permission callbacks all return asynchronously. Both values go back to -1 whenever the flow
	 * finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The refresh options item while it exists in the menu; null before the menu is created or
	 * when refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays the request, and the flag survives recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track types and files let the playlist manager expand the list. Such playlists
	 * are loaded through the manager, checked again on restart and saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedOnConfigChange;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 for each newly shown dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog, filled by showTrackInfo. They are saved in the
	 * instance-state bundle so an open dialog survives recreation, and an empty text hides its
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is non-null from the context-menu choice until a
	 * metadata result or failure. It is saved under GettingTrackInfo so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background metadata task for the pending item; the progress dialog's cancel and onDestroy
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status page was missing or unreadable. It is written from
	 * the task callback, hence volatile, and isNewHtml compares against it so that stream is not
	 * fetched again.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track-info dialog is meant to be open; the dialog's button and cancel
	 * callbacks clear it.
	 */
	boolean showingTrackInfo;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs once binding completes, whether the bind was started from onStart or from
		// playTrack. It refreshes the controls, resumes blinking for a paused track of this
		// playlist, and reconciles the activity's playlist with the service's. It then performs
		// any auto-play that was waiting for the service.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is cast to ServiceBinder and read through serviceRef; the null checks
			// below allow that reference to yield null.
			Audio516705.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio516705.this.serviceBound = true;
			Audio516705.this.updatePlaybackUi();
			if (Audio516705.this.audioService != null && Audio516705.this.isPlaylistPlaying() && Audio516705.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio516705.this.startBlinking();
			}
			if (Audio516705.this.playlist != null && Audio516705.this.audioService != null) {
				final Playlist servicePlaylist = Audio516705.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// An equal playlist already held by the service wins. The activity takes the
					// service's object so both see the same current index and player state, the
					// adapter is pointed at it, and the service's resume position and
					// continue-playback flag are reset.
					if (Audio516705.this.playlist.isSameAs(servicePlaylist)) {
						Audio516705.this.playlist = servicePlaylist;
						Audio516705.this.audioService.resumePosition = 0;
						Audio516705.this.audioService.setContinuePlayback(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio516705.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist or an empty one receives the activity's playlist;
					// a different non-empty service playlist is left in place.
					Audio516705.this.audioService.setPlaylist(Audio516705.this.playlist);
					Audio516705.this.audioService.resumePosition = 0;
					Audio516705.this.audioService.setContinuePlayback(false);
				}
				// An explicit track from the launching intent takes precedence over the generic
				// request, which plays track 0. Both flags are cleared so the auto-play happens
				// only once.
				if (Audio516705.this.pendingAutoPlayTrack >= 0) {
					Audio516705.this.playTrack(Audio516705.this.pendingAutoPlayTrack);
					Audio516705.this.pendingAutoPlayTrack = -1;
					Audio516705.this.pendingAutoPlay = false;
				} else if (Audio516705.this.pendingAutoPlay) {
					Audio516705.this.playTrack(0);
					Audio516705.this.pendingAutoPlay = false;
				}
			}
			// The icons reflect the stored preferences, not the service state.
			Audio516705.this.updateModeIcons();
		}

		// Only the bound flag drops; audioService keeps its last reference until onDestroy clears
		// it.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio516705.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Right after connecting, the cache service is given the shared cache file name and this
		// screen's own index file name, before any download call is made through it.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio516705.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio516705.this.cacheServiceBound = true;
			Audio516705.this.audioCacheService.switchFile("audio_cache.dat");
			Audio516705.this.audioCacheService.mergeAndDelete("Audio516705_cache.dat");
		}

		// Drops activeTask along with the connection.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio516705.this.cacheServiceBound = false;
			Audio516705.this.activeTask = null;
		}
	};

	// toggles the current time label on and off while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// 0 is View.VISIBLE and 4 is View.INVISIBLE, so the label keeps its space and the row
			// does not shift while blinking.
			if (Audio516705.this.currentTimeView != null) {
				if (Audio516705.this.blinkVisible) {
					Audio516705.this.currentTimeView.setVisibility(0);
				} else {
					Audio516705.this.currentTimeView.setVisibility(4);
				}
				Audio516705.this.blinkVisible = !Audio516705.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed-time label, then re-posts itself every 1000 ms
	 * through the seek bar, but only while the service reports playing. Once playback stops the
	 * chain ends, and updatePlaybackUi must start it again. A position of -1 means no position is
	 * available, which shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio516705.this.audioService != null) {
				if (Audio516705.this.seekBar != null) {
					final int position = Audio516705.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio516705.this.seekBar.setProgress(position);
						Audio516705.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio516705.this.seekBar.setProgress(position);
						Audio516705.this.setCurrentTime("0:00");
					}
					if (Audio516705.this.audioService.isPlaying()) {
						Audio516705.this.seekBar.postDelayed(Audio516705.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	static {
		// Runs once when the class loads, before any instance exists.
		Audio516705.parentChecker = new AndromoActivity.ParentChecker();
		Audio516705.defaultFlag = true;
	}

	/**
	 * Builds the share text for a track: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, then the uri when the item has a shareable url, all wrapped in the
	 * listening_to string. For title "Song", no artist, album "Hits" and year "1999" the
	 * description is "Song (Hits, 1999)". An item without a title falls back to its uri, and a
	 * null item gives an empty description.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				final boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				final boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += audioItem.artist;
						if (hasAlbum) {
							details = details + ", " + audioItem.album;
						}
						if (hasYear) {
							details = details + ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						details += audioItem.album;
						if (hasYear) {
							details = details + ", " + audioItem.year;
						}
					} else if (hasYear) {
						details += audioItem.year;
					}
					title = details + ")";
				}
				if (audioItem.hasShareableUri()) {
					// The title is non-empty on this branch, so the space separator is always
					// used.
					description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					description = title;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				description = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, new Object[]{description});
	}

	/**
	 * Second step of setting a sound, once WRITE_SETTINGS is available: it stores the pending
	 * action and track, then makes sure WRITE_EXTERNAL_STORAGE is granted (0 is
	 * PERMISSION_GRANTED). With the permission it applies the sound at once, mapping request codes
	 * 1, 2 and 3 to sound types 1, 2 and 4, which ringtoneTypeName names ringtone, notification
	 * and alarm. The pending state is then cleared.
	 */
	private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When a rationale is due, a confirm dialog explains the request first. Only its
			// positive button (-1) goes on to ask; any other button or a cancel drops the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case -1:
							// The action code doubles as the permission request code, so
							// onRequestPermissionsResult can tell the three actions apart by the
							// same 1, 2 and 3.
							ActivityCompat.requestPermissions(Audio516705.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio516705.this.pendingRequestCode);
							break;
						default:
							Audio516705.this.pendingRequestCode = -1;
							Audio516705.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio516705.this.pendingRequestCode = -1;
						Audio516705.this.pendingTrackIndex = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
		} else {
			switch (pendingRequestCode) {
			case 1:
				this.setRingtoneOfType(pendingTrackIndex, 1);
				break;
			case 2:
				this.setRingtoneOfType(pendingTrackIndex, 2);
				break;
			case 3:
				this.setRingtoneOfType(pendingTrackIndex, 4);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist if it is no
	 * older than maxAgeMillisecs. The answer arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers a
	 * full expansion. Callers pass 86400000 (24 hours), or 0 to force a reload.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Audio516705_PlaylistManager.class);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516705_playlist.json");
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog shows; artist, album and year are always
	 * blanked here, so those sections stay hidden. With real stream metadata, the song title
	 * follows the item title after a blank line. The stream details then become one line each:
	 * online or offline status, current and unique listeners, peak listeners, maximum listeners
	 * and bitrate.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		String trackInfoShoutcast = "";
		// The empty metadata object is compared by identity, so it counts as no metadata just like
		// null.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (streamMetadata.getStreamTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getStreamTitle();
			} else {
				this.trackInfoTitle = audioItem.title;
			}
			// Any non-zero status reads as online.
			final int resId = streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			final Object[] array = new Object[2];
			array[0] = streamMetadata.currentListeners;
			array[1] = streamMetadata.uniqueListeners;
			trackInfoShoutcast = trackInfoShoutcast + this.getString(resId) + lineSeparator + this.getString(R.string.metadata_current_listeners, array) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{streamMetadata.peakListeners}) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{streamMetadata.maxListeners}) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{streamMetadata.bitrate});
		} else {
			this.trackInfoTitle = audioItem.title;
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Callback target of every metadata task. The task references are cleared at once so
	 * onSaveInstanceState no longer saves a pending fetch. The dialog work is posted to the
	 * handler so it runs on the main thread: the progress dialog is discarded, the fields are
	 * filled, the scroll offset is reset and the info dialog is shown.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio516705.this.removeDialog(3);
					Audio516705.this.showTrackInfo(audioItem, streamMetadata);
					Audio516705.this.trackInfoScrollY = 0;
					Audio516705.this.showingTrackInfo = true;
					Audio516705.this.showDialog(2);
					Audio516705.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends a finished lookup (so it is neither cancelled nor saved as pending) and blanks the
	 * track info fields, so values from an earlier track do not remain. Called by the track info
	 * callbacks on the main thread.
	 */
	void resetTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/**
	 * New track info opens at the top of the dialog.
	 */
	void applyTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do ahead of showDialog(2): it calls onPrepareDialog, which binds the fields to
	 * the dialog's views.
	 */
	void updateTrackInfoView() {
	}

	/**
	 * Tints the shuffle button with activeColor while shuffling; otherwise it shows the plain
	 * shuffle drawable in inactiveColor.
	 */
	private void updateShuffleIcon(final Playlist.PlaylistOrder shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null){
			switch (shuffleMode) {
			case SHUFFLE: {
				imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist first, reshuffling it for SHUFFLE, and then to
	 * the service's playlist. The service's playlist is reshuffled only when hasSameOrder does not
	 * already report it matching the activity's. The choice is stored under PLAYLIST_MODE with a
	 * synchronous commit, and the toast appears only for a non-empty message, so options-menu
	 * calls that pass null stay silent.
	 */
	private void setShuffleMode(final Playlist.PlaylistOrder order, final String message) {
		if (this.playlist != null) {
			this.playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIcon(order);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Picks the repeat drawable and tint for each mode. ALL_TRACKS and ONE_TRACK end tinted with
	 * activeColor, and ONE_TRACK shows the repeat-one drawable. OFF and any other value use the
	 * plain drawable in inactiveColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null){
			switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist and updates the icon. It stores
	 * the mode under REPEAT_MODE, the key loadRepeatMode reads back; message works as in setShuffleMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows a dialog with the given message. The same click listener is handed to both button callbacks,
	 * so each listener tells the buttons apart by the which value, -1 being
	 * DialogInterface.BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this screen's playlist;
	 * every other case shows play. 8 is View.GONE, so the hidden button takes no space, and each
	 * button is looked up once and then cached.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service reports.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri other than the one whose last metadata fetch came back empty, so
	 * such a stream page is not fetched again.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBad7Html);
	}

	/**
	 * WRITE_SETTINGS cannot be granted through a runtime prompt. After confirmation, the system's
	 * manage-write-settings screen is opened for this package with request code 50, and
	 * onActivityResult picks the flow up again. Declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case -1:
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalrirex.teretere.rajab192"));
					Audio516705.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio516705.this.pendingRequestCode = -1;
					Audio516705.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio516705.this.pendingRequestCode = -1;
				Audio516705.this.pendingTrackIndex = -1;
			}
		});
	}

	// hands the new playlist to the service, keeping the service's current track when it is in the new playlist
	private void setAudioServicePlaylistForApp(final Playlist newPlaylist) {
		// Nothing happens without a bound service and a new playlist.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// When the service is not on the activity's current playlist, the new list is
				// handed over only if it is the same as the one the service plays, and the current
				// index is carried over. If the service's index is -1 or no longer points at its
				// current item, that item is looked up in the new list by equality and then by
				// uri. For example, a track at index 2 of the old list and index 5 of the new one
				// leaves the new list on index 5.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live playback state so the new list shows the right playing or paused
				// state.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service had no playlist, which simply receives the new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * A single Toast is created lazily and reused, so a new message replaces the text on screen
	 * instead of queueing another toast.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * An activeColor of -1 means the color is derived from the text color of the toolbar theme;
	 * any other value is used as given. inactiveColor is a dimmed form of activeColor when the
	 * toolbar theme resolves, and equals it otherwise. The transport buttons and time labels take
	 * the active tint, while shuffle and repeat start with the inactive one until their update
	 * methods run.
	 */
	private void applyThemeColors(final int activeColor) {
		if (activeColor == -1) {
			final int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.activeColor = ThemeUtils.getTextColorFor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
			}
		} else {
			this.activeColor = activeColor;
		}
		this.inactiveColor = this.activeColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId), this.activeColor);
		}
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeColor);
		}
		final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Sets track trackIndex as sound type ringtoneType (1, 2 or 4) by handing the item, the playlist folder and the
	 * type to SetRingtoneService. It refuses with a toast when external storage is not mounted,
	 * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
	 * requested on a device without telephony. Notification and alarm sounds do not need
	 * telephony.
	 */
	private void setRingtoneOfType(final int trackIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it; does nothing if the layout lacks it.
	 */
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText((CharSequence)text);
		}
	}

	/**
	 * Makes track trackIndex current, hands the playlist to the service and starts it with the play action
	 * and the track index. The item is fetched from the adapter only to confirm that trackIndex exists, and
	 * nothing is sent without the service. startService keeps playback going after the activity
	 * unbinds, and a bind with the same intent follows when the activity is not yet bound.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setContinuePlayback(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, this.audioService.getClass());
			intent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi reload the
			// now-playing text, because it refreshes the title whenever that view is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				this.bindService(intent, this.serviceConnection, 1);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText((CharSequence)text);
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int type) {
		int resId = 0;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Stores the text first, so it is saved and compared later even if the view is absent.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText((CharSequence)statusText);
		}
	}

	/**
	 * Rebuilds the playlist from scratch. An Expander template with the path, stored shuffle and
	 * repeat modes and owner class goes to the manager through its static setter. An EXPAND
	 * request then carries the resource arrays of files, titles, descriptions and types, and
	 * SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file. Refresh progress
	 * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Audio516705_PlaylistManager.class);
		final Playlist.Expander expander = new Playlist.Expander((Context)this);
		expander.archivePath = "Audio516705/playlist_955797_797311_516705";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio516705_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516705_track_files);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516705_track_titles);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516705_track_descriptions);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516705_track_types);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516705_playlist.json");
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.updateRefreshMenuItem();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * back to the row stored under listIndex. A waiting auto-play runs only when the service is
	 * stopped, or paused on a different playlist, so it never interrupts this playlist's own
	 * track. The pending index is consumed either way.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio516705));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.pendingAutoPlayTrack >= 0) {
				final boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Example: a service paused on this same playlist makes sameAsServicePlaylist true, so the track is
				// not restarted, yet pendingAutoPlayTrack still resets to -1.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsServicePlaylist)) {
					this.playTrack(this.pendingAutoPlayTrack);
				}
				this.pendingAutoPlayTrack = -1;
			} else if (this.pendingAutoPlay) {
				final boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsServicePlaylist)) {
					this.playTrack(0);
				}
			} else {
				// No auto-play is pending, so there is nothing to clear.
				return;
			}
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dalrirex.teretere.rajab192.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when the key is absent. The fallbacks to the playlist
	 * or the service apply only when no preferences object is available, since valueOf returns a
	 * constant rather than null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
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
	 * Same pattern as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistOrder loadShuffleMode() {
		Playlist.PlaylistOrder playlistOrder = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			playlistOrder = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (playlistOrder == null) {
			if (this.playlist != null) {
				playlistOrder = this.playlist.order;
			} else if (this.audioService != null) {
				playlistOrder = this.audioService.getPlaylistOrder();
			} else {
				playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistOrder;
	}

	/**
	 * Stores the first fully visible row, turning -1 (no row fully visible) into 0, plus the
	 * playlist's player state and current track. refreshAdapter reads listIndex back to restore
	 * the scroll position.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist the same as this screen's, whether or not audio is
	 * actually playing. Most controls and the service receiver use it to decide whether the
	 * service's state belongs to this screen.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
	}

	/**
	 * getPhoneType value 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * If the refresh item already exists it is updated now. Otherwise progressPending records the
	 * request so onCreateOptionsMenu can apply it once the menu is built.
	 */
	private void updateRefreshMenuItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	/**
	 * Puts the seek bar back to 0 and the label to 0:00, finding the seek bar again if onStop
	 * dropped it.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * Clears progressPending even when the menu item does not exist, so a later menu creation will
	 * not restart the progress.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Re-finds the seek bar on every call because onStop drops it. When the service holds this
	 * playlist, the bar is enabled; once the service is prepared, the bar gets the duration as its
	 * maximum, plus the current position, total time and title, and the once-a-second updater
	 * starts if audio is playing. Otherwise the controls return to their idle state: a disabled
	 * bar, 0:00 times, the no_track title, no blinking and a redrawn list.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed only when no title view is cached, nothing has been
					// shown yet, or the no_track placeholder is showing; an error or blank set by
					// the receiver is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int millis = this.audioService.getCurrentPosition();
					String currentTimeText;
					if (millis != -1) {
						this.seekBar.setProgress(millis);
						currentTimeText = TimeFormatter.format(millis);
					} else {
						this.seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					this.setCurrentTime(currentTimeText);
					millis = this.audioService.getDuration();
					String totalTimeText;
					if (millis == -1) {
						totalTimeText = "0:00";
					} else {
						totalTimeText = TimeFormatter.format(millis);
					}
					this.setTotalTime(totalTimeText);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Seeks only for changes the user makes (fromUser), and only while
						// the service plays this playlist, so the updater's own setProgress calls
						// do not loop back into seekTo.
						if (fromUser && Audio516705.this.audioService != null) {
							if (Audio516705.this.isPlaylistPlaying()) {
								Audio516705.this.audioService.seekTo(progress);
							}
							Audio516705.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setter, not the intent, so it is set
	 * before the SAVE request starts the service.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Audio516705_PlaylistManager.class);
		intent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516705_playlist.json");
		Audio516705_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * BlinkController drives the blink runnable declared above.
	 */
	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * Leaves the label visible after stopping, whatever phase the blink was in; does nothing until
	 * the time view has been found.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Both icons come from the stored preferences.
	 */
	private void updateModeIcons() {
		this.updateShuffleIcon(this.loadShuffleMode());
		this.updateRepeatIcon(this.loadRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other row starts that track.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
	}

	/**
	 * Each entry carries the action in its group id and the track index in its item id, and
	 * onContextItemSelected decodes them: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. The ringtone entry also needs telephony. A null item still gets the sound
	 * and share entries, under a generic header.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio516705_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared parentChecker with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio516705.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen that
	 * requestWriteSettingsPermission opened. If the grant was given and an action is pending, the
	 * flow moves on to the storage permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop act only with a bound service, and play
	 * hands over the playlist and starts at its current index, or at 0 without a playlist.
	 * Previous and next ask the service to skip when it holds this playlist; otherwise they move
	 * the selection in the local playlist and redraw the list. Shuffle toggles between sequential
	 * and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.resumePosition = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, this.audioService.getClass());
				int trackIndex;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				return;
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, this.audioService.getClass()));
				return;
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, this.audioService.getClass()));
				return;
			}
		} else if (id == R.id.prev) {
			if (this.isPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, (Context)this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlaylistPlaying()) {
				this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.loadShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (this.loadRepeatMode()) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Decodes context-menu choices: the item id is the track index, with -1 passed to the
	 * superclass, and the group id picks the action. Sound actions check the write-settings grant
	 * first and the storage permission second. Groups 11 to 19 drive the download cache and
	 * single-track playback. Only the cases ending in break reach the shared return at the
	 * bottom; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		switch (groupId) {
		// The track is only remembered and the progress dialog shown; onPrepareDialog for id 3
		// starts the actual metadata fetch.
		case 6:
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingTrackItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		case 1:
			if (this.ringtoneMenuEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(1, itemId);
				} else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (this.notificationMenuEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(2, itemId);
				} else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (this.alarmMenuEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(3, itemId);
				} else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4:
			if (this.shareMenuEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						final String share = this.describeTrack(audioItem);
						final String text;
						if (share.length() == 0) {
							text = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName((Context)this, this.appNameId)});
						} else {
							text = share;
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			return true;
		// Downloads the track and plays it when done. A PendingIntent for AudioService carries the
		// track index, playlist id, manager prefix, optional title and a second PendingIntent that
		// reloads the saved playlist. Separate request codes from RequestCodes.next keep the two
		// PendingIntents from being merged. With the cache service bound the download is requested
		// directly; otherwise the cache service is started with a DOWNLOAD intent.
		case 11:
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
					final int requestCode = RequestCodes.next();
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.dalrirex.teretere.rajab192.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
					if (this.playlist != null) {
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_ID", this.playlist.id);
					}
					playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_MANAGER_PREFIX", Audio516705_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TITLE", title);
					}
					final Intent loadIntent = Audio516705_PlaylistManager.createLoadIntent(this, "Audio516705_playlist.json");
					playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							break;
						}
						final Intent downloadIntent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT", playPendingIntent);
						this.startService(downloadIntent);
						break;
					}
					Toast.makeText((Context) this, R.string.error_unable_to_start_audio_service, 1).show();
					return true;
				}
			}
			return true;
		// Queues a download without autoplay, either through the bound cache service or with a
		// DOWNLOAD intent.
		case 12:
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
					if (this.audioCacheService != null) {
						this.audioCacheService.enqueueDownload(audioItem.uri);
						return true;
					}
					final Intent downloadIntent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
					return true;
				}
			}
			return true;
		// Cancelling needs the cache service to be bound.
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			this.playTrack(itemId);
			break;
		// Pauses only when this item is the current track of the playlist the service holds;
		// otherwise the choice is consumed silently.
		case 16:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.resumePosition = 0;
				this.audioService.setContinuePlayback(false);
				this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, this.audioService.getClass()));
				return true;
			}
			return true;
		case 17:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.resumePosition = 0;
				this.audioService.setContinuePlayback(false);
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, this.audioService.getClass()));
				return true;
			}
			return true;
		// Restarts the track from 0. The current track of the service's playlist is also sought to
		// 0, while for any other track only the stored cache position is reset. The list is
		// redrawn when something changed.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setContinuePlayback(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the downloaded file through the bound cache service, or with a DELETE intent.
		case 19:
			if (this.playlist != null) {
				final AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					final Intent intent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI", audioItem.uri);
					this.startService(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the screen and picks the playlist source. The music controls are inflated into their
	 * stub, every control is wired to onClick, and saved state is restored. If the playlist
	 * manager is not running, an expandable playlist is loaded through it and arrives later by
	 * broadcast, while any other playlist is built straight from the resource arrays and shown at
	 * once. If the manager is running, its broadcast delivers the result, so only the expandable
	 * flags and the refresh progress are set here.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio516705_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which keeps the inflated layout's own id; onToolbarSwatchReady
			// later looks up R.id.music_controls as a LinearLayout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener((View.OnClickListener)this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener((View.OnClickListener)this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager((Context)this);
		this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppNameResolver.getAppNameId((Context)this);
		}
		boolean restoringTrackInfo;
		// A pending fetch restored from GettingTrackInfo also counts as restoring the track-info
		// dialog.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBad7Html = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// pendingAutoPlay starts false, so only an AutoPlayTrack extra can trigger auto-play from
		// here.
		this.pendingAutoPlay = false;
		if (!Audio516705_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516705_track_types, R.array.Audio516705_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A max age of 0 forces a fresh load when a track-info dialog is being restored;
				// otherwise a saved playlist up to 24 hours old is accepted.
				this.loadPlaylistIfStale(this.showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
			} else {
				final Playlist.Expander expander = new Playlist.Expander((Context)this);
				expander.archivePath = "Audio516705/playlist_955797_797311_516705";
				expander.fromResources(this, R.array.Audio516705_track_files, R.array.Audio516705_track_titles, R.array.Audio516705_track_descriptions, R.array.Audio516705_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.order = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshAdapter();
			}
		} else {
			if (bundle == null) {
				this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio516705_track_types, R.array.Audio516705_track_files));
			}
			if (Audio516705_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenuItem();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take the colors from the toolbar theme until the swatch
		// arrives.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and both its button and its cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running task and removes
	 * the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		default:
			return super.onCreateDialog(id);
		case 2:
			this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio516705.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio516705.this.showingTrackInfo = false;
				}
			}).create();
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog((Context)this);
			progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					if (Audio516705.this.trackInfoTask != null) {
						Audio516705.this.trackInfoTask.cancel(true);
						Audio516705.this.trackInfoTask = null;
						Audio516705.this.pendingTrackItem = null;
						Audio516705.this.removeDialog(3);
					}
				}
			});
			return (Dialog)progressDialog;
		}
	}

	/**
	 * The share item is pinned as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) unless sharing
	 * is disabled. The refresh item stays only when refreshNeeded is set, and a progress request
	 * recorded before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				this.updateRefreshMenuItem();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata task so its callback will not post dialogs for a destroyed activity,
	 * and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus the current item's shareable uri while the
	 * service is prepared. Failing that, it describes the playlist's current track, and as a last
	 * resort uses the listening_to text with the app name. Repeat choices need a playlist. Refresh
	 * saves scroll position and playback state before expanding the list again. The shuffle
	 * choices, like unhandled items, also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		case R.id.share: {
			String share = "";
			if (this.audioService != null && this.audioService.isTrackLoaded()) {
				final String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					share = this.getString(R.string.listening_to, new Object[]{nowPlaying});
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (share.length() > 0) {
						share = share + " ";
					}
					share = share + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				share = this.describeTrack(this.playlist.getCurrentItem());
			}
			final String text;
			if (share.length() == 0) {
				text = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName((Context)this, this.appNameId)});
			} else {
				text = share;
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.refresh: {
			this.savePlaybackState();
			this.expandPlaylist();
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText((Context)this, R.string.no_current_track, 1).show();
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Persists the scroll position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainedOnConfigChange = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream details, description) has a heading,
	 * a divider and a text, all shown only when its text is non-empty; 8 is View.GONE. For dialog
	 * 3, the metadata fetch for pendingTrackItem starts here, and every listener ends in
	 * showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				break;
			}
			final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String text;
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					text = this.trackInfoTitle;
				} else {
					text = this.getString(R.string.track_has_no_title);
				}
				titleText.setText(text);
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved scroll offset applies after the dialog has laid out
						// its content.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio516705.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				// Live streams use PlaylistTask on the uri, unless that uri last gave no metadata;
				// in that case the dialog opens at once with empty metadata.
				if (audioItem.type.isStream()) {
					if (this.isNewHtml(audioItem.uri)) {
						final PlaylistTask.TrackListener statusPageListener = new Audio516705_AudioItemCallback(this, audioItem);
						final PlaylistTask playlistTask = new PlaylistTask(statusPageListener);
						this.trackInfoTask = playlistTask;
						playlistTask.execute(new String[]{audioItem.uri});
						break;
					}
					this.showTrackInfoDialog(audioItem, StreamMetadata.empty());
					break;
				}
				final InfoCallback metadataListener = new Audio516705_TrackInfoLoadedCallback(this, audioItem);
				// Asset tracks are read from the app package through an AssetFileDescriptor; other
				// items go to FileMetadataTask with their uri.
				if (audioItem.isAsset()) {
					final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
					this.trackInfoTask = assetMetadataTask;
					try {
						final String uri = audioItem.uri;
						// A restored lookup can come before the list: the folder is then the one that
						// the list is built for.
						final String folder = this.playlist != null ? this.playlist.folder : "Audio516705/playlist_955797_797311_516705";
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch is abandoned and the item's title
						// and description are shown alone; this is posted so it runs after
						// onPrepareDialog returns.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio516705_AudioItemReadyTask(this, audioItem));
						}
					}
					break;
				}
				final FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
				this.trackInfoTask = fileMetadataTask;
				fileMetadataTask.execute(new String[]{audioItem.uri});
				break;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// (posted the same way) and a toast tells that no info could be fetched.
			if (this.handler != null) {
				this.handler.post(new Audio516705_TrackInfoErrorTask(this));
			}
			break;
		}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes, with
	 * repeat_mode_off as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((this.loadShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and the first result must be 0
	 * (PERMISSION_GRANTED). The pending action is cleared afterwards in every case, including
	 * denial and other request codes.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneOfType(this.pendingTrackIndex, 1);
				break;
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneOfType(this.pendingTrackIndex, 4);
				break;
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneOfType(this.pendingTrackIndex, 2);
				break;
			}
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the ad is refreshed and the manager's status decides the next step:
	 * an EXPANDED list is expanded again, and a SAVED one is reloaded if it is older than 24
	 * hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resetAds();
			final PlaylistStatus status = Audio516705_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing, so
	 * the restored dialog reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				bundle.putInt("TrackInfoScrollY", (this.trackInfoScrollY = scrollView.getScrollY()));
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with the START action (1 is Context.BIND_AUTO_CREATE) unless already
	 * bound or binding, then registers the three local broadcast receivers; the null checks keep a
	 * repeated onStart from registering twice. The receivers stay registered only until onStop, so
	 * broadcasts sent while stopped are missed, and updatePlaybackUi catches up at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType((Context)this);
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;
			final Intent intent = new Intent("com.dalrirex.teretere.rajab192.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
			intent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalrirex.teretere.rajab192.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.dalrirex.teretere.rajab192.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter3);
			}
		}
		this.updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync and unbinds. It also unregisters the receivers and drops
	 * the cached title view and seek bar, so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio516705_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A toolbar color other than -1 becomes the background of the music controls; the second value
	 * goes to applyThemeColors, where -1 again means the color is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Receives broadcasts sent by the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives broadcasts sent by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: true when the service is bound and
				// either has no playlist or holds one the same as the old screen playlist. When
				// true, the service is also pointed at the new object directly after the handover
				// below.
				boolean serviceIsPlayingExpectedPlaylist = true;
				if (Audio516705.this.audioService == null
						|| Audio516705.this.audioService.getPlaylist() != null && !Audio516705.this.audioService.getPlaylist().isSameAs(Audio516705.this.playlist)) {
					serviceIsPlayingExpectedPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = Audio516705.this.loadRepeatMode();
				final Playlist.PlaylistOrder playlistOrder = Audio516705.this.loadShuffleMode();
				final Playlist newPlaylist = Audio516705_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The modes stored in preferences override those in the loaded playlist, so
					// the list and the icons follow the user's last choice.
					Audio516705.this.playlist = newPlaylist;
					Audio516705.this.playlist.repeatMode = repeatMode;
					Audio516705.this.playlist.order = playlistOrder;
					Audio516705.this.setAudioServicePlaylistForApp(Audio516705.this.playlist);
					Audio516705.this.refreshAdapter();
					Audio516705.this.updateModeIcons();
					// Writes the adopted playlist back through the manager.
					Audio516705.this.savePlaylist();
					if (serviceIsPlayingExpectedPlaylist) {
						Audio516705.this.audioService.setPlaylist(Audio516705.this.playlist);
						Audio516705.this.audioService.resumePosition = 0;
					}
					Audio516705.this.updatePlaybackUi();
					// Blinking restarts when the paused track belongs to the new playlist.
					if (Audio516705.this.audioService != null && Audio516705.this.isPlaylistPlaying()
							&& Audio516705.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio516705.this.startBlinking();
					}
				}
				return;
			}
			if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file was missing or too old, so the list is rebuilt from the
				// resources.
				Audio516705.this.expandPlaylist();
				return;
			}
			if ("com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED but without saving, since expansion already
				// saves; the refresh progress stops even if no playlist arrived.
				boolean serviceIsPlayingExpectedPlaylist = true;
				if (Audio516705.this.audioService == null
						|| Audio516705.this.audioService.getPlaylist() != null && !Audio516705.this.audioService.getPlaylist().isSameAs(Audio516705.this.playlist)) {
					serviceIsPlayingExpectedPlaylist = false;
				}
				final Playlist.RepeatMode repeatMode = Audio516705.this.loadRepeatMode();
				final Playlist.PlaylistOrder playlistOrder = Audio516705.this.loadShuffleMode();
				final Playlist newPlaylist = Audio516705_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio516705.this.playlist = newPlaylist;
					Audio516705.this.playlist.repeatMode = repeatMode;
					Audio516705.this.playlist.order = playlistOrder;
					Audio516705.this.setAudioServicePlaylistForApp(Audio516705.this.playlist);
					Audio516705.this.refreshAdapter();
					Audio516705.this.updateModeIcons();
					if (serviceIsPlayingExpectedPlaylist) {
						Audio516705.this.audioService.setPlaylist(Audio516705.this.playlist);
						Audio516705.this.audioService.resumePosition = 0;
					}
				}
				Audio516705.this.stopRefreshAnimation();
				return;
			}
			// Of the error statuses only ERROR_EXPANDING affects the screen, and it stops the
			// refresh progress.
			if (!"com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalrirex.teretere.rajab192.Audio516705.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio516705.this.stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts sent by the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Receives broadcasts sent by the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Ignores every broadcast unless the service holds this screen's playlist, so playback
			// started elsewhere never changes these controls.
			if (!Audio516705.this.isPlaylistPlaying()) {
				return;
			}
			// Preparing shows the pause button and zeroes the time. Stopped resets progress and
			// blanks the title unless the no_track placeholder is showing. Playing rebuilds the
			// controls, which restarts the progress updater, and Paused shows play and blinks the
			// time. The rows are redrawn after every state change.
			if ("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (Audio516705.this.audioService != null) {
						Audio516705.this.setTrackTitle(Audio516705.this.audioService.getNowPlayingText());
					}
					Audio516705.this.updatePlayButtons(true);
					Audio516705.this.stopBlinking();
					if (Audio516705.this.seekBar != null) {
						Audio516705.this.seekBar.setProgress(0);
					}
					Audio516705.this.setCurrentTime("0:00");
					break;
				case Stopped:
					Audio516705.this.resetProgress();
					Audio516705.this.updatePlayButtons(false);
					Audio516705.this.stopBlinking();
					if (Audio516705.this.statusText != null && !Audio516705.this.statusText.equals(Audio516705.this.getString(R.string.no_track))) {
						Audio516705.this.setTrackTitle("");
					}
					break;
				case Playing:
					Audio516705.this.updatePlaybackUi();
					Audio516705.this.updatePlayButtons(true);
					Audio516705.this.stopBlinking();
					break;
				case Paused:
					Audio516705.this.updatePlayButtons(false);
					Audio516705.this.startBlinking();
					break;
				default:
					break;
				}
				final RecyclerView.Adapter adapter = Audio516705.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio516705.this.seekBar != null) {
					final int position = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.SEEK_POSITION", 0);
					Audio516705.this.seekBar.setProgress(position);
					Audio516705.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a real text is
				// replaced by a blank unless the placeholder is currently showing.
				if (text == null || text.length() == 0) {
					text = Audio516705.this.getString(R.string.no_track);
				} else if (Audio516705.this.audioService != null && Audio516705.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio516705.this.statusText != null && !Audio516705.this.statusText.equals(Audio516705.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio516705.this.setTrackTitle(text);
				return;
			}
			// An error replaces the title with the service's message.
			if (!"com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalrirex.teretere.rajab192.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio516705.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Screen whose playlist and services this task examines; its fields are read from the
		 * background thread.
		 */
		Audio516705 host;

		/**
		 * Takes one of two passes, depending on whether the audio service is bound. For each
		 * downloaded item, the saved flag is kept only when caching is enabled and the file
		 * exists, and a DOWNLOADED entry without the flag either becomes saved or falls back to
		 * NONE. With the service bound, QUEUED items are queued again when auto-download is on.
		 * PLAYING or STREAMING marks on other tracks become STOPPED, and the current track gets
		 * STREAMING, PLAYING or PAUSED from the live state.
		 */
		@Override
		protected final Object doInBackground(final Object[] array) {
			boolean changed = false;
			if (host.playlist != null && host.audioCacheService != null) {
				final boolean cacheEnabled = NetworkPrefs.isCacheAllowed();
				final boolean autoDownloadEnabled = NetworkPrefs.isDownloadAllowed();
				if (host.audioService != null) {
					final boolean isCurrentPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					final AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					final int size = host.playlist.size();
					changed = false;
					// isCancelled is checked for each item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (host.audioCacheService.isDownloaded(uri)) {
								final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (!(cacheEnabled && host.isCachedFileAvailable(cacheItem.sourceUri))) {
										host.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.sourceUri)) {
										host.audioCacheService.setSaved(uri, true);
									} else {
										host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
										host.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheStatus playbackStatus;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										playbackStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										playbackStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// status.
									if (!host.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.CacheStatus.PAUSED;
								}
								host.audioCacheService.setStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					final int size = host.playlist.size();
					changed = false;
					for (int j = 0; j < size && !this.isCancelled(); j++) {
						final AudioItem audioItem = host.playlist.getItem(j);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (host.audioCacheService.isDownloaded(uri)) {
								final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.sourceUri)) {
										continue;
									}
									host.audioCacheService.setSaved(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && host.isCachedFileAvailable(cacheItem.sourceUri)) {
										host.audioCacheService.setSaved(uri, true);
									} else {
										host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any status changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only after an uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && host.recyclerView != null) {
				final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
