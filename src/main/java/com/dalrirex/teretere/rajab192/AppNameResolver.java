package com.dalrirex.teretere.rajab192;

import android.content.Context;

/**
 * The application's name, for texts such as the share fallback.
 */
public class AppNameResolver {

	/** The string resource of the application's label, or 0 when the label is not a resource. */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string nameId, or the application's label when nameId is 0. */
	public static String getAppName(Context context, int nameId) {
		if (nameId != 0) {
			return context.getString(nameId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
