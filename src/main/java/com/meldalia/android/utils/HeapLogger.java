/*
 * Writes two warning log lines of memory figures in megabytes with two decimals: one for the
 * native heap from Debug and one for the Java heap from Runtime.
 */
package com.meldalia.android.utils;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * with this class we check the Memory used by the App.
 *
 */
public class HeapLogger {

	public static void logHeap() {
		Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize())
				/ 1048576.0;
		Double available = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.w("tag", "debug.heap native: allocated "
				+ df.format(allocated) + "MB of "
				+ df.format(available) + "MB (" + df.format(free)
				+ "MB free)");

		// These values are divided as longs before conversion, so they drop to whole megabytes:
		// 25.7 MB is logged as 25.00, unlike the native figures above.
		Log.w("tag", "debug.memory: allocated: "
				+ df.format((double) (Runtime.getRuntime()
						.totalMemory() / 1048576L)) + "MB of "
				+ df.format((double) (Runtime.getRuntime()
						.maxMemory() / 1048576L)) + "MB ("
				+ df.format((double) (Runtime.getRuntime()
						.freeMemory() / 1048576L)) + "MB free)");


	}

}
