/*
 * A Gallery subclass that adds only the two-argument constructor the layout inflater calls for
 * views declared in XML.
 */
package com.torrovel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo gallery of PhotoGallery; pinch zoom comes from PhotoGallery's touch listener.
 */
public class MyGallery extends Gallery {
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
