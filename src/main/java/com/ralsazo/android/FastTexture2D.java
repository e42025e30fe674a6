/*
 * Keeps a static UUID-keyed registry of decoded bitmaps and turns them into GL textures on
 * request. AsyncLoadTexture starts a background decode that fills Images; once the load callback
 * names a UUID, AttachTexture uploads its bitmap to a new texture and reports the handle and size;
 * CleanUpTexture deletes the texture and drops the entry. SetTextureCallbackNames should be called
 * first, because every report reads the names it sets.
 */
package com.ralsazo.android;

import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;

public class FastTexture2D {
	public static String TextureCallbackGameObjectName;
	public static String TextureLoadCallbackMethodName;
	public static String TextureAttachCallbackMethodName;
	
	public static HashMap<String, TextureLoaderInformation> Images = new HashMap<String, TextureLoaderInformation>();
	
	public static void SetTextureCallbackNames(String Object, String Callback, String AttachNotifyCallback)
	{
		TextureCallbackGameObjectName = Object;
		TextureLoadCallbackMethodName = Callback;
		TextureAttachCallbackMethodName = AttachNotifyCallback;
	}
	
	/**
	 * Returns at once; the Images entry and the load callback arrive later, and only if the asset
	 * could be read as an image.
	 */
	public static void AsyncLoadTexture(String UUID, String FileName)
	{
		AsyncTextureLoader loader = new AsyncTextureLoader();
		
		TextureLoaderInformation Info = new TextureLoaderInformation();
		Info.UUID = UUID;
		Info.Path = FileName;
		
		loader.execute(Info);
	}
	
	// Uploads a loaded bitmap into a new GL texture and reports "uuid;handle;width;height"
	public static void AttachTexture(String UUID)
	{
		// Must run on the thread that owns the current GL context, after the load callback for
		// this UUID; an unknown UUID makes Info null and throws NullPointerException below.
		TextureLoaderInformation Info = Images.get(UUID);
		
		Info.Handler = new int[1];
		GLES20.glGenTextures(1, Info.Handler, 0);
		Info.Result = Info.Handler[0];

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Info.Result);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, Info.BMP, 0);
		
		// Width and height are read before recycle frees the bitmap's pixels.
		int Width = Info.BMP.getWidth();
		int Height = Info.BMP.getHeight();
		
		Info.BMP.recycle();
		
		Extension.SendMessage(
			TextureCallbackGameObjectName, 
			TextureAttachCallbackMethodName, 
			Info.UUID + ";" + Info.Result + ";" + Width + ";" + Height
		);
	}
	
	public static void CleanUpTexture(String UUID)
	{
		TextureLoaderInformation Info = Images.get(UUID);
		
		// Handler is set only by AttachTexture, so the UUID must have been attached before
		// cleanup.
		GLES20.glDeleteTextures(1, Info.Handler, 0);
		
		Images.remove(UUID);
	}
}
