package com.mivorio.dev886230.app1022159;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */

public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 gives better colour quality at the cost of more memory per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
