/*
 * Wraps the legacy android.hardware.Camera so that there is one cached instance per facing
 * direction, opened in NV21 with a preferred preview width of 640. Callers obtain an instance
 * through front() or behind(), start preview with or without a SurfaceView, and may take a
 * one-frame photo or register a continuous frame listener. Buffered preview frames are queued to a
 * FrameHandler thread, which runs them through Yuv420Util.Nv21ToI420, hands the result to the
 * listener, paces output to about 25 frames per second and returns each buffer to the camera. The
 * static CAMERA_PREVIEW flag, shared by both cameras, lets monitoring mode block stopPreview().
 * exit() stops frames and preview and then releases the camera.
 */
package com.QuareTo.integrate.camera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.utils.BitmapUtils;
import com.QuareTo.integrate.utils.Yuv420Util;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Android 摄像头
 */
@SuppressLint("NewApi")
public class AndroidCamera implements ICamera {
	private static final String TAG="AndroidCamera";
	private Camera mCamera;
	/**
	 * These static caches hold one instance per facing; front() and behind() replace an entry once
	 * it reports released.
	 */
	private static AndroidCamera frontCamera;
	private static AndroidCamera behindCamera;
	/**
	 * The current frame worker, replaced each time setFrameDataListener runs.
	 */
	private FrameHandler frameHandler;
	public static final String ORIENTATION = "orientation";
	/**
	 * The preview size is preferred at 640 wide; frame buffers are sized from this, so it is
	 * read back from the camera once the parameters are set.
	 */
	private Size size = new Size(640, 480);
	// 摄像头序号
	private int cameraId;
	// 数据接收回调
	private FrameDataListener mFrameDataListener;
	/**
	 * Set by preview start and cleared only by stopPreview(), so repeated start calls skip
	 * rebinding the display.
	 */
	private boolean isPreviewing;

	/**
	 * Any failure, including having no camera, is caught and only printed, so an instance may come
	 * back with mCamera null; isRelease() then reports true and most methods return early.
	 */
	private AndroidCamera(int cameraId) {
		try {
			int cameraNum = Camera.getNumberOfCameras();
			if (cameraNum < 1) {
				throw new IllegalStateException("没有摄像头");
			} else if (cameraNum == 1) {// 只有一个摄像头就默认打开第一个
				mCamera = Camera.open(0);
			} else {
				mCamera = Camera.open(cameraId);
			}
			this.cameraId = cameraId;
			// 设置摄像头参数
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewFormat(ImageFormat.NV21);
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			// There is no break, so if several supported sizes are 640 wide the last one listed
			// wins; if none match, the camera keeps its default preview size.
			for (Camera.Size size : sizes) {
				if (size.width == this.size.width)
					params.setPreviewSize(size.width, size.height);
			}
			if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(params);
			// The size is read back because it drives every buffer length and the conversion
			// dimensions, and it may differ from the preferred one.
			Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
			this.size = new Size(previewSize.width, previewSize.height);
			MyLog.i(TAG,"打开摄像机"+this.cameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AndroidCamera getFront() {
		return frontCamera;
	}

	/**
	 * 获取前置摄像头对象
	 */
	public static AndroidCamera front() {
		// The camera is reopened when the cached one was released, whether by exit() or by a
		// failed open.
		if (frontCamera == null || frontCamera.isRelease()) {
			frontCamera = new AndroidCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return frontCamera;
	}

	public static AndroidCamera getBehind() {
		return behindCamera;
	}

	/**
	 * 获取后置摄像头对象
	 */
	public static AndroidCamera behind() {
		if (behindCamera == null || behindCamera.isRelease()) {
			behindCamera = new AndroidCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		return behindCamera;
	}

	@Override
	public boolean takePhoto(final PhotoListener listener) {
		MyLog.i(TAG,cameraId+"正在拍照");
		// Returns false only when the camera is released; true means the one-shot callback was
		// armed, not that a photo was delivered.
		if (isRelease())
			return false;
		// Preview is started without a display, because preview callbacks fire only while
		// previewing; isPreviewing is left false, so a later startPreview() still runs preview().
		if (!isPreviewing) {
			mCamera.startPreview();
		}
		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// 单次回调会覆盖帧回调，拍照后重新设置
				if (mFrameDataListener!=null) {
					setFrameDataListener(0,mFrameDataListener);
				}
				Bitmap bitmap = BitmapUtils.getBitmap(data, size.width, size.height,
						ImageFormat.NV21);
				listener.fetchPhoto(bitmap);
			}
		});
		return true;
	}

	@Override
	public Size getPictureSize() {
		return size;
	}

	/**
	 * previewFormat is never read; frames are always NV21 as configured in the constructor.
	 */
	@Override
	public void setFrameDataListener(int previewFormat,
			FrameDataListener listener) {
		// The listener is stored before the release check, so it is kept even when the camera is
		// closed.
		this.mFrameDataListener = listener;
		if (isRelease())
			return;
		// The earlier worker is stopped so only one thread drains frames; anything still queued in
		// it is dropped with it.
		if (frameHandler!=null) {
			frameHandler.exit();
		}
		frameHandler=new FrameHandler();
		frameHandler.start();
		// Only one buffer is supplied, so a new frame arrives only after FrameHandler hands that
		// buffer back; the camera drops frames that arrive while no buffer is available.
		mCamera.addCallbackBuffer(getBuffer());// 避免分配新的对象导致内存不足
		mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Runs on the camera callback thread; queuing here keeps the conversion and the
				// listener off that thread.
				frameHandler.putFrame(data);
			}
		});
	}

	private byte[] getBuffer() {
		// Holds one NV21 frame at 12 bits per pixel: 640x480 gives 640*480*12/8 = 460800 bytes.
		// The I420 output buffer uses the same length.
		return new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
	}

	@Override
	public void stopFrameDataListener() {
		try {
			if (isRelease())
				return;
			frameHandler.exit();
			if (mCamera != null) {
				mCamera.setPreviewCallbackWithBuffer(null);
			}
			mFrameDataListener = null;

		} catch (Exception e) {
		}
	}

	@Override
	public void exit(ExitListener listener) {
		if (!isRelease()) {
			try {
				// Frames and preview stop before release, so no callback or worker touches a
				// released camera; the listener is notified even if the camera was already closed.
				stopFrameDataListener();
				stopPreview();
				// Release and nulling run under the instance lock, the same one FrameHandler holds
				// when returning buffers, so it never adds a buffer to a released camera.
				synchronized (this) {
					mCamera.release();
					mCamera = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MyLog.i(TAG,cameraId+"--相机关闭");
		}
		if (listener != null)
			listener.onExit();
	}

	/**
	 * Shared by both cameras: 0 means plain preview, 1 means monitoring, during which
	 * stopPreview() is ignored, and -1 is set briefly so a forced stop goes through.
	 */
	public static int CAMERA_PREVIEW = 0;
	@Override
	public boolean startPreview(SurfaceView surfaceView) {
		//开启实时监控
		if (surfaceView == null) {//开启监控
			MyLog.e("shipinjiankong", "开启监控");
			CAMERA_PREVIEW = 1;
		} else if (surfaceView != null && CAMERA_PREVIEW == 1) {//监控开启中   需要预览
			MyLog.e("shipinjiankong", "监控开启中   需要预览");
			CAMERA_PREVIEW = -1;
			stopPreview();
			CAMERA_PREVIEW = 1;
		} else if (surfaceView != null && CAMERA_PREVIEW == 0) {//开启预览    未监控
			MyLog.e("shipinjiankong", "开启预览    未监控");

		}
		if (isRelease())
			return false;
		MyLog.i(TAG,cameraId+"相机开始预览");
		// If preview is already running, true is returned without touching the view, so a view
		// passed now is attached only if preview was stopped first.
		if (!isPreviewing) {
			return preview(surfaceView);
		}
		return true;
	}

	private boolean preview(final SurfaceView surfaceView) {
		if (isRelease())
			return false;
		if (surfaceView == null) {// 没有预览控件时
			mCamera.startPreview();
			isPreviewing = true;
			MyLog.i(TAG,cameraId+"相机正在预览");
		} else {
			SurfaceHolder holder = surfaceView.getHolder();
			// Preview starts only once the surface exists, because the display cannot be bound to
			// it earlier; a surface that exists already gets no create callback, so it starts here.
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				startPreview(holder);
			}
			// The callback stays registered until its surface is destroyed, and each call to
			// preview() adds another one.
			holder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					startPreview(holder);
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					// surfaceCreated normally starts preview already; this branch restarts it only
					// if it was stopped while the surface was still alive.
					if (!isPreviewing) {
						startPreview(holder);
					}
					MyLog.i(TAG,"surfaceChanged"+holder + "format:"+format+"width:"+width+"height"+height);
				}
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Removing itself keeps a stale callback from acting on a later surface.
					holder.removeCallback(this);
					stopPreview();
				}
			});
		}
		return true;
	}

	/**
	 * 开始预览
	 * @param holder
	 */
	private void startPreview(SurfaceHolder holder){
		// Does nothing after release; otherwise preview starts even if binding the display failed
		// twice.
		if (mCamera!=null) {
			if (holder != null){
				setPreviewDisplay(holder);
			}
			mCamera.startPreview();
			isPreviewing = true;
			MyLog.i(TAG, cameraId + "相机正在预览" + holder);
		}
	}
	/**
	 * On IOException the preview is stopped and the display set once more; a second failure is
	 * only logged.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
			mCamera.stopPreview();
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException again) {
				again.printStackTrace();
			}
		}
	}

	@Override
	public void stopPreview() {
		// While monitoring (flag 1) this returns without stopping, so frames keep flowing after a
		// view goes away.
		if (CAMERA_PREVIEW <= 0) {
            MyLog.e("shipinjiankong", "停止预览");
			try {
				// Returning inside the try still runs the finally block; its stopPreview call on
				// the null camera throws, and that exception is caught and printed before
				// isPreviewing is cleared.
				if (isRelease())
					return ;
				mCamera.setPreviewDisplay(null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					mCamera.stopPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				isPreviewing = false;
			}
			MyLog.i(TAG,cameraId+"相机停止预览");
		} else {
			MyLog.e("shipinjiankong", "不停止预览");
		}
	}

	/**
	 * 摄像头是否已关闭
	 */
	public boolean isRelease() {
		// A null camera is the only release marker; a failed open and exit() both leave it null.
		return mCamera == null;
	}

	/**
	 * Worker thread that reuses one output buffer, dstByte, for every frame, so a listener must
	 * copy the data if it keeps it after onFrameDataOutput returns.
	 */
	private class FrameHandler extends Thread {
		byte[] dstByte=getBuffer();
		private LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
		private boolean loop = true;
		private long preTime;

		public void putFrame(byte[] data) {
			// A null frame is answered with a fresh buffer, so the camera is not left without one.
			if (data == null) {
				mCamera.addCallbackBuffer(getBuffer());
			} else
				try {
					mQueue.put(data);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}

		/**
		 * Clearing loop stops the next iteration; the interrupt wakes a thread blocked in take()
		 * or sleep().
		 */
		public void exit() {
			loop = false;
			interrupt();
		}

		public boolean isExit() {
			return !loop || isInterrupted();
		}

		@Override
		public void run() {
			super.run();
			// Thread.interrupted() clears the interrupt flag; an interrupt during take() or
			// sleep() ends the loop through the catch.
			while (loop && !Thread.interrupted()) {
				try {
					byte[] data = mQueue.take();
					Yuv420Util.Nv21ToI420(data, dstByte, size.width, size.height);
					if (mFrameDataListener != null)
						mFrameDataListener.onFrameDataOutput(dstByte, size);
					// For example, if the previous frame finished 15 ms ago, the delay is 40 - 15
					// = 25 ms of sleep; after 50 ms it is -10, so there is no sleep. The first
					// frame, with preTime 0, is never delayed.
					if (preTime != 0) {// 计算帧间间隔，控制为每秒25帧
						int frameInterval = 1000 / 25;
						int elapsed = (int)(System.currentTimeMillis() - preTime);
						int delayTime = frameInterval - elapsed;
						if (delayTime > 0)
							Thread.sleep(delayTime);
					}
					// The buffer goes back only after the listener call and the pacing sleep, so
					// with a single buffer this pacing also sets the camera's frame rate.
					synchronized (AndroidCamera.this) {
						if (mCamera != null)
							mCamera.addCallbackBuffer(data);
					}
					preTime = System.currentTimeMillis();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
}
