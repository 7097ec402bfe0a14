package com.torrovel;

import com.braroza.plugcam.R;

/**
 * AppSetting maps these in order to colorIndex 0 to 5. Any other stored value maps to 5.
 */
public class AppSkin {
	// drawable resource ids of the skin backgrounds
	static int skin1 = R.drawable.skin1;
	static int skin2 = R.drawable.skin2;
	static int skin3 = R.drawable.skin3;
	static int skin4 = R.drawable.skin4;
	static int skin5 = R.drawable.skin5;
	static int skin6 = R.drawable.skin6;

}
