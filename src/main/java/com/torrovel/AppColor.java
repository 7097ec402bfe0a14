/*
 * Six fixed RGB colour values held as package-visible static ints; none is final, so code in the
 * package can reassign them.
 */
package com.torrovel;

import android.graphics.Color;

/**
 * Six fixed RGB colours, package-private to com.torrovel.
 */
public class AppColor {
	static int color1 = Color.rgb(0xaa, 0xaa, 0xaa);	
	static int color2 = Color.rgb(0xac, 0xcc, 0xa0);	
	static int color3 = Color.rgb(0xf0, 0xa5, 0x89);
	static int color4 = Color.rgb(0xed, 0xc6, 0xd8);
	static int color5 = Color.rgb(0xb4, 0xc5, 0xe0);
	static int color6 = Color.rgb(0xff, 0xd9, 0x3e);
}
