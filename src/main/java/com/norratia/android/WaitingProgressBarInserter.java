/*
 * Shows and hides a centered spinner over a view group: insertInto adds a full-size frame holding
 * the spinner under a fixed id, and removeFrom removes whatever view carries that id.
 */
package com.norratia.android;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WaitingProgressBarInserter {

	public static void insertInto(ViewGroup viewGroup) {
		
		// Skipped when a view with that id is already present, so repeated calls add only one
		// overlay.
		if (viewGroup.findViewById(31415926) == null) {
	    	ProgressBar pb = new ProgressBar(viewGroup.getContext());
	    	pb.setLayoutParams(new FrameLayout.LayoutParams(
	    			FrameLayout.LayoutParams.WRAP_CONTENT, 
	    			FrameLayout.LayoutParams.WRAP_CONTENT, 
	    			Gravity.CENTER));
	    	FrameLayout backdrop = new FrameLayout(viewGroup.getContext());
	    	backdrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    	backdrop.addView(pb);
	    	backdrop.setId(31415926);
	    	viewGroup.addView(backdrop);
		}
	}

	public static void removeFrom(ViewGroup viewGroup) {
		
		View pb = viewGroup.findViewById(31415926);
    	if (pb != null) {
    		viewGroup.removeView(pb);
    	}		
	}
}
