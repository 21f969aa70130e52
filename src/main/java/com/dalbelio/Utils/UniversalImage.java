/*
 * Loads a bitmap from the app's assets, first with BitmapFactory and, if that yields nothing,
 * through the native openImage, which hands back ARGB pixels by calling callbackOpenImage. The
 * result travels through static fields guarded by the wait flag and waitLock, so one decode is
 * pending at a time. Init and Destroy set up and release the native side around calls to getImage.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class UniversalImage {
	private static Boolean wait;
	private static final Object waitLock = new Object();
	private static int[] imageData = null;
	private static int imageWidth = 0;
	private static int imageHeight = 0;

	public static void Destroy() {
		deinitFreeImage();
	};

	public static void Init() {
		initFreeImage();
	};

	private static native void deinitFreeImage();

	public static Bitmap getImage( Context context, AssetManager iAssetManager, String file ) {
		InputStream mis = null;
		Bitmap mImage = null;

		try {
			mis = context.getResources().getAssets().open( file );
		}
		catch( Exception ex ) {}

		if( mis != null ) {
			mImage = BitmapFactory.decodeStream( mis );

			try {
				mis.close();
			}
			catch( IOException e ) {}
		}

		if( mImage == null ) {
			try {
				// The fields are reset before the native call so that stale pixels from an earlier
				// image cannot pass the check below.
				wait = true;
				imageData = null;
				imageHeight = 0;
				imageWidth = 0;

				openImage( iAssetManager, file );

				// Ждём, пока нативный код вызовет callbackOpenImage
				while( true ) {
					synchronized( waitLock ) {
						// Waiting releases the lock, so the callback can clear wait meanwhile.
						waitLock.wait( 100 );
						if( wait ) {
							continue;
						}
					}

					// No data or a zero size means the native decoder failed, and mImage stays
					// null.
					if( ( imageData != null ) && ( imageWidth > 0 ) && ( imageHeight > 0 ) ) {
						mImage = Bitmap.createBitmap( imageData, imageWidth, imageHeight, Bitmap.Config.ARGB_8888 );
					}
					break;
				}
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}
		}

		wait = true;
		imageData = null;
		imageHeight = 0;
		imageWidth = 0;

		return mImage;
	};

	private static native void initFreeImage();

	private static native void openImage( AssetManager mAssetManager, String file );

	/**
	 * The fields are written before wait is cleared under the lock. Nothing notifies the waiter,
	 * so it sees the change on its next 100 ms timeout.
	 */
	private void callbackOpenImage( int w, int h, int[] data ) {
		imageData = data;
		imageWidth = w;
		imageHeight = h;

		synchronized( waitLock ) {
			wait = false;
		}
	}
};
