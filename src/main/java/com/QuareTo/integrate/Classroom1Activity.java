/*
 * Runs a timed classroom session in which a WebView plays course content while the front camera
 * checks the learner's face at sign-in, at set intervals and at sign-out, and the elapsed time is
 * uploaded. On start it asks for sign-in; gotoFace opens a MultiFaceRecognizer, and
 * onRecognizeSuccess posts the frame to handleMessage with the current faceState as the message
 * code. dataEventBus then uploads the photo, and a successful sign-in calls startTrain, which
 * starts the one-second countdown. Each tick, handled as message 111, counts seconds, uploads
 * minutes every 60 seconds and starts a face check every phototime seconds. Sign-out uploads a
 * photo, then the final score, and finishes the activity when that upload succeeds.
 */
package com.QuareTo.integrate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QuareTo.integrate.bean.TrainScoreBean;
import com.QuareTo.integrate.camera.AndroidCamera;
import com.QuareTo.integrate.camera.ArcFace;
import com.QuareTo.integrate.camera.FaceRecognizer;
import com.QuareTo.integrate.camera.MultiFaceRecognizer;
import com.QuareTo.integrate.camera.UserInfo;
import com.QuareTo.integrate.control.GetMsgAction;
import com.QuareTo.integrate.control.GetMsgByNet;
import com.QuareTo.integrate.control.MyJsonParser;
import com.QuareTo.integrate.utils.AdvancedCountdownTimer;
import com.QuareTo.integrate.utils.DateTools;
import com.QuareTo.integrate.utils.ImageUtil;
import com.QuareTo.integrate.utils.MediaUtil;
import com.QuareTo.integrate.utils.NetUtil;
import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arcsoft.facedetection.AFD_FSDKEngine;
import com.guo.android_extend.image.ImageConverter;

import io.dcloud.H55F5A7E4.R;

@SuppressLint("NewApi")
public class Classroom1Activity extends BaseActivity implements FaceRecognizer.RecognizeListener {

	private WebView mWebView = null;

	private String mUrl = ""; // 课程地址传递

	private static final String TAG = "ClassRoomActivity";

	private String mSubject = "";

	private String mItemCode = "1-1";
	
	/**
	 * Holds the countdown length in milliseconds as passed to startDownTimer; the tryout case sets
	 * it to 120000 (two minutes), and -1 hides the timer display and lets the back button close
	 * the screen without a sign-out check.
	 */
	private Long mTimingHours = 0L; // 计时时长

	private AdvancedCountdownTimer mCountDownTimer = null;
	
	RelativeLayout relaface;
	
	SurfaceView  collection_face;

	private boolean mIsNotTimer = true;

	private TextView classRoom_timing;

	/**
	 * Seconds counted by timer ticks since sign-in; the minute uploads, photo checks, the
	 * four-hour cap and the displayed time are all derived from it.
	 */
	private int mCountTiming = 0;

	private String mEndTime = "";

	private String isNotTryout = "";

	private long mSysTime = 0;//当前本地系统时间
	
	private String mSystimeRecord="";//实时记录上次培训记录的时间点
										
	private String areacodetown = "411300";//区县代码

	private String areacodecity = "411300";//地市代码

	private String areacodeprovince = "410000";//省级代码

	private String inscode = "5661668215123216";//驾校代码
	
	private String mTrainId = "";//培训ID

	private String mTrainStartTime = "";// 开始培训时间
	
	private String inRecordid = "";//签到图片ID
	
	private String outRecordid = "";//签退图片ID
	
	private int screenWidth, screenHeight;
	
	/**
	 * Set to 1 while a face recognition is pending or running and reset to 0 when a result is
	 * handled, so gotoFace ignores requests that would overlap.
	 */
	private int takestate=0;//人脸识别状态
	
	/**
	 * Records which flow the running recognition serves; onRecognizeSuccess uses it as the message
	 * code, so the result reaches the matching dataEventBus branch.
	 */
	private int faceState;//当前人脸识别对应的状态
	
	private Context context = this;
	
	/**
	 * These five codes double as Handler message codes in handleMessage, so they must stay
	 * distinct from the numeric codes used for network replies and timer events.
	 */
	private static final int LOGINSTATE = 512;//签到状态
	
	private static final int TRAINSTATE = 768;//培训状态
	
	private static final int EXITSTATE = 1024;//签退状态
	
	private static final int LOGINCLOSESTATE = 1280;//登陆关闭状态
	
	private static final int EXITCLOSESTATE = 1536;//签退关闭状态
	
	private String traintype="C1";
	
	private boolean isPreview;
	
	/**
	 * Interval in seconds between the face checks made during training; at 50, checks start at
	 * tick counts 50, 100, 150 and so on.
	 */
	private int phototime=50;
	
	String url = "https://img.example/photo.jpg";
	
	byte[] photodata = null;
	
	MultiFaceRecognizer recognizer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_classroom1);
		Bundle b = getIntent().getExtras();
		// All view, camera, WebView and face-engine setup happens only when the launching intent
		// carries extras.
		if (b != null) {
			mUrl = b.getString("URL");
			mSubject = b.getString("subjects");
			// If timingHours is missing or not a number, parseLong throws before the remaining
			// extras are read, so isNotTryout stays empty and the area and school codes keep their
			// field defaults.
			try {
				mTimingHours = Long.parseLong(b.getString("timingHours"));
				isNotTryout = b.getString("isNotTryout");
				if ("1".equals(isNotTryout)) {
					mTimingHours = 2 * 60 * 1000L;
				}
				areacodetown=b.getString("areaCodeTown");
				areacodecity=b.getString("areaCodeCity");
				areacodeprovince=b.getString("areaCodeProvince");
				inscode=b.getString("schoolInscode");
			} catch (Exception e) {

			}
			Button bn_back = (Button) findViewById(R.id.right_btn);
			bn_back.setOnClickListener(this);
			classRoom_timing = (TextView) findViewById(R.id.classRoom_timing);
			Spanned mtime = DateTools.millsToHMS(0L);
			classRoom_timing.setText(mtime);
			 // A length of -1 means the session is not timed, so the counter display is hidden.
			 if (mTimingHours == -1) {
				 classRoom_timing.setVisibility(View.GONE);
			 }
			relaface=(RelativeLayout) findViewById(R.id.relaface);
			collection_face=(SurfaceView) findViewById(R.id.collection_face);
			
			// The preview must be running before initface, because the recognizer is built on
			// AndroidCamera.front().
			AndroidCamera.front().startPreview(collection_face);//打开前置摄像头
			
			showWebView();
			
			ArcFace.init();//初始化虹软
			
			initface();

			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The system-time request and the sign-in prompt run on every onStart, so the prompt
		// appears again whenever the activity returns to the foreground.
		getSystemTime();// 联网获取本地系统时间
		LoginTipDialog("请先进行签到");//Login
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
	private void showWebView() {
		try {
			mWebView = (WebView) findViewById(R.id.web_show_wv);
			mWebView.requestFocus();
			// 参数设置
			mWebView.setWebViewClient(new WebViewClient() {//webview加载模式
				// Every link is loaded inside this same WebView rather than being handed to
				// another app.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			mWebView.setWebChromeClient(new WebChromeClient() {// 加载进度

						@Override
						public void onProgressChanged(WebView view,
								int newProgress) {
							Classroom1Activity.this.setTitle("Loading...");
							Classroom1Activity.this.setProgress(newProgress);
							if (newProgress >= 80) {

								Classroom1Activity.this.setTitle("JsAndroid Test");
							}
						}
					});
			
			mWebView.setOnKeyListener(new View.OnKeyListener() {//webview返回事件的处理，将返回键拦截为网页后退
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
						// 拦截
						mWebView.goBack();
						return true;
					}
					return false;
				}
			});
			WebSettings webSettings = mWebView.getSettings();//设置webview基本参数
			// 可以让网页自动打开js...
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			if (Build.VERSION.SDK_INT > 16) {//android版本高于16时可设置
				// 播放视频不需要手势
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}
			//设置调用方法
			mWebView.addJavascriptInterface(getHtmlObject(), "jzjObj");//webview js调用接口实例
			mWebView.loadUrl(mUrl);//网页加载地址
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置缓存模式
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Object getHtmlObject() {//jsi对象
		return new Object() {

			// Methods of this anonymous object are what page scripts call through the name jzjObj;
			// each returns the single-quoted string built by jsonstart with flag 1.
			@JavascriptInterface
			public String TrainHeart(String arguments) {//js调用该方法，做心跳操作
				// 正常
				return jsonstart("1", "正常", "");
			}

			@JavascriptInterface
			public String TrainStart(String itemcode) {//js调用该方法，开始培训
				String startconnect = "";//启动语句
				if (mTimingHours == -1) {//培训时长-1
					startconnect = jsonstart("1", "开始培训", "");
				} else {
					// 处理js返回逻辑
					mItemCode = itemcode;// 培训项目
					startconnect = jsonstart("1", "开始培训", "");
				}
				return startconnect;
			}

			@JavascriptInterface
			public String TrainPause(String arguments0, String arguments1) {

				String stopconnect = "";

				if (mTimingHours == -1) {//培训时长-1
					stopconnect = jsonstart("1", "结束培训", "");

				} else {
					stopconnect = jsonstart("1", "结束培训", "");

				}
				return stopconnect;
			}

		};
	}

	private void upTrainPhoto(String areacodetown, String areacodecity,String areacodeprovince,String trainid,String subject,String collecttime,String photodata,String areacodeinscode) {//上传培训图片
		// The record ID is a random number from 0 to 99, then the user's ID-card number, then a
		// colon-free timestamp, then the same random number again.
		Double timerands = Math.random() *100;//随机数
		int timerand=timerands.intValue();
		String recordid = timerand
				+ StaticUserManager.getUser(this).getIcard()
				+ DateTools.getTimeNoColon()+ timerand;
		// The request array uses the fields mTrainId and mItemCode, not the trainid and subject
		// parameters; the reply is routed to handleMessage as message 22222.
		GetMsgByNet
				.getInternetMsg(
						this,
						new String[] {areacodetown, areacodecity,areacodeprovince,recordid, mTrainId,
								StringUtils.getProjectNumber(traintype, mSubject, mItemCode),
								collecttime, photodata,areacodeinscode },
						null, new GetMsgAction(MyJsonParser.UPDATE_TRAIN_PHOTO) {

							@Override
							public void onResult(String parser) {
								handlerSendMsg(22222, parser);
							}
						});

	}
	
	private void upTrainScore(final int state, final TrainScoreBean mTrainScoreBean) {//上传学时
		// Argument order in this array follows the TrainScoreBean getters listed; state 1 sends
		// the reply as 6670, which finishes the screen on success, and any other state sends
		// 66666, which only shows a toast.
		GetMsgByNet.getInternetMsg(this, 
					new String[] {mTrainScoreBean.getTrainid(),mTrainScoreBean.getItemcode(),mTrainScoreBean.getIdcard(),mTrainScoreBean.getSubject(),mTrainScoreBean.getStarttime(),
						mTrainScoreBean.getEndtime(),mTrainScoreBean.getTraintimes(),mTrainScoreBean.getRoomtype(),mTrainScoreBean.getFaceid(),mTrainScoreBean.getIntime(),
						mTrainScoreBean.getOutfaceid(),mTrainScoreBean.getOuttime(),mTrainScoreBean.getDatatype(),mTrainScoreBean.getInphotoid(),mTrainScoreBean.getOutphotoid(),
						mTrainScoreBean.getFinishtrainstatus()}, null, new GetMsgAction(MyJsonParser.UPDATE_TRAIN_SCORE) {
					@Override
					public void onResult(String parser) {
						if (state == 1) {
							handlerSendMsg(6670, parser);
						} else {
							handlerSendMsg(66666, parser);
						}
					}
				});

	}
	
	private void upSignOrOutPhoto(final int signInOutType, String collecttime, String photodata) {//上传签到、签退图片
		Double timerands = Math.random() *100;//随机数
		int timerand=timerands.intValue();
		String recordid = timerand
				+ StaticUserManager.getUser(this).getIcard()
				+ DateTools.getTimeNoColon()+timerand;
		// The generated ID is kept so that later score uploads can reference the sign-in photo
		// (inRecordid) or the sign-out photo (outRecordid).
		if (signInOutType == 1) {
			inRecordid = recordid;
		} else if (signInOutType == 2) {
			outRecordid = recordid;
		}
		GetMsgByNet
				.getInternetMsg(
						this,
						new String[] { recordid, signInOutType + "",
								StaticUserManager.getUser(this).getIcard(), "1",
								collecttime, photodata },
						null, new GetMsgAction(MyJsonParser.SIGNINOUT) {
							@Override
							public void onResult(String parser) {
								// A sign-out reply, 6669, goes on to the final score upload, while
								// a sign-in reply, 66669, only reports errors.
								if (signInOutType == 2) {
									handlerSendMsg(6669, parser);
								} else {
									handlerSendMsg(66669, parser);
								}
							}

						});

	}
	private void getSystemTime() {
		GetMsgByNet.getInternetMsg(Classroom1Activity.this,
				new String[] {}, null, new GetMsgAction(MyJsonParser.GET_SYSTEM_TIME) {
					@Override
					public void onResult(String parser) {
						handlerSendMsg(11111, parser);
					}

				});
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Replies are expected as JSON holding errorcode and message; timer messages carry no
		// string and face messages carry a byte array, so parsing fails there, the exception is
		// swallowed and errorcode stays -1.
		JSONObject jsono = null;
		int errorcode = -1;
		String errormsg = "";
		try {
			String parser = (String) msg.obj;
			jsono = JSON.parseObject(parser);
			errorcode = jsono.getInteger("errorcode");
			errormsg = jsono.getString("message");
		} catch (Exception e) {
		}
		
		switch (msg.what) {
		case 111://计时状态
			// A tryout session only counts and displays seconds; it uploads nothing and runs no
			// face checks.
			if ("1".equals(isNotTryout)) {//新用户
				mCountTiming++;
				long sumtime = mCountTiming * 1000;
				Spanned mtime = DateTools.millsToHMS(sumtime);
				classRoom_timing.setText(mtime);
			} else {
				// The checks run on the count before this tick's increment; for example, when the
				// count is 120 the upload reports 2 minutes, and a count of 0 is skipped so the
				// first tick does nothing.
				if (mCountTiming % 60 == 0 && mCountTiming != 0) {

		
				 int minutes = mCountTiming / 60;//计算时长
					
					TrainScoreBean mTrainScoreBean = new TrainScoreBean();
					mTrainScoreBean.setTrainid(mTrainId);//培训ID
					mTrainScoreBean.setItemcode(StringUtils.getProjectNumber(traintype, mSubject, mItemCode));//培训子项目
					mTrainScoreBean.setIdcard(StaticUserManager.getUser(this).getIcard());//用户证件号码
					mTrainScoreBean.setSubject(mSubject+"");//科目
					mTrainScoreBean.setStarttime(mTrainStartTime);//开始时间
					mTrainScoreBean.setEndtime("");//结束时间
					mTrainScoreBean.setTraintimes(minutes+"");//记录时长
					mTrainScoreBean.setRoomtype("2");//课堂类型
					mTrainScoreBean.setFaceid("");//人脸识别ID
					mTrainScoreBean.setIntime("");//签到时间
					mTrainScoreBean.setOutfaceid("");//签退人脸ID
					mTrainScoreBean.setOuttime("");//签退时间
					mTrainScoreBean.setDatatype("2");//记录类型
					mTrainScoreBean.setInphotoid(inRecordid);//签到图片ID
					mTrainScoreBean.setOutphotoid("");//签退图片ID
					mTrainScoreBean.setFinishtrainstatus("0");//结课协议状态
					
					upTrainScore(0, mTrainScoreBean);//开始学时记录上传
				}
				// A face check pauses the timer only after its audio prompt ends, so ticks
				// continue while the prompt plays.
				if (mCountTiming % phototime == 0 && mCountTiming !=0) {
					gotoFace(TRAINSTATE);
				}
				mCountTiming++;
				long sumtime = mCountTiming * 1000;
				// Every 15 seconds the cap is checked: 60*240 is 14400 seconds, and once the count
				// reaches it the dialog leading to sign-out appears and the display update for
				// this tick is skipped.
				if (mCountTiming % 15 == 0) {
					DateTools.getCurrentDateTimeJ(mSysTime);
					if(mCountTiming>=60*240){//mCountTiming以秒计，4小时
						showDialogTip("已达到每天最大培训时长4小时，请点击确定上传当前培训学时。", false);
						break;
					}else{
						mSystimeRecord=DateTools.getCurrentDateTimeJ(mSysTime);
					}
					
				}
				Spanned mtime = DateTools.millsToHMS(sumtime);
				classRoom_timing.setText(mtime);
			}
			break;

		case 11110://学时计时结束
			// The countdown has run out: tryout users are told to finish, and others upload their
			// minutes directly, with no sign-out photo.
			if ("1".equals(isNotTryout)) {//新用户
				showDialogShiyong("新用户试用完毕，请联系管理人员购买学时！");
			} else {
				showDialogTT("学时使用完毕，点击确定上传计时数据！", false);
			}
			break;

		case 11111://获取系统时间
			if (errorcode != 0) {
				showToast(errormsg);
			}
			break;

		case 22222://上传培训照片
			if (errorcode == 0) {
				showToast("上传成功！");
			} else {
				showToast(errormsg);
			}
			break;

		case 66666://上传学时
			if (errorcode == 0) {
				showToast("上传成功！");
			} else {
				showToast(errormsg);
			}
			break;
		case 66669:
			if (errorcode != 0) {
				showToast(errormsg);
			}
			break;
		// After the sign-out photo is accepted, the final score is uploaded with end and sign-out
		// times and both photo IDs, in whole minutes; for example, a count of 3725 seconds gives
		// 62.
		case 6669:
			if (errorcode == 0) {
				showToast("上传成功！");
				TrainScoreBean mTrainScoreBean = new TrainScoreBean();
				mTrainScoreBean.setTrainid(mTrainId);
				mTrainScoreBean.setItemcode(StringUtils.getProjectNumber(traintype, mSubject, mItemCode));
				mTrainScoreBean.setIdcard(StaticUserManager.getUser(this).getIcard());
				mTrainScoreBean.setSubject(mSubject+"");
				mTrainScoreBean.setStarttime(mTrainStartTime);
				mTrainScoreBean.setEndtime(DateTools.getCurrentDateTimeJ(mSysTime));
				mTrainScoreBean.setTraintimes(mCountTiming/60+"");
				mTrainScoreBean.setRoomtype("2");
				mTrainScoreBean.setFaceid("");
				mTrainScoreBean.setIntime("");
				mTrainScoreBean.setOutfaceid("");
				mTrainScoreBean.setOuttime(DateTools.getCurrentDateTimeJ(mSysTime));
				mTrainScoreBean.setDatatype("2");
				mTrainScoreBean.setInphotoid(inRecordid);
				mTrainScoreBean.setOutphotoid(outRecordid);
				mTrainScoreBean.setFinishtrainstatus("0");
				upTrainScore(1, mTrainScoreBean);
				
			} else {
				showToast(errormsg);
			}
			break;
		// Only a successful final score upload stops the countdown and closes the screen; on an
		// error the screen stays open and shows the message.
		case 6670:
			if (errorcode == 0) {
				 showToast("上传成功！");
				 if (mCountDownTimer != null) {
						mCountDownTimer.cancel();
						mCountDownTimer = null;
					}
				finish();
			} else {
				showToast(errormsg);
			}
			break;
		// These three codes come from onRecognizeSuccess with the NV21 frame in obj and its width
		// and height in arg1 and arg2.
		case LOGINSTATE:
			dataEventBus(msg);
			break;
		case TRAINSTATE:
			dataEventBus(msg);
			break;
		case EXITSTATE:
			dataEventBus(msg);
			break;
		// A failed sign-in recognition releases the lock and offers the same choice as
		// LoginTipDialog: retry the recognition or close the screen.
		case LOGINCLOSESTATE:
			takestate=0;
			Toast.makeText(this, "未识别人脸", Toast.LENGTH_LONG).show();
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(getResources().getDrawable(
						R.drawable.ic_launcher22));
				builder.setTitle("请先进行签到");
				builder.setCancelable(false);
				builder.setNegativeButton("签到",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								gotoFace(LOGINSTATE);
							}
						});
				builder.setPositiveButton("稍后",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// A failed sign-out recognition releases the lock and offers a retry or an exit without
		// uploading.
		case EXITCLOSESTATE:
			takestate=0;
			Toast.makeText(this, "未识别人脸", Toast.LENGTH_LONG).show();
			EXITTipDialog("人脸识别未通过，请重试！");
			break;
		default:
			break;
		}
	}

	/**
	 * Pauses the timer, then uploads the current minutes as a final record using state 1, without
	 * sign-out photo or times, and the 6670 reply closes the screen on success; the canceable
	 * argument is not read.
	 */
	protected void showDialogTT(String info, final boolean canceable) {
		if (mCountDownTimer != null) {
			mCountDownTimer.pause();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(Classroom1Activity.this);
		builder.setIcon(Classroom1Activity.this.getResources().getDrawable(R.drawable.ic_launcher22));
		builder.setTitle(info);//学时
		builder.setCancelable(false);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TrainScoreBean mTrainScoreBean = new TrainScoreBean();
				mTrainScoreBean.setTrainid(mTrainId);
				mTrainScoreBean.setItemcode(StringUtils.getProjectNumber(traintype, mSubject, mItemCode));
				mTrainScoreBean.setIdcard(StaticUserManager.getUser(Classroom1Activity.this).getIcard());
				mTrainScoreBean.setSubject(mSubject+"");
				mTrainScoreBean.setStarttime(mTrainStartTime);
				mTrainScoreBean.setEndtime("");
				mTrainScoreBean.setTraintimes(mCountTiming/60+"");
				mTrainScoreBean.setRoomtype("2");
				mTrainScoreBean.setFaceid("");
				mTrainScoreBean.setIntime("");
				mTrainScoreBean.setOutfaceid("");
				mTrainScoreBean.setOuttime("");
				mTrainScoreBean.setDatatype("2");
				mTrainScoreBean.setInphotoid(inRecordid);
				mTrainScoreBean.setOutphotoid("");
				mTrainScoreBean.setFinishtrainstatus("0");
				upTrainScore(1, mTrainScoreBean);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shown when the four-hour cap is reached; its only button starts the sign-out face check,
	 * which runs the photo and final score uploads.
	 */
	protected void showDialogTip(String info, final boolean canceable) {
		if (mCountDownTimer != null) {
			mCountDownTimer.pause();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Classroom1Activity.this);
		builder.setIcon(Classroom1Activity.this.getResources().getDrawable(
				R.drawable.ic_launcher22));
		builder.setTitle(info);
		builder.setCancelable(false);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoFace(EXITSTATE);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Ends a tryout session: the only button closes the screen.
	 */
	protected void showDialogShiyong(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Classroom1Activity.this);
		builder.setIcon(Classroom1Activity.this.getResources().getDrawable(
				R.drawable.ic_launcher22));
		builder.setTitle(info);
		builder.setCancelable(false);
		builder.setNegativeButton("我知道了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			// If a timed session has counted at least one second, leaving requires a sign-out face
			// check; otherwise the screen closes at once.
			if (mTimingHours != -1
					&& mCountTiming != 0) {
				gotoFace(EXITSTATE);
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Reloading the page stops any playing video, and the timer is paused; onResume does not
		// resume it, and only a successful training-stage recognition calls resume.
		if (mWebView != null) {
			mWebView.reload();// 视频停止
		}
		if (mCountDownTimer != null) {
			mCountDownTimer.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that no more tick messages are posted after destruction, then
		// exits the camera and releases the face engine.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		// the camera is opened only when the screen got its extras
		if (AndroidCamera.getFront() != null) {
			AndroidCamera.getFront().exit(null);
		}
		ArcFace.release();
	}

	@Override
	public void onBackPressed() {
		// The back key is handled by default only when NetUtil reports no network connection;
		// otherwise it is consumed, and the right button is the way to leave.
		if (!NetUtil.isNetworkConnected(this)) {
			super.onBackPressed();
		}
	}

	/**
	 * 
	 * @param flag
	 *            状态标志 "0错误1正确"
	 * @param msg
	 *            状态说明 "正常"
	 * @return {'flag':'1','msg':'正常'}
	 */
	private String jsonString(String flag, String msg, String photo) {
		// Builds a single-quoted pseudo-JSON string with one photo entry in datas; the values are
		// concatenated as given, with no escaping.
		return "{'flag':'" + flag + "','msg':'" + msg + "','datas':[{'photo':'"
				+ photo + "'}]}";

	}

	/**
	 * Builds the single-quoted reply returned to page scripts; for example, jsonstart("1","ok","")
	 * gives {'flag':'1','msg':'ok'}, and a non-empty trainId adds a datas list holding it.
	 */
	private String jsonstart(String flag, String msg, String trainId) {
		if (StringUtils.isEmpty(trainId)) {
			return "{'flag':'" + flag + "','msg':'" + msg + "'}";
		}
		return "{'flag':'" + flag + "','msg':'" + msg + "','datas':[{'trainid':'"
				+ trainId + "'}]}";
	}

	/**
	 * 计时方法
	 * 
	 * @param countmill
	 *            时长 毫秒
	 */
	private void startDownTimer(long countmill) {
		// Ticks every 1000 ms for countmill ms; ticks post 111 and the end posts 11110, so all
		// timer work runs in handleMessage on the handler's thread.
		mCountDownTimer = new AdvancedCountdownTimer(countmill, 1000L) {

			@Override
			public void onTick(long millisUntilFinished, int percent) {
				handlerSendMsg(111, null);
			}

			@Override
			public void onFinish() {
				handlerSendMsg(11110, null);
			}
		}.start();
	}

	/**
	 * 签到提示
	 */
	protected void LoginTipDialog(String info) {
		// Both buttons are needed because the dialog cannot be cancelled: one runs the sign-in
		// recognition and the other closes the screen.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Classroom1Activity.this);
			builder.setIcon(Classroom1Activity.this.getResources().getDrawable(
					R.drawable.ic_launcher22));
			builder.setTitle(info);
			builder.setCancelable(false);
			builder.setNegativeButton("签到",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gotoFace(LOGINSTATE);
						}
					});
			builder.setPositiveButton("稍后",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offered after a failed sign-out recognition; the retry button runs gotoFace(EXITSTATE)
	 * again, and the exit button finishes without uploading a sign-out photo or final score.
	 */
	protected void EXITTipDialog(String info) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Classroom1Activity.this);
			builder.setIcon(Classroom1Activity.this.getResources().getDrawable(
					R.drawable.ic_launcher22));
			builder.setTitle(info);
			builder.setCancelable(false);
			builder.setNegativeButton("重试",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gotoFace(EXITSTATE);
						}
					});
			builder.setPositiveButton("退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 
	 * 方法描述：人脸识别处理逻辑。<br>
	 * 
	 */
	public void dataEventBus(Message msg) {
		// Clears the lock first so that a later face check can start, then rebuilds a grayscale
		// bitmap from the frame's Y plane for encoding as Base64 without line breaks.
		takestate=0;
		Bitmap bitmap = ImageUtil.getYBitmap((byte[]) msg.obj, msg.arg1,
				msg.arg2);
			switch (msg.what) {
			// Sign-in uploads the photo and starts the session at once, without waiting for the
			// upload reply, so training proceeds even if that upload fails.
			case LOGINSTATE://人脸识别签到
				Toast.makeText(context, "识别通过", Toast.LENGTH_LONG).show();
				upSignOrOutPhoto(1, DateTools.getCurrentDateTimeJ(mSysTime), Base64.encodeToString(
						ImageUtil.toBytes(bitmap), Base64.NO_WRAP));
				if (!bitmap.isRecycled()) {
					bitmap.recycle(); // 回收图片所占的内存
				}
				startTrain();
				break;
			case TRAINSTATE://定时人脸识别
				
				// This is the only place the countdown resumes after gotoFace paused it for a
				// check.
				if (mCountDownTimer != null) {
					mCountDownTimer.resume();
				}
				Toast.makeText(context, "识别通过", Toast.LENGTH_LONG).show();
				upTrainPhoto(areacodetown, areacodecity,areacodeprovince,mTrainId,StringUtils.getProjectNumber(traintype, mSubject, mItemCode),
						DateTools.getCurrentDateTimeJ(mSysTime), Base64.encodeToString(
								ImageUtil.toBytes(bitmap), Base64.NO_WRAP),inscode);
				if (!bitmap.isRecycled()) {
					bitmap.recycle(); // 回收图片所占的内存
				}
				break;
			case EXITSTATE://人脸识别签退
				
				Toast.makeText(context, "识别通过", Toast.LENGTH_LONG).show();
				// The countdown is cancelled right after the sign-out upload is sent, so
				// mCountTiming stays frozen for the final score built when reply 6669 arrives.
				upSignOrOutPhoto(2, DateTools.getCurrentDateTimeJ(mSysTime), Base64.encodeToString(
						ImageUtil.toBytes(bitmap), Base64.NO_WRAP));
				if (!bitmap.isRecycled()) {
					bitmap.recycle(); // 回收图片所占的内存
				}
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			break;

			default:
				break;
			}
	}


	/**
	 * 方法描述：进入面部识别界面。<br>
	 * 
	 * @param value
	 */
	private void gotoFace(int value) {
		// While a recognition is pending (takestate 1) any new request is dropped, so, for
		// example, a periodic check that comes due during sign-out is ignored.
		if (takestate != 1) {
			faceState = value;
			if (value == TRAINSTATE) {
				// For periodic checks, the lock, the timer pause and the recognition all wait
				// until the prompt audio finishes playing.
				MediaPlayer.OnCompletionListener speaklistener = new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						takestate=1;
						if (mCountDownTimer != null) {
							mCountDownTimer.pause();
						}
						reinitData();
					}
				};
				MediaUtil.startPlayAudio(this, R.raw.lookface,
						speaklistener);
			} else if (value == LOGINSTATE) {
				// Sign-in and sign-out start recognition at once, without the audio prompt.
				takestate=1;
				reinitData();
			} else {
				takestate=1;
				reinitData();
			}
		}
	}
	
	/**
	 * 方法描述：签到完毕开启计时，和学时上传工作。<br>
	 * 
	 */
	private void startTrain() {
		// Starts the countdown before the train ID exists, so the ID and start time are set within
		// this call before the first tick can be handled.
		startDownTimer(mTimingHours);
		mIsNotTimer = false;
		Double timerands = Math.random() *100;//随机数
		int timerand=timerands.intValue();
		Double timerands2 = Math.random() *100;//随机数
		int timerand2=timerands2.intValue();
		// The train ID is two independent random numbers from 0 to 99 around the ID-card number
		// and a colon-free timestamp.
		mTrainId = timerand+ StaticUserManager.getUser(Classroom1Activity.this).getIcard()+DateTools.getTimeNoColon()+timerand2;											
		mTrainStartTime = DateTools.getCurrentDateTimeJ(mSysTime);
		mSystimeRecord = DateTools.getCurrentDateTimeJ(mSysTime);
		}

	@Override
	public boolean onRecognizeFailure(String reason, Bitmap photo) {
		MyLog.d("yunxing", "失败");
		// Hides the face area and exits the recognizer; sign-in and sign-out failures are posted
		// to the handler as their close codes, while a failed periodic check clears the lock and
		// starts again with the audio prompt, the timer staying paused.
		relaface.setVisibility(View.GONE);
		recognizer.exit();
		if (faceState == LOGINSTATE || faceState == EXITSTATE) {
			mBaseHandler.sendEmptyMessage(faceState == LOGINSTATE ? LOGINCLOSESTATE : EXITCLOSESTATE);
		} else if (faceState == TRAINSTATE) {
			takestate=0;
			gotoFace(TRAINSTATE);
		}
		return false;
	}
	
	@Override
	public boolean onRecognizeSuccess(UserInfo userInfo) {
		MyLog.d("yunxing", "成功"+userInfo.name);
		relaface.setVisibility(View.GONE);
		recognizer.exit();
		Bitmap photo = userInfo.photoBitmap;
		// An NV21 frame takes 1.5 bytes per pixel; for example, a 640x480 photo needs 640*480*3/2
		// = 460800 bytes.
		byte[] frame = new byte[photo.getWidth() * photo.getHeight() * 3 / 2];
		ImageConverter convert = new ImageConverter();
		convert.initial(photo.getWidth(), photo.getHeight(), AFD_FSDKEngine.CP_PAF_NV21);
		convert.convert(photo, frame);
		convert.destroy();
		// Posting through the handler moves the result into handleMessage, where faceState chooses
		// the sign-in, training or sign-out branch.
		mBaseHandler.obtainMessage(faceState, photo.getWidth(), photo.getHeight(), frame).sendToTarget();
		return false;
	}
	
	private void initface(){
		// Creates a fresh recognizer on the front camera and registers this activity for success
		// and failure callbacks.
		recognizer = new MultiFaceRecognizer(this,AndroidCamera.front());
		recognizer.setFaceListener(this);
	}
	
	private void reinitData() {//显示人脸区域并开始识别
		relaface.setVisibility(View.VISIBLE);
		initface();//上次识别结束时已退出
		// The face area is made visible before recognition begins, and both result callbacks hide
		// it again.
		recognizer.recognizeFace();
	}

}
