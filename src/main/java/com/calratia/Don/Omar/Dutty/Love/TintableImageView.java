/*
 * Adds nothing to AspectRatioImageView and has only the two-argument constructor that layout
 * inflation uses.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dashboard item's image.
 */
public class TintableImageView extends AspectRatioImageView {

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
