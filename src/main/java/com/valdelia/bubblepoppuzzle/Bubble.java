package com.valdelia.bubblepoppuzzle;

import android.graphics.Bitmap;

/**
 * One bubble of the board: its column, its pixel position, its colour index and image, whether it
 * has been popped, and its flood-fill state for the current tap.
 */
public class Bubble {
	int column;
	float x;
	float y;
	int color;
	Bitmap bitmap;
	boolean popped = false;
	int state = 0;

	public Bubble(int column, float x, float y, int color, Bitmap bitmap) {
		this.column = column;
		this.x = x;
		this.y = y;
		this.color = color;
		this.bitmap = bitmap;
	}

	/**
	 * Copies every field, popped and state included, but shares the bitmap object rather than
	 * copying the image.
	 */
	public Bubble(Bubble other) {
		this.column = other.column;
		this.x = other.x;
		this.y = other.y;
		this.color = other.color;
		this.bitmap = other.bitmap;
		this.popped = other.popped;
		this.state = other.state;
	}
}
