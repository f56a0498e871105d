/*
 * Declares only static native methods, so every call crosses into native code. The class holds no
 * Java state, and frames, row buffers and sizes are passed as plain arrays and ints.
 */
package com.prinotra.android.BestieCam;

public class NativeFunc {
	/**
	 * init takes the frame width and height as plain ints, and nothing on the Java side enforces
	 * calling it before the other methods.
	 */
	public static native int init(int width, int height);

	public static native int exit();

	public static native int procImageEffect(int effectId, int typeId, byte[] frame);

	/**
	 * setRowPixels and getRowPixels move one row at a time through an int array the caller
	 * supplies, and this class does not check the array's length.
	 */
	public static native void setRowPixels(int rowIndex, int width, int[] data);

	public static native void getRowPixels(int rowIndex, int width, int[] data);

	public static native int procImageHeal(int nPosix, int nPosiy, int nR,
			int revent, int magicIndex, int strength, byte[] frame);

	public static native void setCacheFolder(String path);

	public static native int procImageSlim(int mX, int mY, int nWidth,
			int nHeight, int nLevel);

	public static native int facialDetect(float[] fbuffer, int oldLen);

	public static native void onStartEditor(int nOldMS);

	public static native void onEndEditor(int nOldMS);

	public static native void procAutoRetouch(int nSmooth, double dStrong,
			double dBlur);

	public static native void procMergeFilter(int nOldMS, int nViewWidth);

	public static native void procBeautySkin(int n, int nSmooth, int nBright);
}
