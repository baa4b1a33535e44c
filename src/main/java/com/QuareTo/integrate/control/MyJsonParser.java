/*
 * Turns a server JSON reply into the public code, flag and msg fields and, for a few request
 * types, a result object. The caller builds the parser with a request-type constant, calls parse
 * with the reply text, then reads getCode or getFlag, getMsg and getmResultBean. parse fills the
 * status fields and, when code or flag is 1, hands the datas array to parseDatas, which picks a
 * conversion by the stored type. The result, the status fields and the raw text all live on the
 * instance, so a reused parser keeps values from its previous call wherever the new reply does not
 * overwrite them.
 */
package com.QuareTo.integrate.control;

import com.QuareTo.integrate.MyLog;
import com.QuareTo.integrate.utils.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 描述:解析类，单个或复合请求均运用
 */
public class MyJsonParser extends MyBaseJsonParser{

	/************* 系统信息 *************/	
	// 检查版本更新
	public static final int	SYS_CHECK_UPDATE = 105;

	// 意见反馈
	public static final int	SYS_FEEDBACK = 1010;
	// 系统消息
	public static final int	SYS_SYSMSG = 1015;
	// 注册
	public static final int SYS_REGIST = 1020;
	// 登录
	public static final int	SYS_LOGIN  = 1025;	
	// 找回密码
	public static final int	SYS_FIND_PASSWORD = 1030;	
	// 找回密码获取验证码
	public static final int	SYS_FIND_PASSWORD_GET_CODE = 1031;
	// 找回密码重新设置密码
	public static final int	SYS_FIND_PASSWORD_NEW = 1032;
	// 完善个人信息
	public static final int	SYS_PERSON_INFO  = 1035;	
	// 修改密码
	public static final int	SYS_CHANGE_PWD  = 1040;
	//绑定百度推送
	public static final int	SYS_BIND_BDPUSH  = 1045;
	//广告推送
	public static final int	SYS_GUANGGAO  = 1050;
	//获取短信验证码
	public static final int	SYS_GET_SMSCODE = 1055;
	//绑定手机
	public static final int	SYS_BIND_MSG = 1060;
	//绑定设备号
	public static final int	SYS_BIND = 1065;
	//获取广告
	public static final int	SYS_GET_ADS = 1070;

	//广告点击统计
	public static final int	SYS_UP_COUNT_ADS = 1071;

	//顾问报名
	public static final int	GUIDE_SIGN_UP = 2010;
	//顾问已报名列表
	public static final int	GUIDE_HAD_SIGN_UP = 2015;

	/************* 学员信息 *************/	

	// 学员搜索学校
	public static final int	GUIDE_SEARCH_SCHOOL = 205;

	// 通知
	public static final int MASTER_NOTICE = 505;
	// 学员查看考试订单列表
	public static final int CHECK_ORDER_EXAM_LIST = 605;
	// 学员先验证用户有无考试规则订单
	public static final int CHECK_CHECK_ORDER_EXAM = 6010;

	//搜索培训机构
	public static final int	STU_SEARCH_SCHOOL = 3032;
	// 订单类型列表
	public static final int	STU_GET_ORDERTYPE_LIST = 3015;
	//获取培训机构列表
	public static final int	STU_GET_TRAIN_SCHOOL_LIST = 3030;
	//查看培训机构的所有教练
	public static final int	STU_GET_COACH_LIST = 3020;
	//获取某教练的信息
	public static final int	STU_GET_COACH_DETAIL = 3025;
	//条件搜索查询教练
	public static final int	STU_GET_COACH_DUTY = 3035;
	//获得机构详情
	public static final int	STU_GET_SCHOOL_DETAIL = 3031;
	//学员生成订单
	public static final int	STU_ORDER = 3040;
	//学员确定订单
	public static final int	SURE_ORDER = 3041;
	//学员查看未完成的订单
	public static final int	STU_WAITING_TRAIN = 3045;
	//学员查看未完成的订单付款界面
	public static final int	STU_WAITING_TRAINPAY = 30451;
	//学员放弃订单
	public static final int	STU_CANCLE_ORDER = 3050;
    //获取用户购买学时
    public static final int	STU_BUY_HOURS= 3090;
	//支付宝支付生成订单号
	public static final int	OUT_TRADE_NO= 5500;
	//学时交易记录
	public static final int	STU_HOURS_BUSINESS_HIS= 3091;
	//获取学时的价格
	public static final int	STU_HOURS_PRICE= 3092;
	//学员查看历史订单
	public static final int	STU_ORDER_HISHTORY = 3055;
	//学员查看考试历史订单
	public static final int	STU_ORDER_EXAM_HISTORY = 3085;
	//学员评价教练
	public static final int	STU_COACH_COMMENT = 3060;
	//学员获取对教练的评价
	public static final int	STU_GETCOMMENT = 3065;
	//获取用户学时详情
	public static final int	STU_TRAIN_STATUS = 3070;
	//学员查看培训、约车情况
	public static final int	STU_TRAIN_COUNT = 3075;
	//学员查看历史培训详情
	public static final int	STU_TRAIN_DETAIL = 3080;
	//教练查看历史培训详情
	public static final int	COACH_GET_TRAIN_HISTORY = 4010;
	// 学员查看自己的考试
	public static final int	STU_MYEXAM = 30105;
	// 考试订单
	public static final int	STU_ORDER_EXAM = 30100;
	// 学员获取自己培训过的机构列表
	public static final int	STU_TRAINED_SCHOOL_LIST = 30110;
	// 学员查看培训机构评价
	public static final int	STU_LOOK_SCHOOL_COMMENT = 30115;
	// 培训机构点评
	public static final int	STU_SCHOOL_COMMENT = 30120;
	// 投诉培训校区
	public static final int	STU_SCHOOL_COMPLAIN = 30125;
	// 投诉列表
	public static final int	STU_GET_SCHOOL_COMPLAIN = 30135;
	// 学员对考场经理进行考试评价
	public static final int	STU_EXAM_COMMENT = 3086;
	// 学员获取对考场经理的评价
	public static final int	STU_GET_EXAM_COMMENT = 3087;
	// 学员投诉考试机构或者考务信息
	public static final int	STU_COMPLAIN_EXAM = 3089;
	// 考试投诉列表
	public static final int	STU_GET_EXAM_COMPLAIN = 30130;

	//获取考场列表
	public static final int	STU_EXAM_ROOM_LIST = 3090;
	// 获取某个场店的考务列表
	public static final int	STU_EXAM_DUTY_LIST = 3095;

	/************* 教练信息 *************/
	//教练获取待约的学员
	public static final int	COACH_GET_WAIT_ORDER = 405;
	//教练培训汇总
	public static final int	COACH_TRAIN_SUM = 4015;
	//教练培训汇总详情
	public static final int	COACH_TRAIN_SUM_DETAIL = 4020;
	//教练签字
	public static final int	COACH_TRAIN_SIGNATURE = 4025;



	/************* 培训模块信息 *************/
	// 人脸加载图片
	public static final int ADDFACEFATA_FROMPJOTO = 77777;
	// 拍人脸
	public static final int CHK_FACE = 88888;
	// 获取在线培训用的远程考试引擎授权码
	public static final int GET_TRAIN_LIC = 99998;
	// 获取在线培训视频链接
	public static final int GET_WEB_VEDIO = 99999;
	// 获取学车头像(百度人脸识别)
	public static final int GET_TRAIN_INFO = 44444;
	// 获取支付内容
	public static final int GET_PAY_CONTENT = 55555;
	//获取服务器时间
	public static final int GET_SYSTEM_TIME = 11111;
	// 上传头像
	public static final int UPDATE_TRAIN_PHOTO = 22222;
	// 上传分数
	public static final int UPDATE_TRAIN_SCORE = 66666;
	// 培训时上下课
	public static final int SIGNINOUT = 66669;

    //本类中的标识，根据不同标识解析不同的数据类
    private int mType = 0;

	//解析后的code，1表示请求成功，结果在Result中
	public int code = -1;
	// 错误信息
	public String msg = "请求失败";
	//解析后的flag，1表示请求成功，结果在Result中
	public int flag = -1;

	//解析后的结果
	private Object mResultBean = null;

	//原解析串数据
	private String mParserStr = "";

	/**
	 * The type should be one of the constants above. parseDatas builds a result only for
	 * GET_TRAIN_INFO, STU_GET_SCHOOL_DETAIL, SYS_BIND_MSG, SYS_FIND_PASSWORD_GET_CODE and
	 * STU_BUY_HOURS; any other type leaves the result untouched.
	 */
	public MyJsonParser(int mType) {
		super();
		this.mType = mType;
	}

	/**---------------------------------方法--------------------------------------*/

	/**============解析的方法==============*/
	public void parse(String parseStr) {
		// When StringUtils.isEmpty reports the input empty, code and flag are reset to -1, but
		// msg, the raw string and any earlier result keep their values.
		if(StringUtils.isEmpty(parseStr)){
			this.code = -1;
			this.flag=-1;
			return;
		}
		try {
			// The raw text is stored before parsing, so getmParserStr returns it even when the
			// JSON is malformed and the catch below swallows the error.
			mParserStr = parseStr;
			// If parseObject throws, code, flag and msg keep the values they had before this call.
			// On a new parser those are -1, -1 and "请求失败".
			JSONObject jsonObj = JSON.parseObject(parseStr);

			// code字段
			code = StringUtils.StringToInt(getJsonString("code", jsonObj),-1);
			// -1 is passed as the default, which matches the initial field value when the key is
			// missing or not a number.
			flag = StringUtils.StringToInt(getJsonString("flag", jsonObj),-1);
			// msg is replaced by whatever getJsonString returns, so the default "请求失败" survives
			// only when the input is empty or parsing fails before this line.
			msg = getJsonString("msg", jsonObj);
			if (code == 1) {
				// datas字段是整个的结果，也就是Result
				parseDatas(jsonObj.getJSONArray("datas"));
			}
			// code and flag are tested separately, so a reply with either field equal to 1 gets
			// its datas parsed. When both equal 1, parseDatas runs twice on the same array and the
			// second result is the one kept.
			if (flag == 1){
				parseDatas(jsonObj.getJSONArray("datas"));
			}
		} catch (Exception e) {
		}
	}

	//解析实体信息，根据type解析各自的类刑
	private void parseDatas(JSONArray jsonArray) {
		MyLog.v("yunxing","parseDatas开始");
		// A missing or empty datas array returns here and leaves mResultBean as it was, which is
		// null on a new parser.
		if(jsonArray==null){
			return;
		}
		if(jsonArray.size()==0){
			return;
		}
		MyLog.v("yunxing","parseDatas不为空");
		// The type set at construction or through setmType picks the conversion. Types without a
		// case fall through the switch and set nothing.
		switch (mType) {
			// 获取百度人脸信息
			case GET_TRAIN_INFO:
				setmResultBean(new GetTrainFaceParser(jsonArray).getResult());
				break;
			// The first element is kept as a raw string for the caller to parse.
			case STU_GET_SCHOOL_DETAIL:
				try {
					setmResultBean(jsonArray.getString(0));
				}catch (Exception e){
				}
				break;
			// Only smscode from the first object is kept, and a read failure leaves the earlier result
			// in place.
			case SYS_BIND_MSG:
				try {
					JSONObject first = jsonArray.getJSONObject(0);
					setmResultBean( getJsonString("smscode", first));
				}catch (Exception e){
				}
				break;
			// Only msgcode from the first object is kept.
			case SYS_FIND_PASSWORD_GET_CODE:
				try {
					// As with SYS_BIND_MSG, a first element that is not an object makes
					// getJSONObject throw, and the result stays unchanged.
					JSONObject first = jsonArray.getJSONObject(0);
					setmResultBean( getJsonString("msgcode", first));
				}catch (Exception e){
				}
				break;
            // STU_EXAM_ROOM_LIST has the same value 3090, so a parser built with it also takes
            // this branch and yields a HoursBean. A separate case for it would not compile,
            // because it would be a duplicate label.
            case STU_BUY_HOURS:
                setmResultBean(new TrainHoursParse(jsonArray).getResult());
                break;

		}
	}

	/**-------------------geter and seter-----------------*/

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	/**
	 * The runtime type depends on mType: a String for the school-detail and code types, a
	 * HoursBean for STU_BUY_HOURS, and whatever GetTrainFaceParser returns for GET_TRAIN_INFO.
	 * Callers must cast to match.
	 */
	public Object getmResultBean() {
		return mResultBean;
	}

	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public void setmResultBean(Object mResultBean) {
		this.mResultBean = mResultBean;
	}

	public int getmType() {
		return mType;
	}
	/**
	 * A new type only affects later parse calls; a result already stored is not converted again.
	 */
	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmParserStr() {
		return mParserStr;
	}
	public void setmParserStr(String mParserStr) {
		this.mParserStr = mParserStr;
	}

}
