package com.ralsazo.android;

import android.graphics.Bitmap;

/**
 * One texture as it goes from asset to GL: Path is read, BMP decoded, Handler and Result hold the
 * GL texture name.
 */
public class TextureLoaderInformation {
	public String UUID;
	public String Path;
	public Bitmap BMP;
	public int[] Handler;
	public int Result;
}
