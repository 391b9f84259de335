/*
 * Reads the app's label resource from its application info and resolves it to text; share() in the
 * playlist screens calls both methods together as a fallback.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;

/** The app's display name, which the screens share when nothing is playing. */
public final class AppColors {

	private AppColors() {
	}

	/** The string resource of the app's label; the screens look it up once and keep it. */
	public static int getDisplayNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getDisplayName(Context context, int displayNameId) {
		return context.getString(displayNameId);
	}
}
