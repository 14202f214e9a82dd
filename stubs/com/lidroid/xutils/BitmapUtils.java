// Stand-in for the HTTP helper library's image loader: the app creates one and passes it around
// as a view tag, but calls none of its methods.
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {

	public BitmapUtils(Context context, String diskCachePath) {
	}
}
