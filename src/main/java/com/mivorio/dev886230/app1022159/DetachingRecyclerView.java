/*
 * A RecyclerView subclass with the three standard view constructors that drops its adapter
 * whenever the view leaves the window.
 */
package com.mivorio.dev886230.app1022159;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true removes and recycles the current child views as well, so if the view is
		// attached again it shows no items until a new adapter is set.
		swapAdapter(null, true);
	}
}
