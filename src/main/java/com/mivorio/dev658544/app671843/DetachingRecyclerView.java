/*
 * Is a RecyclerView whose detach hook hands swapAdapter a null adapter; all three constructors
 * only forward to the matching RecyclerView constructors.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Drops its adapter when detached from the window.
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
	                             int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach; passing true asks RecyclerView to remove and recycle
		// the current child views along with dropping the adapter.
		swapAdapter(null, true);
	}

}
