/*
 * Holds app-wide constants: debug switches, action names, remote endpoints and app IDs, message
 * codes for face-registration results, and interstitial and banner ad position IDs. The face codes
 * are compared against MessageEvent.arg1 in RemoteGaoDaActivity.messageEventBus, so they must stay
 * distinct. CHAPING_STATUS and IS_NOT_ADVERT are not final, so any code can change them at runtime
 * and every reader sees the new value.
 */
package com.QuareTo.integrate;

/**
 * Description:
 * 各种远程接口地址
 */
public class Constants {
	//如果要显示调试信息
	public static final boolean ifShowLog = false;	
	//使用库时的调试，用于输出部分信息
	public static final boolean iflog = false;
	public static final String EXIT_ACTION = "exit_app";
	public static final String REFRESH_ACTION = "fresh";
	public static final String PHOTO_MODE = "PHOTO_MODE";
	
	public static final String BASE_URL = "http://app.trainschool.example/4QAAAAEBAB4/AQYX";
	
	public static final String PAY_URL = "http://203.0.113.12:8200/pixiu/sign/appStundentSignpara.shtml";
	/**
	 * The value ends in an open "action=" query parameter, so a request is formed by appending an
	 * action name.
	 */
	public static final String TRAIN_URL = "http://203.0.113.12:22222/?action=";
	public static final String TRAIN_KEMU = "http://trainschool.example/trainsystem/trainscore/getKm1TrainStatus.shtml";
	public static final String CLASS_URL = "http://hn.drivingplatform.example/services";
	public static final String APPID = "YOUR_APP_ID";
	
	
	
	/**
	 * The event codes below follow this base value in sequence, 0x1001 to 0x1005.
	 */
	public static final int MSG_CODE = 0x1000;
	/**
	 * When RemoteGaoDaActivity receives this code, it stores the event's face in FaceDB under the
	 * current user's icard.
	 */
	public static final int MSG_EVENT_REG = 0x1001;
	// 没有侦测到人脸
	public static final int MSG_EVENT_NO_FACE = 0x1002;
	// 不能检测出人脸特征
	public static final int MSG_EVENT_NO_FEATURE = 0x1003;
	// FD初始化失败
	public static final int MSG_EVENT_FD_ERROR = 0x1004;
	// FR初始化失败
	public static final int MSG_EVENT_FR_ERROR = 0x1005;
	
	/**
	 * This value is mutable and holds three comma-separated numbers.
	 */
	public static String CHAPING_STATUS = "1,5,5";
	//当前可以参与插屏的页
	public static final String CHAPING_MAINACTIVITY = "0";
	public static final String CHAPING_UserInfoActivity = "0";
	public static final String CHAPING_ClassRoomActivity = "0";
	public static final String CHAPING_CoachListActivity = "0";
	
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String JSON_TYPE = "";
	
	//GDT广告是否展示
	public static boolean IS_NOT_ADVERT = true;
	public static final String SplashPosID = "YOUR_SPLASH_POS_ID";//开屏
	public static final String CHAPING = "YOUR_INTERSTITIAL_POS_ID";//插屏
	
	//各个BannerPosID
	public static final String RemoteActivity_BannerPosID = "YOUR_REMOTE_BANNER_POS_ID";//科二
	public static final String BaseMainActivity_BannerPosID = "YOUR_BASE_MAIN_BANNER_POS_ID";//底部
	public static final String CoachTrainActivity_BannerPosID = "YOUR_COACH_TRAIN_BANNER_POS_ID";//教练带学科二 
	public static final String CoachTrainSumActivity_BannerPosID = "YOUR_COACH_TRAIN_SUM_BANNER_POS_ID";//科二总结
	public static final String DutyActivity_BannerPosID = "YOUR_DUTY_BANNER_POS_ID";
	public static final String SubjectOneTestActivity_BannerPosID = "YOUR_SUBJECT_ONE_BANNER_POS_ID";//科一
	public static final String SubjectFourTestActivity_BannerPosID = "YOUR_SUBJECT_FOUR_BANNER_POS_ID";//科四
	public static final String TrainTypeListActivity_BannerPosID = "YOUR_TRAIN_TYPE_BANNER_POS_ID";//车型
	public static final String StudentExamActivity_BannerPosID = "YOUR_STUDENT_EXAM_BANNER_POS_ID";//约考列表
	public static final String StudentOrderHistoryActivity_BannerPosID = "YOUR_STUDENT_ORDER_HISTORY_BANNER_POS_ID";
	public static final String StudentTrainStatusActivity_BannerPosID = "YOUR_STUDENT_TRAIN_STATUS_BANNER_POS_ID";//科目状态
	public static final String StudentComplainActivity_BannerPosID = "YOUR_STUDENT_COMPLAIN_BANNER_POS_ID";//投诉
	
}
