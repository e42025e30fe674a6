/*
 * Decodes an image asset into a bitmap on a background thread, then stores it in
 * FastTexture2D.Images under its UUID and reports that UUID through the load callback. Only the
 * first argument given to execute is processed, and that TextureLoaderInformation object carries
 * the UUID, path and bitmap from FastTexture2D.AsyncLoadTexture through both steps.
 */
package com.ralsazo.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AsyncTextureLoader  extends AsyncTask<TextureLoaderInformation, Void, TextureLoaderInformation> {

	protected TextureLoaderInformation doInBackground(TextureLoaderInformation... TextureInfo) {
		TextureLoaderInformation Info = TextureInfo[0];
		
	    InputStream Stream = null;
		try {
			Stream = Extension.GetAssetManager().open(Info.Path);
			
			Info.BMP = BitmapFactory.decodeStream(Stream);
			
			// Flip vertically so the image matches GL texture orientation
			if (Info.BMP != null) {
				Matrix Flip = new Matrix();
				Flip.postScale(1f, -1f);
				// The flipped copy replaces BMP, and the unflipped original is not recycled here.
				Info.BMP = Bitmap.createBitmap(Info.BMP, 0, 0, Info.BMP.getWidth(), Info.BMP.getHeight(), Flip, true);
			}
				
		} catch (IOException e) { e.printStackTrace(); Log.d("RALSAZO.EXTENSION", "Exception occourde: "); }
		finally {
			if (Stream != null) {
				try { Stream.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
        
        // Info is returned even when opening or decoding fails, with BMP left null so
        // onPostExecute skips it.
        return Info;
	}
	
	@Override
	protected void onPostExecute(TextureLoaderInformation Info) { 
		super.onPostExecute(Info);
		// An asset that could not be read or decoded is neither stored nor reported as loaded.
		if (Info.BMP == null) {
			return;
		}
		// A UUID already present is overwritten.
		FastTexture2D.Images.put(Info.UUID, Info);
		Extension.SendMessage(FastTexture2D.TextureCallbackGameObjectName, FastTexture2D.TextureLoadCallbackMethodName, Info.UUID);
		return; 
	}
}
