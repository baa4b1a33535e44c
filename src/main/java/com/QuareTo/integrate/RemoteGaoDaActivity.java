/*
 * Entry screen of the remote classroom. It reads the subject, icard and uid from the intent,
 * installs them as the current user, and requests training info; the reply (what 44444) fills four
 * status views, stamps mInTime, keeps the area codes and school code, and registers the collected
 * photo for face matching. The car_jb button checks that the info is fresh and that the hour is
 * allowed, then requests the video URL (what 99999). That reply opens Classroom1Activity with the
 * codes and closes this screen. Network replies are routed to handleMessage through
 * handlerSendMsg. Face-registration results come back as EventBus MessageEvents.
 */
package com.QuareTo.integrate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.QuareTo.integrate.bean.HoursBean;
import com.QuareTo.integrate.bean.MessageEvent;
import com.QuareTo.integrate.bean.TrainFaceBean;
import com.QuareTo.integrate.bean.User;
import com.QuareTo.integrate.camera.FaceDB;
import com.QuareTo.integrate.control.GetMsgAction;
import com.QuareTo.integrate.control.GetMsgByNet;
import com.QuareTo.integrate.control.MyJsonParser;
import com.QuareTo.integrate.utils.DateTools;
import com.QuareTo.integrate.utils.FileUtils;
import com.QuareTo.integrate.utils.RegisterFace;
import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.H55F5A7E4.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 远程教室首页
 */
public class RemoteGaoDaActivity extends BaseActivity {
	private String mSubject = "";
	private TrainFaceBean mTrainFaceBean = null;
	private HoursBean mHoursBean = null;
	/**
	 * Fallback for the timingHours extra when the video reply has none; it is sent as the string
	 * "360000000".
	 */
	private Long mHoursLong = 360000000L;

	private TextView remote_stu_name, remote_stu_type, remote_count_hours, remote_today_hours;
	// 获取学员信息的时间
	private String mInTime = "";
	// 车型
	private String traintype = "C1";
	/**
	 * Created only in onCreate when extras exist; the training-info branch of handleMessage uses
	 * it.
	 */
	RegisterFace mRegisterFace;
	/**
	 * Filled from the training-info reply and forwarded unchanged to Classroom1Activity.
	 */
	private String areaCodeCity, areaCodeProvince, areaCodeTown, schoolInscode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_gaoda);
		bannerContainer = (ViewGroup) this.findViewById(R.id.remote_banner);
		// Required so messageEventBus receives face-registration results; onDestroy unregisters
		// it.
		EventBus.getDefault().register(this);
		Bundle bundle = getIntent().getExtras();
		// 获取传值过来的科目
		if (bundle != null) {
			mSubject = bundle.getString("subjects");
			String icard = bundle.getString("icard");
			String uid = bundle.getString("uid");
			MyLog.d("icard", icard + uid + mSubject);
			User user = new User();
			user.setUid(uid);
			user.setIcard(icard);
			// Replaces any cached user with one that holds only uid and icard, so getUser returns
			// it without reading preferences. Both requests read the icard through it.
			StaticUserManager.setUser(user);
			mRegisterFace = new RegisterFace(mBaseHandler);
			// Any subject other than "1", including null, gets the 科四 title.
			if ("1".equals(mSubject)) {
				initView("科一课堂");
			} else {
				initView("科四课堂");
			}
			getOracleHours();
		}
	}

	@Override
	protected void initView(String titleStr) {
		super.initView(titleStr);
		mLeft_Btn.setVisibility(View.VISIBLE);
		mLeft_Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		remote_stu_name = (TextView) findViewById(R.id.remote_stu_name);
		remote_stu_type = (TextView) findViewById(R.id.remote_stu_type);
		remote_count_hours = (TextView) findViewById(R.id.remote_count_hours);
		remote_today_hours = (TextView) findViewById(R.id.remote_today_hours);

	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			// Every reply is treated as a JSON string with an integer errorcode. A non-JSON body
			// or a missing integer field throws, and the empty catch drops it, so nothing on
			// screen changes.
			String parser = (String) msg.obj;
			JSONObject jsono = JSON.parseObject(parser);
			int errorcode = jsono.getInteger("errorcode");
			switch (msg.what) {
			case 44444:// 获取学员信息
				if (errorcode == 0) {
					int trainStatus = jsono.getInteger("trainStatus");// 培训状态
					int regulateValidStatus = jsono.getInteger("regulateValidStatus");// 审核状态
					int duration = jsono.getInteger("duration");// 有效时长
					int todayTotalTime = jsono.getInteger("todayTotalTime");// 今日时长
					String collectPhotoPath = jsono.getString("collectPhotoPath");
					String typeString = "";
					// Review status: 0 shows 未审核, 1 shows 通过, any other value shows 未通过. For
					// trainStatus below, only 1 counts as 通过.
					if ("0".equals(String.valueOf(regulateValidStatus))) {
						typeString = "未审核";
					} else if ("1".equals(String.valueOf(regulateValidStatus))) {
						typeString = "通过";
					} else {
						typeString = "未通过";
					}
					remote_stu_name.setText("审核状态: " + typeString);
					if ("1".equals(String.valueOf(trainStatus))) {
						typeString = "通过";
					} else {
						typeString = "未通过";
					}
					remote_stu_type.setText("培训状态: " + typeString);
					remote_count_hours.setText("有效时长: " + duration + "分钟");
					remote_today_hours.setText("今日时长: " + todayTotalTime + "分钟");
					// mInTime is stamped on both success and error, so car_jb measures staleness
					// from the latest reply.
					mInTime = DateTools.getDateTime();
					areaCodeTown = jsono.getString("areaCodeTown");
					areaCodeCity = jsono.getString("areaCodeCity");
					areaCodeProvince = jsono.getString("areaCodeProvince");
					schoolInscode = jsono.getString("schoolInscode");
					// Registration runs only for a non-empty path; its outcome arrives later
					// through messageEventBus.
					if (StringUtils.isNotEmpty(collectPhotoPath)) {
						mRegisterFace.SaveFace(RemoteGaoDaActivity.this, collectPhotoPath);
					}
				} else {
					mInTime = DateTools.getDateTime();
					showDialog(jsono.getString("message"));
				}
				break;
			case 99999:
				if (errorcode == 0) {
					String vediourl = jsono.getString("vediourl");
					String timingHours = jsono.getString("timingHours");
					Intent msg_intent = new Intent(this, Classroom1Activity.class);
					msg_intent.putExtra("URL", vediourl);
					// If timingHours is empty, the extra becomes "" + 360000000, which is
					// "360000000".
					msg_intent.putExtra("timingHours", StringUtils.isEmpty(timingHours) ? "" + mHoursLong : timingHours);
					msg_intent.putExtra("subjects", "" + mSubject);// 获取传值过来的科目
					msg_intent.putExtra("areaCodeTown", areaCodeTown);
					msg_intent.putExtra("areaCodeCity", areaCodeCity);
					msg_intent.putExtra("areaCodeProvince", areaCodeProvince);
					msg_intent.putExtra("schoolInscode", schoolInscode);
					startActivity(msg_intent);
					// This screen closes once the classroom is launched.
					finish();
				} else {

					showDialog(jsono.getString("message"));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Request items are sent in order: icard, then subject. The reply is posted as what 44444.
	 */
	private void getOracleHours() {
		String[] accountItems = new String[2];
		accountItems[0] = StaticUserManager.getUser(this).getIcard();
		accountItems[1] = "" + mSubject;
		GetMsgByNet.getInternetMsg(RemoteGaoDaActivity.this, accountItems, getLoadingDialog(),
				new GetMsgAction(MyJsonParser.GET_TRAIN_INFO) {

					@Override
					public void onResult(String parser) {
						handlerSendMsg(44444, parser);
					}
				});

	}

	/**
	 * Same as the info request, plus the vehicle type, which stays "C1" here. The reply is posted
	 * as what 99999.
	 */
	private void getWebVedioUrl() {
		String[] accountItems = new String[3];
		accountItems[0] = StaticUserManager.getUser(this).getIcard();
		accountItems[1] = "" + mSubject;
		accountItems[2] = traintype;
		GetMsgByNet.getInternetMsg(RemoteGaoDaActivity.this, accountItems, getLoadingDialog(),
				new GetMsgAction(MyJsonParser.GET_WEB_VEDIO) {

					@Override
					public void onResult(String parser) {
						handlerSendMsg(99999, parser);
					}
				});
	}

	/**
	 * Its View parameter matches the form used by layout onClick handlers. Example: info fetched
	 * at 10:00 and a tap at 10:04 gives 4 minutes, which is more than 3, so the refetch dialog
	 * opens. Otherwise only hour values 1 to 22 pass; 23 and 0 are refused.
	 */
	public void car_jb(View view) {
		// 纠偏逻辑
		String endtime = DateTools.getDateTime();
		double stayMinutes = DateTools.timeInterval(mInTime, endtime);
		if (stayMinutes > 3) {
			DownDialog("长时间停留在此界面，开始学习前需重新获取信息！");
		} else {
			if (DateTools.getHour() < 23 && DateTools.getHour() > 0) {
				showToast("请纠正好自己的位置！");
				getWebVedioUrl();
			} else {
				showDialog("当前时间段禁止培训学习，请注意休息！");
			}
		}
	}

	/**
	 * Its only button dismisses the dialog and calls getOracleHours again; that reply resets
	 * mInTime, so the next tap passes the staleness check.
	 */
	protected void DownDialog(String message) {
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(RemoteGaoDaActivity.this);
			builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher22));

			builder.setTitle(message);
			builder.setNegativeButton("重新获取", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getOracleHours();
				}
			});

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built in the field initializer, when the activity instance is constructed, before onCreate
	 * runs.
	 */
	FaceDB mFaceDB = new FaceDB(FileUtils.getFileUrlPath(RemoteGaoDaActivity.this));
	String url = "http://files.drivingplatform.example/data/server/picture/platform/410000/411300/411381/vipeat/1808021319141139848601.jpg";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * MAIN thread mode runs the toasts and the FaceDB update on the UI thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void messageEventBus(MessageEvent event) {
		if (event.arg1 == Constants.MSG_EVENT_REG) {
			// 将人脸和对应的Identify 保存到数据库
			mFaceDB.addFace(StaticUserManager.getUser(this).getIcard(), event.face);
			// Points the shared registry in StaticUserManager at FaceDB's mRegister list after
			// each addition.
			StaticUserManager.mRegisterFace = mFaceDB.mRegister;

		} else if (event.arg1 == Constants.MSG_EVENT_NO_FEATURE) {
			Toast.makeText(RemoteGaoDaActivity.this, "人脸特征无法检测，请换一张图片", Toast.LENGTH_SHORT).show();

		} else if (event.arg1 == Constants.MSG_EVENT_NO_FACE) {
			Toast.makeText(RemoteGaoDaActivity.this, "没有检测到人脸，请换一张图片", Toast.LENGTH_SHORT).show();

		} else if (event.arg1 == Constants.MSG_EVENT_FD_ERROR) {
			Toast.makeText(RemoteGaoDaActivity.this, "FD初始化失败，错误码：", Toast.LENGTH_SHORT).show();

		} else if (event.arg1 == Constants.MSG_EVENT_FR_ERROR) {
			Toast.makeText(RemoteGaoDaActivity.this, "FR初始化失败，错误码：", Toast.LENGTH_SHORT).show();

		}
	}

}
