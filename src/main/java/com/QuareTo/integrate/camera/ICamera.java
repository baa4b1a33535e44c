/*
 * Camera abstraction for callers: start and stop a preview on a SurfaceView, take a still photo
 * delivered as a Bitmap, subscribe to raw preview frames of a chosen format together with their
 * Size, and exit with a callback once the camera is released.
 */
package com.QuareTo.integrate.camera;

import android.graphics.Bitmap;
import android.view.SurfaceView;

/**
 * 摄像头接口
 */
public interface ICamera {

	boolean takePhoto(PhotoListener listener);

	Size getPictureSize();

	void setFrameDataListener(int previewFormat, FrameDataListener listener);

	void stopFrameDataListener();

	void exit(ExitListener listener);

	boolean startPreview(SurfaceView surfaceView);

	void stopPreview();

	interface PhotoListener {
		void fetchPhoto(Bitmap bitmap);
	}

	interface FrameDataListener {
		void onFrameDataOutput(byte[] data, Size size);
	}

	interface ExitListener {
		void onExit();
	}

	class Size {
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}
	}
}
