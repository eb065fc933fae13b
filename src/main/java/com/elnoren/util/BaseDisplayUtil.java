package com.elnoren.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and unit conversions from the context's display metrics.
 */
public class BaseDisplayUtil {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** Rounded to the nearest pixel: 15 dp at density 1.5 gives 23. */
	public static int dp2px(Context context, float dp) {
		return (int) (dp * getDisplayMetrics(context).density + 0.5f);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * getDisplayMetrics(context).scaledDensity + 0.5f);
	}

	public static int getScreenWidthInPx(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getScreenHeightInPx(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}
}
