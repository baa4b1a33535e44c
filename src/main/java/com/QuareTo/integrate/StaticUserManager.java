/*
 * Process-wide holder for the logged-in user and the list of registered faces. getUser returns the
 * cached user, or restores one by parsing the "userStr" entry of the "userInfo" preferences with
 * MyJsonParser in SYS_LOGIN mode. setUser overrides the cache directly. saveUserStr only writes
 * preferences, so a cache that is already set is not refreshed.
 */
package com.QuareTo.integrate;

import android.content.Context;

import com.QuareTo.integrate.bean.User;
import com.QuareTo.integrate.camera.FaceDB;
import com.QuareTo.integrate.control.MyJsonParser;
import com.QuareTo.integrate.utils.SharedPreferencesUtils;
import com.QuareTo.integrate.utils.StringUtils;

import java.util.ArrayList;

/**
 * Description:
 * 存储当前已登陆用户，
 * 若是未登陆，则尝试取缓存的登陆信息！
 */
public class StaticUserManager {
	private static User mNowUser;
	public static ArrayList<FaceDB.FaceRegist> mRegisterFace = new ArrayList<FaceDB.FaceRegist>();

	/**
	 * Returns null when nothing is cached and the stored string is empty or fails to parse. A
	 * parse failure leaves the cache null, so the next call tries again.
	 */
	public static User getUser(Context context){
		User _user = mNowUser;
		if(mNowUser == null){
			String userStr = SharedPreferencesUtils.getStringValue(context , "userInfo" , "userStr");
			if(StringUtils.isNotEmpty(userStr)){
				try{
					MyJsonParser _json = new MyJsonParser(MyJsonParser.SYS_LOGIN);
					_json.parse(userStr);
					_user = (User)_json.getmResultBean();
					mNowUser = _user;
				}catch(Exception _e){
					
				}
			}
		}
		return _user;
	}
	
	/**
	 * Uses the cached uid, or the stored "account" when that is empty; it never triggers the
	 * userStr restore.
	 */
	public static String getUid(Context context){
		String _uid = "";
		if(mNowUser != null){
			_uid = mNowUser.getUid();
		}
		if(StringUtils.isEmpty(_uid)){
			_uid = SharedPreferencesUtils.getStringValue(context, "userInfo", "account");
		}
		return _uid;
	}
	
	public static void setUser(User user){
		StaticUserManager.mNowUser = user;
	}
	
	//保存用户登陆信息
	public static void saveUserStr(String userStr, Context context){
		SharedPreferencesUtils.editSharedPreferences(context, "userInfo", "userStr", userStr);
	}
	
	//返回此用户信息是否被存储
	public static boolean isIfSave(Context context){
		return SharedPreferencesUtils.getBooleanValue(context, "userInfo", "isRemember", false);
	}
	
	//设置返回此用户信息是否被存储
	public static void setIfSave(Context context, boolean ifSave){
		SharedPreferencesUtils.editSharedPreferences(context, "userInfo", "isRemember",
				ifSave);
	}
}
