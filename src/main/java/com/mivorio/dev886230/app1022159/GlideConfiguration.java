/*
 * A Glide module that only switches decoding to prefer ARGB_8888 over Glide's lower-memory
 * default, and registers no extra components.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
