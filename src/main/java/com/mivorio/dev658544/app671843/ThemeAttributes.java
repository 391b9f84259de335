/*
 * Static helpers around obtainStyledAttributes. Each reads one attribute into a one-element
 * TypedArray, takes index 0 and recycles the array in finally, even when reading throws.
 * getStyleColor and getInactiveColor read from a context that getThemedContext can produce: wrap a
 * context in a style, read its primary text colour, then dim that colour.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the screen's theme, for the player controls. */
public final class ThemeAttributes {

	/**
	 * Private, so the class is never instantiated.
	 */
	private ThemeAttributes() {
	}

	/** The colour a theme attribute names, or 0 when the theme has none. */
	public static int getColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The resource (such as a style) a theme attribute refers to, or 0 when the theme has none. */
	public static int resolveResource(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The context with the style laid over its theme. */
	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of a themed context: the colour of active controls on it. */
	public static int getStyleColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active colour dimmed by the themed context's disabled alpha. */
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try {
			// Only the alpha channel is scaled and rounded. With the 0.5 fallback, an opaque
			// colour's alpha of 255 becomes round(127.5) = 128, while the red, green and blue
			// values stay the same.
			float alpha = values.getFloat(0, 0.5f);
			return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
					Color.green(activeColor), Color.blue(activeColor));
		} finally {
			values.recycle();
		}
	}
}
