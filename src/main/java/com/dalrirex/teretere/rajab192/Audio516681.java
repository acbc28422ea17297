/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded or expanded by a
 * separate playlist manager service; that service answers with local broadcasts and hands its
 * result over through a static holder. The playlist field and the audioService reference are the
 * shared state that the service connection, the broadcast receivers and the menu handlers all read
 * and replace. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters, so service events reach the screen only between the two calls. Context menu
 * rows can also set a track as ringtone, notification or alarm sound after permission checks,
 * share it, manage its download, or fetch its track info in a background task whose result is
 * shown in a dialog.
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

/**
 * The activity is also the click listener for its transport buttons and the adapter's row-click
 * and row-context-menu listener, so adapter events arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio516681 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView list;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when the activity hands over a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The list shown on screen. It stays null until built from resources or delivered by the
	 * playlist manager, and it can be swapped for the service's own instance when both hold the
	 * same tracks, so that both sides share one index and state.
	 */
	private Playlist playlist;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music control bar.
	 */
	private int toolbarColor;
	private AudioCacheApi cacheApi;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Non-null only while registered, between onStart and onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/*
	 * Music player controls.
	 */
	private ImageButton playButton;
	/**
	 * The views below are looked up lazily by their setters. titleView and seekBar are cleared in
	 * onStop, and playTrack clears titleView, so they are fetched again from the current layout.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/*
	 * A reference to the service used to interact with the media player.
	 */
	private AudioService audioService;

	/*
	 * Keeps track of the service connection state.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop. It stops onStart from binding twice
	 * before the connection reports back, and it makes onStop unbind even when onServiceConnected
	 * never ran.
	 */
	private boolean bindRequested = false;

	/**
	 * Non-null only while registered with the local broadcast manager.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set through cacheConnection; the download and delete menu actions fall back to starting the
	 * cache service by intent while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These switches gate the matching context menu entries and the handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Chooses in onCreateOptionsMenu between showing the share item as an action and removing it.
	 */
	private boolean showShareAction = true;

	/**
	 * Last text passed to setTitle, kept even when the title view is missing. It is saved across
	 * restarts and compared with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	/*
	 * For loading the songs list.
	 */
	private MenuItem refreshItem;
	/**
	 * A request to show the refresh spinner made before the menu item existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it only for expandable playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Resource id of the app name, -1 until onCreate resolves it; share falls back to it when no
	 * track text is available.
	 */
	int appNameRes = -1;

	/*
	 * Displaying track info.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, restored after layout in onPrepareDialog and reset
	 * to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Context menu group 6 sets it before showDialog(3), and it
	 * is saved as a parcelable so a recreated activity can start the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup. Cancelling the progress dialog or destroying the activity cancels
	 * it; resetTrackInfo and showTrackInfo clear it once a result arrives.
	 */
	MetadataTask pendingTask;
	/**
	 * Stream uri that isNewHtml compares against; a stream with this uri skips the lookup and gets
	 * empty metadata. volatile makes a write from any thread visible to the main thread; it is
	 * saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * When true and no autoplay track is set, onServiceConnected or refreshList starts track 0;
	 * both clear it afterwards.
	 */
	private boolean resumePending;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index remembered across the
	 * permission dialog or the system settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from stored preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the active controls and text; applyTheme overwrites both colours before they are
	 * drawn.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the constructing thread's looper; showTrackInfo and the lookup failure paths
	 * post their dialog work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once both the
	 * service and the playlist exist, in onServiceConnected or refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. It reconciles our playlist with whatever the service
	 * already holds, so a playlist that is already playing is not restarted.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the result may still be null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			// Redraws the controls now that playback state can be read from the service.
			refreshPlaybackUi();

			// When the screen returns to a paused track of this playlist, the time display starts
			// blinking again.
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service holding the same tracks keeps its own instance, current index and
				// state; our field and the adapter switch over to it.
				if (oldPlaylist != null && oldPlaylist.size() != 0)
				{
					if (playlist.isSameAs(oldPlaylist))
					{
						/*
						 * It's already in the service. Use it.
						 */
						playlist = oldPlaylist;
						audioService.resumePosition = 0;
						// isCachingEnabled is fixed, so this call always receives false.
						audioService.setContinuePlayback(isCachingEnabled());

						PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					/*
					 * The service has no playlist. Use ours.
					 */
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(isCachingEnabled());
				}

				// An autoplay track wins over a pending resume, and both are cleared so a later
				// rebind does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			// Indicators follow the stored preferences, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. It switches the service to the shared cache file first and
	 * then merges this screen's own file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio516681_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Dropping cacheApi here ends its use along with the binding.
			cacheBound = false;
			cacheApi = null;
		}
	};

	// Blinks the current time display while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs once per blink tick; with no time view there is nothing to toggle.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// A handler for playback progress updates.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, so the text falls back to 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reposts itself every second only while playing; once playback
					// pauses or stops it ends, and refreshPlaybackUi starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
					return;
				}
			}
		}
	};

	// Feature switch with a fixed value.
	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name; CacheSyncTask uses it to decide whether a cached item
	 * may stay on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before the options menu exists, refreshItem is null, so the request is remembered in
	 * progressPending; with the item present, it turns into a progress action view at once.
	 */
	private void showRefreshAction()
	{
		progressPending = true;
		if (refreshItem != null)
		{
			progressPending = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Removes the progress view and any pending request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * From API 23 the app needs a grant from the user to change system settings; on older versions
	 * the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Counts as having a radio unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * telephony service also leaves it true.
	 */
	private boolean hasPhoneRadio()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * type is 1, 2 or 3 and also serves as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to the sound type. There are three paths:
	 * a rationale dialog, a direct permission request, or setting the sound at once when storage
	 * permission is already granted.
	 */
	private void requestSetSound(int type, final int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button requests the permission with the remembered type as request
				// code; any other button or a cancel clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio516681.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio516681.this.pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									Audio516681.this.pendingRequestCode = -1;
									Audio516681.this.pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Audio516681.this.pendingRequestCode = -1;
							Audio516681.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No rationale is needed, so the system dialog opens directly; its answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission is already granted: 1, 2 and 3 map to the ringtone, notification and
			// alarm types. Any other value sets nothing.
			switch (type)
			{
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The request is finished here, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen where the user allows this app to change settings. The result comes
	 * back to onActivityResult with request code 50, which checks the grant again and, if given,
	 * continues with requestSetSound using the remembered type and track.
	 */
	private void requestWriteSettings(final int type, final int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							int requestCode = 50;

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri selects this app on the settings screen.
							intent.setData(Uri.parse("package:com.dalrirex.teretere.rajab192"));

							startActivityForResult(intent, requestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Audio516681.this.pendingRequestCode = -1;
							Audio516681.this.pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio516681.this.pendingRequestCode = -1;
					Audio516681.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * through back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * Null or empty text shows nothing; otherwise the single Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the colour comes from the toolbar theme: the text colour that suits the theme's
	 * background. If the theme attribute does not resolve, primaryColor keeps its earlier value.
	 * The indicator colour is then derived from that background and primaryColor, or equals
	 * primaryColor without a theme, and both colours are applied as tints to the controls.
	 */
	private void applyTheme(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int color = ThemeUtils.getBackgroundColor(this, themeResId);
				color = ThemeUtils.getTextColorFor(color);
				this.primaryColor = color;
			}
		}
		else
			this.primaryColor = primaryColor;

		{
			int secondary = this.primaryColor;
			int themeResId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int bgColor = ThemeUtils.getBackgroundColor(this, themeResId);
				secondary = ThemeUtils.getIndicatorColor(bgColor, this.primaryColor);
			}
			secondaryColor = secondary;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(this.primaryColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null)
		{
			currentText.setTextColor(this.primaryColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(this.primaryColor);
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The dark swatch becomes the control
	 * colour, and -1 there makes applyTheme derive the colours from the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchColorDark)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(swatchColorDark);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * The intent carries only the file name, so the playlist itself goes through the manager's
	 * static holder; it must be set before startService, or the manager could save a different
	 * list.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.SAVE", null,
			this, Audio516681_PlaylistManager.class);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516681_playlist.json");

		Audio516681_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks and the saved
	 * state still see the text.
	 */
	private void setTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * The blink stops and the text is forced visible only when the time view exists; without it
	 * the blink keeps running.
	 */
	private void resetTimeBlink()
	{
		if (blinkController != null)
		{
			if (currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds "title (album, genre, year)" from the non-empty parts and appends the uri when the
	 * item says it is shareable, then wraps the result in the listening_to string. Example: title
	 * "Song", empty album, genre "Rock", year "1999" gives "Song (Rock, 1999)". Without a title
	 * only the uri is used, and with neither the listening_to string gets an empty argument.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String genre = item.genre;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasGenre || hasYear)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasGenre)
						{
							name += ", " + genre;
						}
						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else if (hasGenre)
					{
						name += genre;
						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							name += year;
						}
					}
					name += ")";
				}

				if (item.hasShareableUri())
				{
					String uri = item.uri;

					if (name.length() > 0)
					{
						name += " ";
					}
					name += uri;
				}

				result = name;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalrirex.teretere.rajab192.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * OFF and any other value show the plain repeat icon in the secondary colour; ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeat)
			{
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Seeds the manager's holder with an empty playlist that carries the asset folder, the stored
	 * modes and the owner class, and passes the resource array ids the manager builds tracks from.
	 * With SAVE_AFTER_EXPANDING set, the manager also writes the result to the playlist file; it
	 * answers with PLAYLIST_EXPANDED or ERROR, and the spinner stays until one of them arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio516681_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);
		expander.archivePath = "Audio516681/playlist_955797_797311_516681";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio516681_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516681_track_files);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516681_track_titles);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516681_track_descriptions);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516681_track_types);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516681_playlist.json");
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved playlist file, passing maxAgeMillis as the age limit. It
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the playlist instead.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.action.LOAD", null,
			this, Audio516681_PlaylistManager.class);
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.FILENAME", "Audio516681_playlist.json");
		serviceIntent.putExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/*
	 * Hands the given playlist to the audio service, keeping the service's current track and
	 * state when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareSync();
				// When the service already holds our current instance, no index mapping is needed;
				// only the state is copied below.
				if (!oldPlaylist.isSameInstance(playlist))
				{
					// A list with different tracks is not handed over, and the service keeps
					// playing its own.
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The old index is trusted only when it points at the item the service is
					// playing; otherwise the new list is searched by item and then by uri.
					// Example: old index 4, but the service plays the item found at 2 in the new
					// list, so the new list's current index becomes 2.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(newIndex),
						audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							newIndex = newPlaylist.indexOf(audioItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					// When no match is found (-1), the new list keeps whatever current index it
					// already had.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copies the service's playback state so rows render play or pause state
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded list replaces ours, keeps the
	 * stored shuffle and repeat modes, is synced to the service and redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so the comparison is made
				// against the list that was on screen and not the one just loaded.
				boolean performSync = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistMode = getShuffleMode();

				// The manager hands its result over through the static holder, not through the
				// intent.
				Playlist loadedPlaylist = Audio516681_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Stored preferences override the modes read from the file.
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after a load writes the overridden modes back to the file.
					savePlaylist();

					if (performSync)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					/*
					 * If the service was already active, the pause state needs to be handled.
					 */
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}

				}
			}
			else if ("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built from scratch.
				expandPlaylist();
			}
			else if ("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean performSync = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio516681_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (performSync)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

				}
				// The spinner is hidden even when the holder returned no playlist.
				hideRefreshAction();
			}
			else if ("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException on any other name. Only an expanding failure has a
				// spinner to hide.
				String statusString = intent.getStringExtra("com.dalrirex.teretere.rajab192.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Class names of the screens this one counts as a child of.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio516681_activity_title);
	}

	/**
	 * Negative indices, such as an adapter's no-position value, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrack(index);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and its item id the track index; onContextItemSelected decodes both. An invalid
	 * index adds no entries, and the ringtone entry also requires a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneEnabled && hasPhoneRadio())
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				if (notificationSoundEnabled)
					menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if (alarmSoundEnabled)
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Compares tracks with isSameAs rather than identity, so a reloaded copy of the same list
	 * still counts as playing.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Maps the audio service's broadcasts onto the controls. All of them are ignored while the
	 * service is on another playlist, so playback started elsewhere does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.STATE");

				// The STATE extra must hold a PlaybackState name; a missing extra reaches valueOf
				// as null and throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// While preparing, the pause button is already shown and progress is reset to
					// the start.
					case Preparing:
					{
						if (audioService != null)
						{
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// A stopped player blanks the title unless it already shows the no-track
						// text.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTitle("");
						}
						break;
					}
					case Playing:
					{
						// refreshPlaybackUi reads the new duration and restarts the
						// once-per-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						// blink the time display while paused
						if (blinkController != null)
						{
							blinkController.start();
						}

						break;
					}
					default:
						break;
				}

				// Rows are redrawn after every state change so that the current row shows its new
				// state.
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek broadcasts update the bar only if refreshPlaybackUi or a stop has cached
				// it.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.dalrirex.teretere.rajab192.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, text that is not the
				// no-track string is blanked instead, so a stopped player shows either nothing or
				// no_track.
				if (nowPlaying != null && nowPlaying.length() > 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTitle(nowPlaying);
			}
			else if ("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalrirex.teretere.rajab192.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.dalrirex.teretere.rajab192.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTitle(error);
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone radio. Each failure shows its own toast; on success
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isStream())
					{
						int stringId = R.string.unable_to_set_live_stream;
						String soundName = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(stringId, soundName), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int stringId = R.string.unable_to_set_no_external_storage;
			String soundName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(stringId, soundName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * The current index is set on our playlist even when playback then cannot start. Without an
	 * adapter item or a bound service nothing else happens; otherwise the service gets our
	 * playlist and a play intent for the index, and the same intent binds the service if it is not
	 * bound yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			/*
			 * Clear the cached views since they may have changed.
			 */
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Preference file for repeat and shuffle modes. The list position goes instead to
	 * getPreferences, whose file is named after the activity class.
	 */
	private final static String PREFS_NAME = "com.dalrirex.teretere.rajab192."
		+ "AudioActivity";

	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored name must be a RepeatMode constant, since valueOf throws on anything else; a
	 * missing value reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeString = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.PlaylistOrder getShuffleMode()
	{
		Playlist.PlaylistOrder result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String playlistModeString = prefs.getString("PLAYLIST_MODE",
				Playlist.PlaylistOrder.SEQUENTIAL.name());
			result = Playlist.PlaylistOrder.valueOf(playlistModeString);
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.order;
			else if (audioService != null)
				result = audioService.getPlaylistOrder();
			else
				result = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Saves the first fully visible row, 0 when none is, plus the player state and current track
	 * when a playlist exists; commit writes synchronously before the screen pauses.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. Autoplay or a pending resume starts playback only when the service is
	 * stopped, or paused on a different list, so a track of this list that is already playing is
	 * not restarted.
	 */
	private void refreshList()
	{
		if (list == null)
			return;

		if (list.getAdapter() == null)
		{
			list.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio516681));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean synced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| ((audioService.isPaused()) && !synced))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!resumePending)
					return;

				boolean synced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| ((audioService.isPaused()) && !synced))
				{
					playTrack(0);
				}
			}
			resumePending = false;
		}
	}

	/**
	 * Applies the mode to the service and to our list, redraws the icon and stores it; a null or
	 * empty text shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * Turning shuffle on reshuffles our list. The service's list is reshuffled only when it does
	 * not already have the same order as ours; when both fields hold one instance, hasSameOrder
	 * keeps it from being shuffled twice.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistMode, String caption)
	{
		if (playlist != null)
		{
			playlist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist oldPlaylist = (audioService != null) ? audioService.getPlaylist()
			: null;
		if (oldPlaylist != null)
		{
			oldPlaylist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE)
			{
				if (playlist == null || !oldPlaylist.hasSameOrder(playlist))
				{
					oldPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (caption != null && caption.length() > 0)
		{
			showToast(caption);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches it to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder playlistMode)
	{
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					shuffleImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for every track of the playlist with the network preferences and
	 * with what the service is playing. The activity field must be set before execute, since
	 * doInBackground dereferences it, and onPostExecute redraws the list only when something
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio516681 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Whether cached files may stay on disk and whether queued downloads may resume,
				// both read once per run.
				boolean keepCachedFile = NetworkPrefs.isCacheAllowed();
				boolean resumeDownload = NetworkPrefs.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item matches none of ours, so no
					// row is marked as now playing.
					AudioItem nowPlayingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// Cancellation is checked before each item, so onStop ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsNowPlaying = item.isSameAs(nowPlayingItem);

							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved item loses its saved mark when keeping files is not
								// allowed or its file is gone.
								if (cacheItem.saved)
								{
									// Manually cached
									boolean keepItOnDisk = keepCachedFile && activity.isCachedFileOnDisk(cacheItem.sourceUri);
									if (!keepItOnDisk)
									{
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean keepItOnDisk = keepCachedFile && activity.isCachedFileOnDisk(cacheItem.sourceUri);

									if (keepItOnDisk)
									{
										activity.cacheService.setSaved(uri, true);
									}
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued entries are queued for download again only when downloads
								// are allowed and the track is a downloadable non-stream.
								if (resumeDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									// Re-download
									if (item.isDownloadable() && !item.type.isStream())
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
								{
									// A playing or streaming mark on a track that is not the
									// now-playing one is reset to STOPPED.
									if (!isPlayingPlaylist || !itemIsNowPlaying)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							/*
							 * Make sure that the Now Playing item always has the correct status.
							 */
							if (isPlayingPlaylist && itemIsNowPlaying)
							{
								// The status follows the service: STREAMING or PLAYING while
								// playing, PAUSED while paused, and no change when stopped.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										// This item is streaming
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										// This item is playing
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									// This item is paused
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the saved and downloaded marks are
					// reconciled; playback marks are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									// Manually cached
									boolean keepItOnDisk = keepCachedFile && activity.isCachedFileOnDisk(cacheItem.sourceUri);
									if (!keepItOnDisk)
									{
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean keepItOnDisk = keepCachedFile && activity.isCachedFileOnDisk(cacheItem.sourceUri);

									if (keepItOnDisk)
									{
										activity.cacheService.setSaved(uri, true);
									}
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * A cancelled task or a run that changed nothing leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed)
			{
				if (activity.list != null)
				{
					RecyclerView.Adapter adapter = activity.list.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Clears the pending lookup, then posts the rest to the handler so the dialogs are changed on
	 * its thread. The progress dialog 3 is removed and the track info dialog 2 is shown with the
	 * fields set here.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// StreamMetadata.empty() is compared by identity, so only that exact instance
					// counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty stream title is placed under the track title after a blank
						// line.
						trackInfoTitle = metadata.getStreamTitle().length() > 0
							? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
							: item.title;
						// One line each for online status (any non-zero status counts as online),
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = new StringBuilder()
							.append(getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)).append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
							.append(getString(R.string.metadata_bitrate,
								Integer.valueOf(metadata.bitrate))).toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// This path has no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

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
	void resetTrackInfo()
	{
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
	void applyTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do ahead of showDialog(2): it calls onPrepareDialog, which binds the fields to
	 * the dialog's views.
	 */
	void updateTrackInfoView()
	{
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, and the list
	 * with its layout manager exists before refreshList can run. Saved state restores the track
	 * info fields and menu flags, and then the playlist is either requested from the manager or
	 * built from resources at once. When the manager is already busy, its broadcast delivers the
	 * result later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio516681_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check.
		list = (RecyclerView) findViewById(R.id.recycler);

		list.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppNameResolver.getAppNameId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A lookup still counts as pending when the dialog was showing or an item was still
			// being fetched.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
		}
		resumePending = false;

		// An expandable list is requested from the manager, with a one-day limit unless track info
		// is being restored, in which case 0 is passed. A fixed list is built from the resource
		// arrays and shown at once.
		if (!Audio516681_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio516681_track_types, R.array.Audio516681_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.archivePath = "Audio516681/playlist_955797_797311_516681";
				expander.fromResources(this, R.array.Audio516681_track_files,
					R.array.Audio516681_track_titles,
					R.array.Audio516681_track_descriptions, R.array.Audio516681_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a restore the saved flags already apply; a fresh start works them out again while
			// the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio516681_track_types, R.array.Audio516681_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already in progress needs its spinner back on the new menu.
			if (Audio516681_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// Colours come from the theme until a toolbar swatch arrives.
		applyTheme(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already under way, and
	 * registers the three receivers only when they are not registered yet. The final refresh draws
	 * the controls even before the connection is reported.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrirex.teretere.rajab192.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrirex.teretere.rajab192.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrirex.teretere.rajab192.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrirex.teretere.rajab192.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrirex.teretere.rajab192.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrirex.teretere.rajab192.Audio516681.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshList can scroll back to it later.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * The seek bar is fetched again on each call. When this playlist is in the service, the bar is
	 * enabled and filled from the service, the title is set if it still shows nothing useful, the
	 * updater starts when playing and user drags seek; otherwise every control resets to zero and
	 * the no-track title.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when there is no cached view, no status text, or
					// the no-track text, so an error message already shown stays.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// seek bar change logic
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// fromUser is true only for user drags, so only they seek. Updates made from
						// code are ignored, which avoids feedback loops.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							// The time text follows the drag at once, without waiting for the next
							// update.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				// Play and pause buttons match the service's current playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				/*
				 * This playlist isn't playing. Reset the controls.
				 */
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));

				resetTimeBlink();

				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * An expandable playlist is saved unless the manager is saving or expanding. The cache task is
	 * cancelled, the service is unbound, the receivers are unregistered, and the cached views are
	 * dropped so onStart finds them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio516681_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind that was requested but not yet connected, and both
			// flags reset so onStart binds anew.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * An unfinished metadata lookup is cancelled so its result is not delivered to a destroyed
	 * screen.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll position is read from the live dialog only while it is showing; otherwise the
	 * stored value is used. The pending item is saved only when a lookup is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The refresh item stays only when refreshNeeded is set, and a spinner requested before the
	 * menu existed is shown now. Without it, refreshItem is cleared so later spinner requests are
	 * only remembered.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		/* Update shuffle mode menu item. */
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Any order other than SEQUENTIAL checks the "on" entry.
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistOrder playlistMode = getShuffleMode();
				int playlistModeId = (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(playlistModeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		/* Update repeat mode menu item. */
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF and unknown modes check the "off" entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem item = subMenu.findItem(repeatModeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Playback counts only when this playlist is the service's, and exactly one of the play and
	 * pause buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			int displayState = !playing ? View.VISIBLE : View.GONE;
			playButton.setVisibility(displayState);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			int displayState = playing ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(displayState);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu puts the track index in the item id and the action in the group id, as
		// onCreateItemContextMenu adds them.
		int index = item.getItemId();
		// An id of -1 carries no track, so the base class handles it.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 need the write-settings grant first; with it, requestSetSound moves on
			// to the storage permission.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(1, index);
					}
					else
					{
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(2, index);
					}
					else
					{
						requestWriteSettings(2, index);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(3, index);
					}
					else
					{
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					// Either a share intent or an error toast results, never both.
					Intent sendIntent = null;
					int errorMessage = 0;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = describeNowPlaying(audioItem);
							// The app name is used as a fallback when the description comes back
							// empty.
							if (text.length() == 0)
							{
								String appName = AppNameResolver.getAppName(this, appNameRes);
								text = getString(R.string.listening_to, appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							errorMessage = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorMessage = R.string.error_no_playlist;
					}

					if (errorMessage != 0)
					{
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					// showDialog(3) shows the progress dialog, and onPrepareDialog starts the
					// lookup for pendingItem.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				// Download, then play
				if (playlist != null)
				{
					// Download, then play: a play PendingIntent is built for the cache service to
					// fire once the download completes. It carries the track index, playlist id,
					// manager prefix, title and a second PendingIntent that reloads the playlist
					// file; separate request codes keep the two PendingIntents from matching each
					// other.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						int requestCode = RequestCodes.next();
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.dalrirex.teretere.rajab192.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_ID",
								playlist.id);
						}
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_MANAGER_PREFIX",
							Audio516681_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TITLE", trackTitle);
						}
						Intent loadIntent =
							Audio516681_PlaylistManager.createLoadIntent(this, "Audio516681_playlist.json");
						playIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayPendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent by starting the service with an intent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI",
									audioItem.uri);
								serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);
								startService(serviceIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download without playing
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable tracks that are not live streams are queued.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI",
								audioItem.uri);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the row's track.
				playTrack(index);
				break;
			}
			case 16:
			{
				// Pause this track
				if (audioService != null && playlist != null && isPlayingPlaylist()
					&& playlist.isCurrentIndex(index))
				{
					// Only the current track of the playing playlist can be paused from its row.
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 17:
			{
				// Stop this track
				if (audioService != null && playlist != null && isPlayingPlaylist()
					&& playlist.isCurrentIndex(index))
				{
					// Only the current track of the playing playlist can be stopped from its row.
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 18:
			{
				// Play from the beginning
				if (audioService != null && playlist != null)
				{
					// For the current playing track, playback seeks to 0 and its saved progress is
					// reset; other rows only have their saved progress reset, which needs a bound
					// cache service.
					boolean refresh = false;
					if (isPlayingPlaylist() && playlist.isCurrentIndex(index))
					{
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(index), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					// A bound cache service deletes the file directly; otherwise a DELETE intent
					// starts the service.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.dalrirex.teretere.rajab192.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.FROM_URI",
								audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group ends here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them.
		boolean handled = false;
		int id = item.getItemId();
		Intent intent = null;

		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text is chosen in this order: the service's now-playing text plus a
				// shareable uri, then a description of our current track, then the app name.
				String playing = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					{
						playing = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (playing.length() > 0)
							playing += " ";
						playing += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					playing = describeNowPlaying(playlist.getCurrentItem());
				}

				if (playing.length() == 0)
				{
					String appName = AppNameResolver.getAppName(this, appNameRes);
					playing = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				// The stop item counts as handled even without a bound service.
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Play hands our playlist to the service and asks it to play the current index, or 0 without a
	 * playlist. Pause and stop only forward to the service.
	 */
	@Override
	public void onClick(View target)
	{
		if (target == null)
		{
			return;
		}

		int id = target.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.dalrirex.teretere.rajab192.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only when it plays this playlist; otherwise
			// only the highlighted track moves in our list and no playback starts.
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between sequential and shuffle, and repeat cycles OFF,
			// ONE_TRACK, ALL_TRACKS, then back to OFF.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Request code 50 marks the return from the write-settings screen. If the grant was given, the
	 * remembered request continues and may still ask for storage permission; if not, it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 come from requestSetSound. An empty result array, as when the request
	 * is interrupted, counts as denied, and the pending request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's last status decides: after an
	 * expansion the list is expanded again, after a save it is reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resetAds();

			PlaylistStatus result = Audio516681_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A null path never counts as new; any other path counts as new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String filePath)
	{
		return filePath != null && !filePath.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows track info, and both its OK button and a cancel clear showingTrackInfo.
	 * Dialog 3 is the progress dialog; cancelling it stops a running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog1)
					{
						// Only a running lookup is cancelled and its dialog removed; with none,
						// the progress dialog just closes.
						if (pendingTask != null)
						{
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

	/**
	 * For dialog 2, each section is filled from the track info fields or hidden when its field is
	 * empty. For dialog 3 the lookup for pendingItem starts here, with a task chosen by the kind
	 * of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Only populates the dialog while showingTrackInfo is set and the view exists.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumDivider = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumDivider != null)
					{
						albumDivider.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearDivider = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearDivider != null)
					{
						yearDivider.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastDivider != null)
					{
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until after layout; the saved offset is
							// restored only when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionDivider != null)
					{
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Streams are looked up by uri, unless it equals lastBadHtml, in which case the
				// dialog opens with empty metadata.
				if (audioItem.type.isStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						PlaylistTask.TrackListener taskCallback = new Audio516681_AudioItemCallback(this, audioItem);
						PlaylistTask task = new PlaylistTask(taskCallback);
						pendingTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				InfoCallback taskCallback = new Audio516681_TrackInfoLoadedCallback(this, audioItem);
				// Assets are read through a file descriptor opened from the app's asset folder.
				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(taskCallback);
					pendingTask = task;
					try
					{
						String filePath = audioItem.uri;
						// A restored lookup can come before the list: the folder is then the one
						// that the list is built for.
						String folder = playlist != null ? playlist.folder : "Audio516681/playlist_955797_797311_516681";
						// Example: folder "Audio516681/playlist_955797_797311_516681" and uri
						// "a.mp3" give "Audio516681/playlist_955797_797311_516681/a.mp3"; an empty
						// or null folder leaves the uri unchanged.
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filePath : filePath;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// Opening the asset failed, so the lookup is dropped and the ready task is
						// posted with the item.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio516681_AudioItemReadyTask(this, audioItem));
						}
						return;
					}
				}
				// All other items are read as files from their uri.
				FileMetadataTask task = new FileMetadataTask(taskCallback);
				pendingTask = task;
				task.execute(new String[] {audioItem.uri});
				return;
			}
			// With no pending item, such as after a restore that lost it, the progress dialog is
			// removed at once and a toast tells that no info could be fetched.
			if (handler != null)
			{
				handler.post(new Audio516681_TrackInfoErrorTask(this));
			}
		}
	}
}
