package com.dalrirex.teretere.rajab192;

/**
 * Resource arrays that the views read under names of their own.
 */
public class AppResources {

	public static class Styleable {

		/** Attributes by index: 0 aspectMode, 1 heightRatio, 2 referenceViewId, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
