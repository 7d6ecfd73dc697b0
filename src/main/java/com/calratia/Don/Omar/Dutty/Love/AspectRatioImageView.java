/*
 * Sizes an image view during measurement so that the drawn image keeps its intrinsic aspect ratio.
 * The constructor reads XML attributes once into final fields: a bit mask choosing which
 * dimensions to fit, an optional ancestor id, and width and height ratios. onMeasure may first
 * shrink the available area to a fraction of that ancestor's size. It then computes exact
 * dimensions from the drawable's intrinsic size and hands them to ImageView's own measuring; when
 * that is not possible, it passes the incoming specs through unchanged.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that resizes its width and/or height to maintain the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth, fitHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Look up any layout attributes we're interested in.
		final TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int adjustType = attributes.getInt(R.styleable.AspectRatioImageView_adjustType, 0);
		// Bit 1 fits the width and bit 2 fits the height, so 3 fits both and the default 0 fits
		// neither.
		fitWidth = ((adjustType & 1) == 1);
		fitHeight = ((adjustType & 2) == 2);
		// -1 means no ancestor is named, and onMeasure then skips the ancestor lookup.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		attributes.recycle();
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	int paddingHoriz = getPaddingLeft() + getPaddingRight();
    	int paddingVert = getPaddingTop() + getPaddingBottom();
    	
    	// Padding is left out here and added back after scaling, so only the image area follows
    	// the aspect ratio.
    	double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
    	double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
    	
    	// The climb runs only when an ancestor id is set and at least one ratio differs from 1.
    	if ((parentId != -1) && ((widthRatio != 1.0d) || (heightRatio != 1.0d))) {
			// Try to resize image to a specified ratio of it's parent view's width and/or height.
			// The climb ends at the root, whose parent (the window's view root) is not a View.
			View parent = (getParent() instanceof View) ? (View)getParent() : null;
    		while (parent != null) {
    			if (parent.getId() == parentId) {
    				ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
    				if (parentLayout != null) {
    					double w = -1.0d, h = -1.0d;
    					// A positive layout width is a fixed pixel size. MATCH_PARENT and
    					// WRAP_CONTENT are negative, so for those the ancestor's last measured
    					// width is used instead. Example: width 400, ratio 0.5 and padding 20 give
    					// w = 180.
    					if (parentLayout.width > 0) {
        					w = parentLayout.width * widthRatio - paddingHoriz;
        				} else {
        					w = parent.getMeasuredWidth() * widthRatio - paddingHoriz;
        				}
    					if (parentLayout.height > 0) {
    						h = parentLayout.height * heightRatio - paddingVert;
        				} else {
        					h = parent.getMeasuredHeight() * heightRatio - paddingVert;
        				}
            			// These limits can only shrink the available space, and a result of zero
            			// or less is ignored.
            			if ((w > 0.0d) && (availableWidth > w)) availableWidth = w;
            			if ((h > 0.0d) && (availableHeight > h)) availableHeight = h;
    				}
        			// The climb stops at the first ancestor whose id matches, even if that
        			// ancestor has no layout params.
        			break;
    			}
    			parent = (parent.getParent() instanceof View) ? (View)(parent.getParent()) : null;
    		}
    	}
    	    	
    	Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (fitWidth && fitHeight) {
        		double intrinsicWidth = (double)drawable.getIntrinsicWidth();
        		double intrinsicHeight = (double)drawable.getIntrinsicHeight();
        		// A drawable without an intrinsic size reports a value of zero or less and falls
        		// through to the default measurement.
        		if ((intrinsicWidth > 0d) && (intrinsicHeight > 0d)) {
	        		// Set measured width and height such that the aspect ratio is maintained.
	        		double ratio = Math.min(
	        			Math.abs(availableWidth / intrinsicWidth),
	        			Math.abs(availableHeight / intrinsicHeight)
	        		);
					// Adding 0.5 before the int cast rounds to the nearest pixel. Example: 300x300
					// available and a 200x100 image give ratio min(1.5, 3) = 1.5, so the view
					// measures 300x150 plus padding.
					int measuredWidth = (int)((intrinsicWidth * ratio) + 0.5) + paddingHoriz;
					int measuredHeight = (int)((intrinsicHeight * ratio) + 0.5) + paddingVert;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		        	return;
		        }
	        } else if (fitWidth) {
	        	double intrinsicWidth = (double)drawable.getIntrinsicWidth();
        		if (intrinsicWidth > 0d) {
	        		// The width spec is kept as it is, and the height follows the available width.
	        		// Example: 300 available and a 200x100 image give a height of 150 plus
	        		// vertical padding.
	        		int measuredHeight = (int)((availableWidth * (double)drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5) + paddingVert;
	        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		        	return;
	        	}
        	} else if (fitHeight) {
        		double intrinsicHeight = (double)drawable.getIntrinsicHeight();
        		if (intrinsicHeight > 0d) {
	        		int measuredWidth = (int)((availableHeight * (double)drawable.getIntrinsicWidth() / intrinsicHeight) + 0.5) + paddingHoriz;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		        	return;
	        	}
        	}
        }
        // This path is reached when no fit flag is set, the drawable is null, or the needed
        // intrinsic size is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
