package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts a screen as the launcher does: it finds the screen's MAIN/LAUNCHER entry in the manifest,
 * starts the activity with that intent, serves the app's bindService calls to AudioService through
 * the host, and runs what the screen started until nothing is left.
 */
public final class Launcher {

	private Launcher() {
	}

	public static <T extends Activity> ActivityController<T> launch(Class<T> screen, ServiceHost host) throws InterruptedException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		for (ResolveInfo entry : entries) {
			ActivityInfo info = entry.activityInfo;
			if (info.name.equals(screen.getName())) {
				host.serveBinds(AudioService.class);
				Intent intent = new Intent(main).setClassName(info.packageName, info.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
				host.runAll();
				return controller;
			}
		}
		throw new AssertionError("no launcher entry for " + screen.getName() + " in " + entries.size() + " entries");
	}
}
