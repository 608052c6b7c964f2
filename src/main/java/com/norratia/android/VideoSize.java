/*
 * A mutable width and height, used for the requested frame size and for the codec's size.
 */
package com.norratia.android;

class VideoSize {
	int width;
	int height;

	VideoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
