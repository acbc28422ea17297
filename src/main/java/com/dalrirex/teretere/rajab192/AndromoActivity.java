package com.dalrirex.teretere.rajab192;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout, sets up the action bar (title, Up
 * arrow, or hidden) and leads Up to a parent screen. The subclasses hook in through the methods
 * below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Time from onResume to onDelayedAdLoad. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {

		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can lead Up to a parent: one of its getParentClassNamesArray()
	 * entries, other than the screen itself, is an activity the manifest declares.
	 */
	public static class ParentChecker {

		/**
		 * The context is the screen itself. The navigation style name ("material" in every
		 * screen) does not change which parents count.
		 */
		public boolean isReachable(Context context, String style) {
			return ((AndromoActivity) context).findReachableParent() != null;
		}
	}

	/**
	 * Sets the screen's layout. onCreate calls it right after super.onCreate(), so the views can be
	 * looked up as soon as the subclass's onCreate gets back from super.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * There is no toolbar image to take a colour swatch from, so the colours are reported as
	 * unknown (-1) once the screen is created.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(delayedAdLoad);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called with the toolbar's background colour and the colour of text and icons on it; -1 means
	 * the colour is unknown.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
	}

	/** Called a moment after the screen resumes, so ads load after the screen is shown. */
	public void onDelayedAdLoad() {
	}

	/** Fully qualified class names of the screens that Up may lead to, the first reachable one wins. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** True when the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** A detail screen shows the Up arrow even without a parent; Up then just closes it. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** When false, the action bar is hidden. */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called by the subclass's onCreateOptionsMenu(Menu) once it has inflated its own items.
	 * addDefaultItems asks for the base's own items; the base has none. Returns true, so the menu
	 * is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = findReachableParent();
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class name that is declared in the manifest and is not this screen, or null. */
	private String findReachableParent() {
		for (String name : getParentClassNamesArray()) {
			if (!name.equals(getClass().getName())) {
				try {
					getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not declared, so not reachable.
				}
			}
		}
		return null;
	}
}
