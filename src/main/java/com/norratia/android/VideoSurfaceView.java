/*
 * A SurfaceView that keeps the video's size and, in onMeasure, fits that aspect ratio inside the
 * space its parent offers; setVideoDimensions asks for a new layout.
 */
package com.norratia.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Shows the video as large as its container allows at the video's aspect ratio.
 */
public class VideoSurfaceView extends SurfaceView {

	private int videoWidth;
	private int videoHeight;

	public VideoSurfaceView(Context context, int width, int height) {
		super(context);
		setVideoDimensions(width, height);
	}

	/**
	 * width / height, or -1 when height is 0 or less.
	 */
	public double getAspectRatio() {
		return videoHeight > 0 ? (double) videoWidth / (double) videoHeight : -1.0;
	}

	public void setVideoDimensions(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize gives the offered size under AT_MOST or EXACTLY, and the video's size
		// when unspecified.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// The side that would overflow is shortened.
			if (videoWidth * height > width * videoHeight) {
				// A 1600x900 video in 1000x1000: 1600 * 1000 > 1000 * 900, so height becomes 1000
				// * 900 / 1600 = 562.
				height = width * videoHeight / videoWidth;
			} else {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}
