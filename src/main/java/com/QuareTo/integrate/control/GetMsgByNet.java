/*
 * Checks connectivity and shows the optional loading dialog on the calling thread, then runs
 * GetMsgAction.getMsg on a new Thread. Returns true once that thread is started, and false when
 * the action is null or no network is reported. Value-array requests post to the stored base URL
 * even when a URL is passed; the single-string overload posts to the URL given.
 */
package com.QuareTo.integrate.control;

import android.app.Dialog;
import android.content.Context;

import com.QuareTo.integrate.utils.NetUtil;
import com.QuareTo.integrate.utils.SharedPreferencesUtils;

/**从网络获取消息
 * 使用方法：GetMsgByNet.getInternetMsg(context, weburl, values, loadingdialog, getmsga);
 * */
public class GetMsgByNet {
	/** 从网络获取消息
	 * */
    public static boolean getInternetMsg(Context context, String[] values, Dialog loadingdialog, GetMsgAction getmsga) {
        // Uses the stored base URL looked up with "baseurl" and "url", and always shows the
        // offline prompt.
        String baseUrl = SharedPreferencesUtils.getStringValue(context, "baseurl", "url");
        return getInternetMsg(context, baseUrl, values, loadingdialog, getmsga, true);
    }
	/**
	 * 从网络获取消息
	 */
	public static boolean getInternetMsg(Context context, String url, String extsBase64,
								 Dialog loadingdialog, GetMsgAction getmsga) {
		// url是指定的，将数据POST出去
		return getInternetMsg(context, url, extsBase64, loadingdialog, getmsga, true);
	}
	
	/** 从网络获取消息
	 * 传入的url不使用，改用保存的baseurl
	 * */
    public static boolean getInternetMsg(Context context, String url, String[] values, Dialog loadingdialog, GetMsgAction getmsga) {
        String baseUrl = SharedPreferencesUtils.getStringValue(context, "baseurl", "url");
        return getInternetMsg(context, baseUrl, values, loadingdialog, getmsga, true);
    }


	/**
	 * Returns false without starting work when getmsga is null or NetUtil reports no connection.
	 * True means only that the worker thread was started, not that the request succeeded.
	 */
	protected static boolean getInternetMsg(Context context, final String url, final String extsBase64,
											final Dialog loadingdialog, final GetMsgAction getmsga, boolean isNeedcueMsg) {
		if (getmsga != null) {
			if (!NetUtil.isNetworkConnected(context)) {
				if (isNeedcueMsg)
					getmsga.netUnConnect(context);
				return false;
			} else {
				// 需要显示进度条
				if (loadingdialog != null) {
					getmsga.onLoading(loadingdialog);
				}
				// getMsg runs on this thread, so getmsga's result callbacks also run off the
				// calling thread.
				new Thread() {
					@Override
					public void run() {
						super.run();
						getmsga.getMsg(url, extsBase64);
					}
				}.start();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike the string overload, this one calls onLoading even for a null dialog; onLoading
	 * itself ignores null.
	 */
	protected static boolean getInternetMsg(Context context,final String url, final String[] values,
											final Dialog loadingdialog, final GetMsgAction getmsga, boolean isNeedcueMsg) {
		if (getmsga != null) {
			if (!NetUtil.isNetworkConnected(context)) {
				if (isNeedcueMsg)
					getmsga.netUnConnect(context);
				return false;
			} else {
				// 需要显示进度条
				getmsga.onLoading(loadingdialog);
				new Thread() {
					@Override
					public void run() {
						super.run();
						getmsga.getMsg(url,values);
					}
				}.start();
				return true;
			}
		}
		return false;
	}
}
