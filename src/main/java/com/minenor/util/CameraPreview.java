package com.minenor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

/**
 * SurfaceView that shows the preview of a camera supplied through setmCamera. Opening and
 * releasing the camera are left to the caller.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	SurfaceHolder mHolder;
	Camera mCamera;

	/**
	 * Set this before the surface is created, because surfaceCreated only starts the preview when
	 * a camera is present.
	 */
	public void setmCamera(Camera mCamera) {
		this.mCamera = mCamera;
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting, but required on Android versions prior to 3.0
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.
		if(mCamera!=null){
			try {
				// The preview is stopped first so it restarts drawing into this holder.
				mCamera.stopPreview();
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}catch (IOException ioe){
				Crashlytics.log(Log.ERROR, "FUCK", "--->CameraPreview IOException");
				ioe.printStackTrace();
			}catch (NullPointerException npe){
				Crashlytics.log(Log.ERROR, "FUCK", "--->CameraPreview NullPointerException");
				npe.printStackTrace();
			}catch (RuntimeException re){
				Crashlytics.log(Log.ERROR, "FUCK", "--->CameraPreview RuntimeException");
				re.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// empty. Take care of releasing the Camera preview in your activity.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.
		if (mHolder.getSurface() == null){
			Crashlytics.log(Log.ERROR, "FUCK", "--->CAM surfaceChanged mHolder.getSurface() NULL");
			return;
		}else{
			Crashlytics.log(Log.DEBUG, "FUCK", "--->CAM surfaceChanged mHolder.getSurface() NOT NULL");
		}

		// stop preview before making changes
		try {
			mCamera.stopPreview();
		} catch (Exception e){
			// ignore: tried to stop a non-existent preview
		}

		// start preview with new settings
		try {
			mCamera.setPreviewDisplay(mHolder);
			// Any orientation other than landscape, including undefined, gets a 90-degree
			// rotation. Landscape gets 0.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
				Crashlytics.log(Log.DEBUG, "FUCK", "--->mCamera.setDisplayOrientation(90)");
				mCamera.setDisplayOrientation(90);
			}else{
				Crashlytics.log(Log.DEBUG, "FUCK", "--->mCamera.setDisplayOrientation(0)");
				mCamera.setDisplayOrientation(0);
			}
			mCamera.startPreview();

		} catch (Exception e){
			e.printStackTrace();
		}
	}


}
