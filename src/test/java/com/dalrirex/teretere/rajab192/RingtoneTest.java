/*
 * Tests the "alarm sound" item in the screens' long-press menus. Each test launches a screen
 * through Launcher with ServiceHost, long-presses a row with choose and answers dialogs with
 * confirm. It then checks toasts, permission requests, started services, and the RINGTONE_SET or
 * ERROR broadcasts held in outcomes. setUp mounts storage and grants write access to it, and each
 * test changes one condition. MediaStoreStandIn stands in for the media provider where the service
 * runs to completion, keeping its inserted rows in memory.
 */
package com.dalrirex.teretere.rajab192;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as a sound from a screen's context menu: the screen's checks of storage,
 * permissions and stream type, and SetRingtoneService started from there.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final ServiceHost host = new ServiceHost();
	private final List<String> outcomes = new ArrayList<String>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			outcomes.add(intent.getAction());
		}
	};
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		host.stopAll();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	@Test
	public void assetTrackBecomesDefaultAlarmAfterWriteSettingsGrant() throws Exception {
		// Registered under MediaStore's authority, so the service's inserts and RingtoneManager's
		// lookups reach this map.
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// The write-settings app op is denied, so the screen must send the user to the system
		// settings first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		Activity screen = Launcher.launch(Audio516681.class, host).get();

		// Row 1 of this screen is an asset track whose chime.wav is compared below; row 0 is
		// refused as a live stream in the next test.
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		confirm(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// The grant comes before the result, so the screen's check on return passes and the
		// service starts.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.runAll();

		assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), outcomes);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// Rows are keyed by the URI insert returned, so the default alarm must point at the row
		// the service inserted.
		ContentValues row = media.rows.get(alarm);
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The asset is copied byte for byte into the public Alarms directory, and that path is
		// recorded in the row.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
		assertArrayEquals(asset("Audio516681/playlist_955797_797311_516681/chime.wav"), Files.readAllBytes(copy.toPath()));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		Activity screen = Launcher.launch(Audio516681.class, host).get();
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutStorageNothingStarts() throws Exception {
		// With no mounted storage the screen stops at its toast, so no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity screen = Launcher.launch(Audio516681.class, host).get();
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Each screen asks with its own dialog: Cancel requests nothing, OK requests, and the grant sets
	 * the sound. The feeds of 705 and 710 (localhost:8000) reach an empty feed of the test's own
	 * server.
	 */
	@Test
	public void storageConfirmDialogOfEachScreen() throws Exception {
		// The server is closed when the block ends, after all four screens have been checked.
		try (LocalHttpServer feeds = new LocalHttpServer().routeAll()) {
			feeds.serve("/feed.xml", "application/rss+xml",
					"<rss version=\"2.0\"><channel><title>Feed</title></channel></rss>".getBytes("UTF-8"));
			confirmDialogs();
		}
	}

	private void confirmDialogs() throws Exception {
		// With storage denied and a rationale due, each screen shows its own explanation dialog
		// before it requests anything.
		shadowOf(app).denyPermissions(STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		for (Class<? extends Activity> cls : new Class[]{Audio516677.class, Audio516681.class, Audio516705.class, Audio516710.class}) {
			Activity screen = Launcher.launch(cls, host).get();
			RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			assertNotNull(cls.getSimpleName(), rows);
			int last = rows.getItemCount() - 1;

			// Both attempts use the same row, so only the button pressed differs.
			choose(screen, last, R.string.audio_context_menu_alarm_sound);
			confirm(DialogInterface.BUTTON_NEGATIVE);
			assertNull(cls.getSimpleName(), shadowOf(screen).getLastRequestedPermission());

			choose(screen, last, R.string.audio_context_menu_alarm_sound);
			confirm(DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			assertArrayEquals(cls.getSimpleName(), new String[]{STORAGE}, request.requestedPermissions);
			// Requesting the permission starts nothing; the service starts only once the grant is
			// reported.
			assertNull(shadowOf(app).getNextStartedService());

			screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[]{PackageManager.PERMISSION_GRANTED});
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(cls.getSimpleName(), SetRingtoneService.class.getName(), start.getComponent().getClassName());
			// The default 0 differs from TYPE_ALARM (4), so a missing extra fails here.
			assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		}
	}

	/** Long-presses the row at index in the screen's list and picks the menu item titled title. */
	private static void choose(Activity screen, int index, int title) {
		// A long press opens a framework AlertDialog whose list is searched by title text.
		// idleMainLooper runs the work the click posts, and the test fails if no item matches.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(title).equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no item " + screen.getString(title));
	}

	private static void confirm(int button) {
		// The confirm dialogs are support-library AlertDialogs, unlike the menu dialog, so this
		// cast differs from the one in choose.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void writeSettings(int mode) {
		// Sets the op for this app's uid and package. The assert shows that
		// Settings.System.canWrite follows it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
		assertEquals(mode == AppOpsManager.MODE_ALLOWED, Settings.System.canWrite(app));
	}

	private byte[] asset(String path) throws Exception {
		InputStream in = app.getAssets().open(path);
		try {
			// The asset's whole size is taken from available(), and a single read must fill it, as
			// asserted.
			byte[] bytes = new byte[in.available()];
			assertEquals(bytes.length, in.read(bytes));
			return bytes;
		} finally {
			in.close();
		}
	}

	/** The device's media store, as far as the service and RingtoneManager use it: rows, their type and file. */
	public static class MediaStoreStandIn extends ContentProvider {

		/**
		 * Keyed by the full row URI that insert returns.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<Uri, ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, new ContentValues(values));
			return row;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Matches rows only by their DATA path against args[0]; the URI and the selection text
			// are not consulted.
			int n = 0;
			for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
				if (it.next().getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
					it.remove();
					n++;
				}
			}
			return n;
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(uri);
			// The MIME type stored in the row, or null for an unknown URI.
			return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file named in the row's DATA column for reading.
			return ParcelFileDescriptor.open(new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
