package apps.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales sizes drawn for a 720 x 1280 design to this screen.
 */
public class UIHelper {
	private final DisplayMetrics metrics;

	public UIHelper(Activity activity) {
		metrics = activity.getResources().getDisplayMetrics();
	}

	public int computeWidthScale(int width) {
		return width * metrics.widthPixels / 720;
	}

	public int computeHeightScale(int height) {
		return height * metrics.heightPixels / 1280;
	}

	/** Scales a font size drawn for a design of designHeight pixels to the screen's height. */
	public int getFontSizeByPic(int size, int designHeight) {
		return size * metrics.heightPixels / designHeight;
	}
}
