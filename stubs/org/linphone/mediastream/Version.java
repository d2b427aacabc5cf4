/*
 * Stand-in for mediastreamer2's device checks.
 */
package org.linphone.mediastream;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class Version {

	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * @return whether the device's processor has the ARM NEON instructions the video decoder needs
	 */
	public static boolean hasNeon() {
		List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
		return abis.contains("arm64-v8a") || abis.contains("armeabi-v7a");
	}
}
