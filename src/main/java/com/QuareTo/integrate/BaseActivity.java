/*
 * Base screen that the app's activities extend. On create it registers a broadcast receiver, where
 * the exit action finishes the screen and the refresh action calls refresh(), and it stores the
 * screen width. Background work reports back through handlerSendMsg, which posts a Message to a
 * handler that holds the activity only weakly. That handler forwards the message to handleMessage
 * on the thread that created the activity. The base handleMessage dismisses the shared loading
 * dialog, so overrides should call super first. onDestroy unregisters the receiver and dismisses
 * that dialog.
 */
package com.QuareTo.integrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.QuareTo.integrate.utils.AsyncImageLoader;
import com.QuareTo.integrate.utils.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import io.dcloud.H55F5A7E4.R;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity
		implements View.OnClickListener{
	protected Context mContext;
	protected ViewGroup bannerContainer;
	protected int mScreenWidth = 0; // 屏幕的宽
	/* 左侧按钮 */
	protected Button mLeft_Btn;
	/* 右侧按钮 */
	protected Button mRight_Btn;
	// 右侧按钮历史反馈
	protected Button mRight_Btn_His;
	/* 标题 */
	protected TextView mTitle_Tv;
	private Dialog mLoadingDialog = null;
	protected AsyncImageLoader mAsyncImageLoader;
	// 消息处理者
	protected Handler mBaseHandler = new MyHandler(this);

	// 接受消息
	static class MyHandler extends Handler {
		// WeakReference to the outer class's instance.
		WeakReference<BaseActivity> mActivity;

		MyHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// get() returns null once the activity is collected; the message is then dropped.
			BaseActivity theActivity = mActivity.get();
			if (theActivity != null) {
				theActivity.handleMessage(msg);
			}

		}
	}

	/**
	 * The receiver registered here is unregistered in onDestroy; skipping either half would leak
	 * the receiver or fail on unregister.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册退出与刷新广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.EXIT_ACTION);
		intentFilter.addAction(Constants.REFRESH_ACTION);
		mContext = this;
		this.registerReceiver(mFinishReceiver, intentFilter);
		// Element 0 of the returned pair is used as the width.
		mScreenWidth = ScreenUtil.getScreenWidthAndHeight(this)[0];
	}

	/**
	 * Empty hook run when the refresh broadcast arrives; subclasses override it to reload their
	 * data.
	 */
	protected void refresh() {

	}

	/**
	 * Call only after setContentView with a layout that has all four header views, or the lookups
	 * return null and the calls below throw; every button reports to this activity's onClick.
	 */
	protected void initView(String titleStr) {
		mLeft_Btn = (Button) findViewById(R.id.left_btn);
		mRight_Btn = (Button) findViewById(R.id.right_btn);
		mRight_Btn_His = (Button) findViewById(R.id.right_btn_his);
		mTitle_Tv = (TextView) this.findViewById(R.id.title_tv);
		mTitle_Tv.setText(titleStr);
		// 添加事件
		mLeft_Btn.setOnClickListener(this);
		mRight_Btn.setOnClickListener(this);
		mRight_Btn_His.setOnClickListener(this);
	}

	/**
	 * Builds the dialog once and caches it, so every call returns the same instance; the spinner
	 * animation is started once at build time, and this method never shows the dialog itself.
	 */
	protected Dialog getLoadingDialog() {
		if (mLoadingDialog == null) {
			// 加载现场展示
			View v = LayoutInflater.from(this).inflate(
					R.layout.loading_dialog, null);// 得到加载view
			LinearLayout layout = (LinearLayout) v
					.findViewById(R.id.dialog_view);// 加载布局
			ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
			// 加载动画
			Animation loadingAnimation = AnimationUtils.loadAnimation(
					this, R.anim.loading_anim);
			// 使用ImageView显示动画
			loadingImage.startAnimation(loadingAnimation);
			mLoadingDialog = new Dialog(this, R.style.loading_dialog);// 创建自定义样式dialog
			mLoadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			// Only outside touches are blocked; setCancelable is not called, so the back key can
			// still cancel it.
			mLoadingDialog.setCanceledOnTouchOutside(false);// 点击外部不可取消
		}
		return mLoadingDialog;
	}

	/**
	 * 操作
	 */
	public void onClick(View v) {
	}

	// 子类初始化数据
	protected void initData() {
	}

	/**
	 * Any exception from building or showing the toast is swallowed, so a failed toast never
	 * interrupts the caller.
	 */
	protected void showToast(String showContentStr) {
		try {
			Toast.makeText(this, showContentStr, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	/**
	 * handler 操作
	 * 
	 * @param msg
	 */
	protected void handleMessage(Message msg) {
		// 关闭等待界面
		if (mLoadingDialog != null) {
			if (mLoadingDialog.isShowing()) {
				try {
					mLoadingDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The message goes to mBaseHandler, so this may be called from a network callback thread and
	 * the work still runs where the handler delivers it.
	 */
	protected void handlerSendMsg(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mBaseHandler.sendMessage(msg);
	}
	
	
	protected BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.EXIT_ACTION.equals(action)) {
				finish();
			} else if (Constants.REFRESH_ACTION.equals(action)) {
				refresh();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 统计时长
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFinishReceiver);
		// Dismissing here keeps a visible dialog from outliving its activity window.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
	
	
	/**
	 * 打开dialog对话框
	 */
	protected void showDialog(String mes) {
		// The single button only dismisses the dialog and leaves the activity open.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher22));
		builder.setTitle(mes);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
