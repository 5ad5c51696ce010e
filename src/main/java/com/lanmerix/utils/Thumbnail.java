/*
 * Loads an image from a URI into an ImageView with Picasso, fitted to the view with a placeholder,
 * after cancelling the view's earlier request.
 */
package com.lanmerix.utils;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class Thumbnail {

	static int SIZE_WIDTH = 160, SIZE_HEIGHT = 110;
	public static void Picasso(String uri, int defResourceId, ImageView iv) {
		try {
			Picasso.with(iv.getContext()).cancelRequest(iv);
			Picasso.with(iv.getContext())
					.load(uri)
					.fit()
					.placeholder(defResourceId)
					.into(iv);
		} catch (Exception e) {
		}
	}
}
