package com.torrovel;

/**
 * AppSetting maps these in order to colorIndex 0 to 5. Any other stored value maps to 5.
 */
public class AppSkin {
	// drawable resource ids of the skin backgrounds
	static int skin1 = 2130837572;
	static int skin2 = 2130837574;
	static int skin3 = 2130837576;
	static int skin4 = 2130837578;
	static int skin5 = 2130837580;
	static int skin6 = 2130837582;

}
