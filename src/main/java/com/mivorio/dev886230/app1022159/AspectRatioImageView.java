package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {
	private final boolean widthFixed;		// if true, keep the aspect ratio of the drawable by scaling height
	private final boolean heightFixed;		// if true, keep the aspect ratio of the drawable by scaling width
	private final double widthRatio;			// share of the parent view's width that bounds the image width
	private final double heightRatio;			// share of the parent view's height that bounds the image height
	private final int parentViewId;			// id of the ancestor view whose size bounds the image

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedSide holds the flags: bit 1 fixes the width, bit 2 fixes the height
        widthFixed = (a.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 1) == 1;
        heightFixed = (a.getInt(R.styleable.AspectRatioImageView_fixedSide, 0) & 2) == 2;
        // NO_ID means no bounding ancestor, and the ancestor walk in onMeasure is skipped.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingW = getPaddingLeft() + getPaddingRight();
	    int paddingH = getPaddingTop() + getPaddingBottom();
	    
	    double boundsW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
	    double boundsH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
	    
        // The ancestor is looked up only when an id is set and at least one ratio differs from
        // 1.0.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // the topmost parent is not a View, so the walk stops there
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                final int did = v.getId();
                // Ancestors without an id are passed over.
                if (did == View.NO_ID) continue;
                else if (did == parentViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead. Example:
                        // width 400, ratio 0.5, padding 20 gives a bound of 180.
                        double width = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                        double height = lp.height > 0 ? lp.height : v.getMeasuredHeight();
                        width = width * widthRatio - paddingW;
                        height = height * heightRatio - paddingH;
                        // The ancestor can only shrink the bounds, never enlarge them; a result of
                        // zero or less is ignored.
                        if (width > 0 && boundsW > width) {
                        	boundsW = width;
                        }
                        if (height > 0 && boundsH > height) {
                        	boundsH = height;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                }
            }
        }
	    
		Drawable d = getDrawable();
		if (d != null) {
			if (widthFixed && heightFixed) {
				double intrinsicW = d.getIntrinsicWidth();
				double intrinsicH = d.getIntrinsicHeight();				
				
				if (intrinsicW > 0 && intrinsicH > 0) {
					// The image is scaled by the smaller ratio so it fits both bounds. Example:
					// bounds 300x500 and intrinsic 200x100 give ratios 1.5 and 5, so the size is
					// 300x150 plus padding.
					double ratioW = Math.abs(boundsW / intrinsicW);
					double ratioH = Math.abs(boundsH / intrinsicH);
					double ratio = Math.min(ratioW, ratioH);
							
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(intrinsicW * ratio + 0.5) + paddingW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(intrinsicH * ratio + 0.5) + paddingH, MeasureSpec.EXACTLY)
					);
						
					return;
				}
			} else if (widthFixed) {
				double intrinsicW = d.getIntrinsicWidth();
				if (intrinsicW > 0) {
					// The incoming width spec is kept and the height follows the drawable's shape.
					// Example: boundsW 300, intrinsic 200x100 gives a height of 150 plus paddingH.
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(					
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (0.5 + boundsW * d.getIntrinsicHeight() / intrinsicW) + paddingH, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (heightFixed) {
				double intrinsicH = d.getIntrinsicHeight();
				if (intrinsicH > 0) {
					// This mirrors the width case, with the width derived from boundsH.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5 + boundsH * d.getIntrinsicWidth() / intrinsicH) + paddingW, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
					return;
				}
			}
		}
		// This is reached with no drawable, or when the drawable reports no intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
