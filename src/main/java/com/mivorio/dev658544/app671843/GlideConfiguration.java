package com.mivorio.dev658544.app671843;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	/**
	 * ARGB_8888 takes 4 bytes per pixel, so 1000x1000 is about 4 MB.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer full quality ARGB_8888 bitmaps.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
