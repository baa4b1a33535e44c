/*
 * Front-camera screen whose behaviour is picked by the "type" extra: "pai" uploads a face
 * enrolment photo, "shi" uploads a photo for comparison and retries on failure, and "out" takes a
 * sign-out photo and then saves the training record. A button press takes a picture, and the
 * picture callback turns the JPEG into Base64 and sends a GetMsgByNet request. Each request's
 * result is posted with its own message code through handlerSendMsg, and handleMessage reads
 * errorcode and message from the JSON and acts on that code. The camera opens when the preview
 * surface is created. isPreview gates both opening and every release path.
 */
package com.QuareTo.integrate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.QuareTo.integrate.bean.TrainScoreBean;
import com.QuareTo.integrate.bean.User;
import com.QuareTo.integrate.control.GetMsgAction;
import com.QuareTo.integrate.control.GetMsgByNet;
import com.QuareTo.integrate.control.MyJsonParser;
import com.QuareTo.integrate.utils.DateTools;
import com.QuareTo.integrate.utils.Image;
import com.QuareTo.integrate.utils.PreferencesUtils;
import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.H55F5A7E4.R;

public class CollectionFaceActivity extends BaseActivity {
	private SurfaceView collection_face; // 预览画面的视图控件
	private SurfaceHolder sHolder; // 控制SurfaceView
	private Camera camera;
	private Button start_collection, end_collection;
	private TextView collection_tishi;
	/**
	 * True once a preview has started; initCamera opens nothing while it is true, and every
	 * release path runs only when it is true.
	 */
	private boolean isPreview = false;
	private String type="";
	/**
	 * Fields from stuCard to sumtimes are filled from the intent only in "out" mode, except
	 * outRecordid, which upSignOrOutPhoto generates.
	 */
	String stuCard="";
    String trainid="";
    String itemcode="";
    String trainTimeStart="";
    String subject="";
    String outRecordid="";
    String inRecordid="";
    String sumtimes="";
    /**
     * Counts comparison replies across retries; it is never reset, so the retry limit applies to
     * the whole life of the screen.
     */
    private int countNum=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_face);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		// A missing type only shows a warning; the screen still starts, and no type branch below
		// matches.
		if (StringUtils.isEmpty(type)) {
			showDialog("异常进入，请退出重新打开！");
		}
		video();
		start_collection = (Button) findViewById(R.id.start_collection);
		start_collection.setOnClickListener(this);
		end_collection = (Button) findViewById(R.id.end_collection);
		end_collection.setOnClickListener(this);
		collection_tishi = (TextView) findViewById(R.id.collection_tishi);
		if ("pai".equals(type)) {
			String icard = intent.getStringExtra("icard");
			String uid = intent.getStringExtra("uid");
			User user = new User();
			user.setUid(uid);
			user.setIcard(icard);
			// Stored so upCollectionPhoto can read the ID card number back from StaticUserManager.
			StaticUserManager.setUser(user);
			start_collection.setText("开始采集");
			collection_tishi.setText("* 请正确对准摄像头，点击下方按钮进行采集…");
		}
		
		if ("shi".equals(type)) {
			start_collection.setText("开始识别");
			collection_tishi.setText("* 请正确对准摄像头，点击下方按钮进行比对…");
		}
		if("face".equals(type)){};
		if ("out".equals(type)) {
			stuCard = intent.getStringExtra("icard");
			trainid= intent.getStringExtra("trainid");
			itemcode= intent.getStringExtra("itemcode");
			trainTimeStart= intent.getStringExtra("trainTimeStart");
			subject= intent.getStringExtra("subject");
			inRecordid= intent.getStringExtra("loginphotootsid");
			sumtimes= intent.getStringExtra("sumtimes");
			start_collection.setText("签退");
			collection_tishi.setText("* 请正确对准摄像头，点击下方按钮进行签退…");
			// In sign-out mode the only way to leave is a successful upload or the back key.
			end_collection.setVisibility(View.GONE);
			MyLog.d("yunxing", stuCard +  trainid + itemcode + trainTimeStart + subject + inRecordid + sumtimes);
			
		}
	}

	// 按钮监听
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.end_collection:
				finish();
				break;
			case R.id.start_collection:
				// 2 marks a sign-out, so upSignOrOutPhoto stores the generated id in outRecordid.
				if("out".equals(type)){
					overTrainPhoto(2);
					return;
				}
				if("shi".equals(type)){
					// The button stays disabled through automatic retries and is re-enabled only
					// after the retry limit is reached.
					start_collection.setText("正在识别…");
					start_collection.setClickable(false);
				}
				if (camera != null) {
					camera.takePicture(null, null, myjpegCallback);
				} else {
					showDialog("相机异常!");
				}
				break;
		}
	}

	/**
	 * 接收handler消息
	 */
	protected void handleMessage(Message msg) {
		// super dismisses the loading dialog before the reply is handled.
		super.handleMessage(msg);
		JSONObject jsono = null;
		int errorcode = -1;
		String errormsg = "";
		try {
			// If parsing fails, errorcode stays -1 and jsono stays null. The code below then takes
			// the failure branches.
			String parser = (String) msg.obj;
			jsono = JSON.parseObject(parser);
			// A reply without errorcode makes the unboxing throw, which also leaves errorcode at
			// -1.
			errorcode = jsono.getInteger("errorcode");
			errormsg = jsono.getString("message");

		} catch (Exception e) {
		}
		switch (msg.what) {
			// Reply code posted by upCollectionPhoto.
			case 77777: {// 上传人脸特征采集完成，给出是否成功以及失败原因
				if (errorcode == 0) {
					showDialogR("人脸特征采集成功！");
					start_collection.setText("采集成功");
					start_collection.setClickable(false);
				} else {
					start_collection.setText("重新采集");
					showToast(errormsg);
				}
			}
				break;
			case 88888: {// 接收到比对信息
				// Replies are counted before the check: failures 1 to 5 retake the photo
				// automatically, so the sixth failed reply (countNum 6) stops retrying and shows
				// the final dialog.
				countNum++;
				if (errorcode == 0) {
					showToast("识别成功！");
					Intent intent = new Intent();
					setResult(8888, intent);
					finish();
				} else {
					showToast(errormsg);
					if(countNum<6){
						if (camera != null) {
							camera.takePicture(null, null, myjpegCallback);
						} else {
							showDialog("相机异常!");
						}
					}else{
						start_collection.setText("重新识别");
						start_collection.setClickable(true);
						showDialogR("人脸比对不成功，请前去个人资料中进行人脸采集！");
					}
				}
			}
				break;
			// Reply code posted by upSignOrOutPhoto.
			case 6669:// 签退照片上传结果
			if (errorcode == 0) {// 成功！
				showToast("上传成功！");
				// The camera is released before the training record is sent, since the screen
				// closes once that call returns.
				if(camera!=null&& isPreview){
					Log.d("yun", "释放摄像头2");
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				TrainScoreBean mTrainScoreBean = new TrainScoreBean();
				mTrainScoreBean.setTrainid(trainid);
				mTrainScoreBean.setItemcode(itemcode);
				mTrainScoreBean.setIdcard(stuCard);
				mTrainScoreBean.setSubject("" + subject);
				// The start time is the trainTimeStart extra parsed as a long; if the extra is
				// missing or not numeric, parsing throws here.
				mTrainScoreBean.setStarttime(DateTools.getCurrentDateTimeJ(Long.valueOf(trainTimeStart)));
				mTrainScoreBean.setEndtime(DateTools.getCurrentDateTimeJ(0));
				mTrainScoreBean.setTraintimes("" + sumtimes);
				mTrainScoreBean.setRoomtype("2");
				//登录记录人脸录入识别id
				mTrainScoreBean.setFaceid("");
				//登录记录时间
				mTrainScoreBean.setIntime("");
				//签退记录人脸录入识别id
				mTrainScoreBean.setOutfaceid("");
				//签退时间
				mTrainScoreBean.setOuttime(DateTools.getCurrentDateTimeJ(0));
				mTrainScoreBean.setDatatype("2");
				// The sign-in photo id comes from the intent; the sign-out id is the one just
				// generated for this upload.
				mTrainScoreBean.setInphotoid(inRecordid);
				mTrainScoreBean.setOutphotoid(outRecordid);
				mTrainScoreBean.setFinishtrainstatus("0");
				upTrainScore(mTrainScoreBean);
			}else{
				// Restarts the preview stopped in the sign-out picture callback so the user can
				// press the button again.
				if (camera != null) {
					camera.startPreview();
				}
				showToast(errormsg);
			}
				break;
			// Finishes whether or not the save succeeded; errorcode is not checked here.
			case 6670://完成训练操作！
				finish();
				break;
		}
	}

	/**
	 * 打开dialog对话框- 主要是关闭当前activity
	 * 
	 * @param mes
	 */
	@SuppressWarnings("deprecation")
	protected void showDialogR(String mes) {
		// Unlike showDialog, pressing OK also closes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher22));
		builder.setTitle(mes);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CollectionFaceActivity.this.finish();
			}
		});
		builder.create().show();
	}

	// 摄像头处理
	Camera.PictureCallback myjpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The picture is uploaded only for "pai" and "shi"; then the preview is restarted,
			// because taking a picture leaves it stopped.
			byte[] jpeg = Image.createFacePhoto(data);
			String mBase64Photo = Base64.encodeToString(jpeg, Base64.NO_WRAP);
			if("pai".equals(type))
				upCollectionPhoto(mBase64Photo);
			if("shi".equals(type)){
				upContrastFacePhoto(mBase64Photo);
			}
			camera.stopPreview();
			camera.startPreview();
			isPreview = true;
		}
	};

	/**
	 * 人脸采集
	 * 
	 * @param mBase64Photo
	 */
	private void upCollectionPhoto(String mBase64Photo) {
		// Sends the stored ID card number with the photo; the reply comes back as code 77777.
		GetMsgByNet.getInternetMsg(this,
				new String[] { StaticUserManager.getUser(this).getIcard(), mBase64Photo }, getLoadingDialog(),
				new GetMsgAction(MyJsonParser.ADDFACEFATA_FROMPJOTO) {
					@Override
					public void onResult(String parser) {
						handlerSendMsg(77777, parser);
					}
		});
	}

	/**
	 * 人脸比对
	 * 
	 * @param mBase64Photo
	 */
	private void upContrastFacePhoto(String mBase64Photo) {
			// Same request shape as enrolment but with the comparison parser; the reply comes back
			// as code 88888.
			GetMsgByNet.getInternetMsg(this, new String[] { StaticUserManager.getUser(this).getIcard(), mBase64Photo }, getLoadingDialog(), new GetMsgAction(MyJsonParser.CHK_FACE) {
				@Override
				public void onResult(String parser) {
					handlerSendMsg(88888, parser);
				}
			});
	}

	// 初始化视频
	private void video() {
		// Only sets up the surface here; the camera itself is opened from surfaceCreated.
		try {
			collection_face = (SurfaceView) findViewById(R.id.collection_face);
			sHolder = collection_face.getHolder();// 获得句柄
			sHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					initCamera();
				}

				// 释放
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// A camera that failed before its preview started is not released here.
					if (camera != null && isPreview) {
						isPreview = false;
						camera.stopPreview();
						camera.release();
						camera = null;
					}
				}
			});
			// The buffer type only matters on old platform versions and is ignored on newer ones.
			sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void initCamera() {
		// The loop does not stop at the first match, so with several front cameras the last one by
		// index is kept; with none, camera stays null and later presses show the camera error.
		if (!isPreview) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// 打开前置摄像头
					camera = Camera.open(camIdx);
				}
			}
		}
		if (camera != null && !isPreview) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode("auto"); // 闪光灯自动
				String mode = PreferencesUtils.getPreferences(this, Constants.PHOTO_MODE);
				// Mode "2" copies the current preview size to the picture size, and only in this
				// mode is setParameters called, so the other settings below take effect only then.
				if ("2".equals(mode)) { // 高模式的话就设置需要的宽高
					int width = parameters.getPreviewSize().width;
					int height = parameters.getPreviewSize().height;
					parameters.setPreviewSize(width, height);
					parameters.setPictureSize(width, height);
				}
				// 设置预览帧的率
				parameters.setPreviewFrameRate(15);
				parameters.setPictureFormat(PixelFormat.JPEG);
				parameters.set("jpeg-quality", 95);
				if ("2".equals(mode)) {
					camera.setParameters(parameters);
				}
				// 通过SurfaceView显示取景画面
				camera.setPreviewDisplay(sHolder);
				/************* 设置相机的显示方向 **************/
				if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					camera.setDisplayOrientation(0);
				} else {
					camera.setDisplayOrientation(0);
				}
				camera.startPreview();
				// One-time focus with no callback.
				camera.autoFocus(null);
				isPreview = true;
			} catch (Exception e) {
				e.printStackTrace();
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the camera if the surface callback has not already done so.
		if (camera != null && isPreview) {
			// 停止预览并且释放硬件给其他线程使用
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private String mBase64Photo="";

	/**
	 * 摄像头 截图成功
	 * 图片转换成base64传输
	 */
	private void overTrainPhoto(final int signInOutType){
		// With no open camera the button press does nothing.
		if (camera != null)
			{camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					byte[] jpeg = Image.createSignOutPhoto(data);
					mBase64Photo = Base64.encodeToString(jpeg, Base64.NO_WRAP);
					upSignOrOutPhoto(signInOutType,DateTools.getCurrentDateTimeJ(0),mBase64Photo);
					// The preview is stopped here and restarted if the upload fails. isPreview stays
					// true so the release paths still run.
					camera.stopPreview();
					isPreview = true;
				}
			});
		}
	}

	/**
	 * 上传 训练打卡数据 登录|签退 图片
	 */
	private void upSignOrOutPhoto(final int signInOutType, String collTime, String photo){
		//生成记录id
		int x = (int) (Math.random() * 100);
		// x is 0 to 99, so with x = 42 and card "123" the id is "42", then "123", the time string,
		// then "42" again.
		String recordid = x + stuCard + DateTools.getTimeNoColon() + x;
		if (signInOutType == 1) {
			inRecordid = recordid;
		}else if(signInOutType==2){
			outRecordid = recordid;
		}
		// No loading dialog is passed; the fourth argument is the fixed value "1", and the reply
		// comes back as code 6669.
		GetMsgByNet.getInternetMsg(this, new String[] { recordid, signInOutType+"", stuCard, "1", collTime , photo}, null,
				new GetMsgAction(MyJsonParser.SIGNINOUT) {
					@Override
					public void onResult(String parser) {
						handlerSendMsg(6669, parser);
					}
				});
	}

	/**
	 * 保存训练打卡
	 */
	private void upTrainScore(TrainScoreBean trainScore){
		// The sixteen fields are sent in this fixed order; the reply comes back as code 6670,
		// which closes the screen.
		GetMsgByNet.getInternetMsg(this, new String[] { trainScore.getTrainid(), trainScore.getItemcode(), trainScore.getIdcard(),
						trainScore.getSubject(), trainScore.getStarttime(), trainScore.getEndtime(), trainScore.getTraintimes(),
						trainScore.getRoomtype(),trainScore.getFaceid(),trainScore.getIntime(),trainScore.getOutfaceid(),trainScore.getOuttime(),
						trainScore.getDatatype(),trainScore.getInphotoid(),trainScore.getOutphotoid(),trainScore.getFinishtrainstatus()}, null,
				new GetMsgAction(MyJsonParser.UPDATE_TRAIN_SCORE) {
					@Override
					public void onResult(String parser) {
						handlerSendMsg(6670, parser);
					}
				});
	}
}
