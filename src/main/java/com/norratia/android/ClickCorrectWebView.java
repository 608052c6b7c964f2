/*
 * A WebView that, when a touch starts on it, asks every ancestor not to intercept the rest of that
 * gesture, then handles the event as a WebView normally does.
 */
package com.norratia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view of the SDK's layouts. Inside a pager, or below a player that takes every touch, a
 * parent would take over a touch that begins on the page, and the click would be lost.
 */
public class ClickCorrectWebView extends WebView {

	/**
	 * It takes layout attributes, so it can be inflated from XML.
	 */
	public ClickCorrectWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// The page keeps the whole touch, so its links get their clicks.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
