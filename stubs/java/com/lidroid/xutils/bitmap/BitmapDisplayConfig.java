// Stand-in for xUtils' BitmapDisplayConfig: the display settings handed to load callbacks (none are set by this app).
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
