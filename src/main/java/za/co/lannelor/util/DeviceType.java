package za.co.lannelor.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceType {

	/**
	 * True on screens of size class large or more.
	 */
	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
