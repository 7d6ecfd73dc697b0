package com.calratia.Don.Omar.Dutty.Love;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Bitmaps are decoded with full ARGB_8888 colour, which uses more memory per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
