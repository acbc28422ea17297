package com.dalrirex.teretere.rajab192;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Theme colours for the music controls bar, which takes the look of the toolbar theme that
 * R.attr.toolbar_theme names.
 */
public class ThemeUtils {

	/** Text on a dark background: white at 87 %, the screens' own default. */
	private static final int LIGHT_TEXT = 0xdfffffff;
	/** Text on a light background: black at 87 %. */
	private static final int DARK_TEXT = 0xde000000;
	/** Opacity of an indicator in its off state, 38 %. */
	private static final int INDICATOR_ALPHA = 0x61;

	/** The resource id that the theme attribute attr points at, or 0 when the theme does not set it. */
	public static int resolveResourceAttr(Context context, int attr) {
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		int resId = attributes.getResourceId(0, 0);
		attributes.recycle();
		return resId;
	}

	/** The colour that the theme attribute attr gives, or 0 when the theme does not set it. */
	public static int resolveColorAttr(Context context, int attr) {
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		int color = attributes.getColor(0, 0);
		attributes.recycle();
		return color;
	}

	/**
	 * The bar's background: colorPrimary of the theme themeResId laid over the context's own
	 * theme.
	 */
	public static int getBackgroundColor(Context context, int themeResId) {
		return resolveColorAttr(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/** Light or dark text, whichever stands out more on the background. */
	public static int getTextColorFor(int background) {
		int opaque = ColorUtils.setAlphaComponent(background, 0xff);
		if (ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)) {
			return LIGHT_TEXT;
		}
		return DARK_TEXT;
	}

	/** The colour of an indicator that is off: color faded into the background. */
	public static int getIndicatorColor(int background, int color) {
		return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, INDICATOR_ALPHA),
				ColorUtils.setAlphaComponent(background, 0xff));
	}
}
