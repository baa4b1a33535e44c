/*
 * Android service that exposes download work through an IDownloadService binder and acts on start
 * intents. onCreateImpl sets up resources, paths, the image loader, an optional push client and
 * the storage root, then builds the three task managers that the binder methods delegate to.
 * Simple-file and wgt requests are first checked by isValidUrl, and a rejected one is answered at
 * once with a finish broadcast instead of being queued. onStartCommandImpl picks one branch by
 * extras in a fixed order: "__no__", the "_____flag____" push, crash and collect group, mode
 * "handle_service", mode "silent", action "install_apk", else forwarding to QHPushHelper.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.collect.DataCollector;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.push.PushClient;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.PointDataReporter;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudBaseService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends DCloudBaseService{

	private SimpleFileTaskManager simpleFileTaskManager;
	private ZipFileTaskManager wgtFileTaskManager;
	private AppStreamTaskManager appTaskManager;

	/**
	 * Each binder call runs on a binder thread and delegates to one of the service's managers or
	 * to PointDataReporter, so thread safety rests with those classes.
	 */
	private class DownloadServiceImpl extends IDownloadService.Stub {
		@Override
		public String getAppRootUrl(String appid) throws RemoteException {
			return appTaskManager.getCurrentAppRootUrl(appid);
		}
		
		@Override
		public void addSimpleFileTask(String url, int priority, String saveFileName,String flag) throws RemoteException {
			DownloadLogger.log("Download service : addSimpleFileTask url="+url);
			// An invalid URL or a negative priority is reported straight back through
			// AppStreamUtils.sendDownloadFinishBroadcast instead of reaching the manager.
			if (!isValidUrl(url, priority)) {
				AppStreamUtils.sendDownloadFinishBroadcast(that, url, saveFileName, "", flag, 0, 2);
				return;
			}
			simpleFileTaskManager.download(url, priority, saveFileName,flag);
		}

		@Override
		public void resetSimpleFileTaskPriority(String url, int priority) throws RemoteException {
			DownloadLogger.log("Download service : resetSimpleFileTaskPriority");
			// The new priority is passed to SimpleFileTaskManager.cancel; how a queued task is
			// reordered or dropped is decided there.
			simpleFileTaskManager.cancel(url, priority);
		}

		@Override
		public void addWgtFileTask(String appid,String url, int priority, String flag) throws RemoteException {
			DownloadLogger.log("Download service : addZipFileTask");
			if (!isValidUrl(url, priority)) {
				// The wgt rejection passes the app's www path and appid, where the simple-file
				// rejection passes the save name and an empty appid.
				AppStreamUtils.sendDownloadFinishBroadcast(that.getApplicationContext(), url,AppidUtils.getWWWFilePathByAppid(appid),appid,flag,1, 2);
				return;
			}
			wgtFileTaskManager.downloadZipApp(appid, url, priority, flag);
		}

		@Override
		public void resetWgtFileTaskPriority(String url, int priority) throws RemoteException {
			DownloadLogger.log("Download service : resetZipFileTaskPriority");
			wgtFileTaskManager.cancelZipDownload(url, priority);
		}

		@Override
		public void scheduleAppTask(String appid, String launchType, String from) throws RemoteException {
			appTaskManager.setCurrentApp(appid, launchType, from);
		}

		@Override
		public void downloadPages(String appid) throws RemoteException {
			appTaskManager.downloadPagesZip(null, false);
		}

		@Override
		public boolean setCurrentPage(String url) throws RemoteException {
			return appTaskManager.downloadCurrentPage(url);
			 
		}

		@Override
		public void removeAppTask(String appid) throws RemoteException {
			appTaskManager.removeApp(appid);
		}

		@Override
		public void resumeDownload(String appid) throws RemoteException {
			appTaskManager.resumeDownload(appid);
		}

		@Override
		public void commitPointData0(String appid, int type, int result, String errcode) throws RemoteException {
			PointDataReporter.report(that, appid, type, result, errcode);
		}

		@Override
		public void commitPointData(String appid, String category, String itemToken,int type, String guid, String device) throws RemoteException{
			PointDataReporter.report(that, appid, category, itemToken, type, guid, device);
		}

		@Override
		public void commitActivateData(String url, String appid) throws RemoteException {
			PointDataReporter.report(that, url, appid);
		}
	}

	@Override
	public IBinder onBindImpl(Intent intent) {
		Logger.i("DownloadService", "onBind");
		// Each bind gets a new binder object, but all of them share the managers built in
		// onCreateImpl.
		return new DownloadServiceImpl();
	}

	@Override
	public void onDestroyImpl() {
		Logger.i("DownloadService", "onDestroy");
	}

	@Override
	public int onStartCommandImpl(Intent intent, int flags, int startId) {
		Logger.i("DownloadService", " onStartCommand ");
		if (intent != null) {
			String action = intent.getAction();
			Logger.i("DownloadService","onStartCommand action="+action);
			// "__no__" is tested first, so it overrides every other extra and the intent only
			// reaches the super call.
			if(intent.getBooleanExtra("__no__", false)){
				//不处理
			}else if(intent.getBooleanExtra("_____flag____", false)){//奇虎推送相关信息
				// Within the flag group the sub-extras are tested in order loop, error, collect;
				// an intent with none of them is forwarded to QHPushHelper.
				if (intent.getBooleanExtra("_____loop____", false)) {
					try {
						if (BaseInfo.isForQihooHelper(that)) {
							PushClient.getInstance().loop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                }else if(intent.getBooleanExtra("_____error____", false)){
                    final String msg = intent.getStringExtra("msg");
		    		// The crash report is posted from a new thread because onStartCommand runs on
		    		// the main thread, where Android rejects network I/O.
		    		new Thread(){
		    			@Override
		    			public void run() {
		    				Logger.e("DownloadService", "_____error____ msg\u003d" + msg);
		       				String url=StringConst.STREAMAPP_KEY_BASESERVICEURL() +"collect/crash";
		       				HashMap<String, String> headers = new HashMap<String, String>();
		       				headers.put("Content-Type", "application/x-www-form-urlencoded");
		       				NetTool.httpPost(url, msg, headers);
		    			};
		    		}.start();
                }else if(intent.getBooleanExtra("_____collect____", false)){//上报数据
		    		if(BaseInfo.isForQihooHelper(that)){
			    		 // Push collection runs only while "_dpush_collected_" in the "pdr" bundle
			    		 // is empty, while DataCollector runs every time this branch is taken.
			    		 if (TextUtils.isEmpty(SP.getBundleData("pdr", "_dpush_collected_"))) {
			    			 PushClient.getInstance().collect();
				     	}
			    		 DataCollector.getInstance(that).collect();
			    	}
                }else{
                    InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage",new Class[]{ Context.class ,Intent.class},that,intent);
                }
			}else if("handle_service".equals(intent.getStringExtra("mode"))){
				DownloadTaskManager.getInstance().stopServiceIfIdle(that);
			}else if("silent".equals(intent.getStringExtra("mode"))){
				String appid = intent.getStringExtra("appid");
                // Silent mode needs a non-blank appid; its wgt download is queued at priority 0
                // with the launch type read from the intent.
                if(appid!=null && !"".equals(appid.trim())){
                    String url = DataInterface.getWGTUrl(that, appid, BaseInfo.getLaunchType(intent), 
                            "silent");
    				wgtFileTaskManager.downloadZipApp(appid, url, 0, "StreamAppUpdataPreload ");
                }
            }else if (!TextUtils.isEmpty(intent.getAction())&&intent.getAction().equals("install_apk")) {
            		 Intent install = new Intent(Intent.ACTION_VIEW);  
	            	 // FLAG_ACTIVITY_NEW_TASK is required because a Service, not an Activity,
	            	 // starts the installer view for the intent's data URI.
	            	 install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	            	 install.setDataAndType(intent.getData(), "application/vnd.android.package-archive");  
	            	 startActivity(install);
	            	 PlatformUtil.removeBundleData("pdr", "install_apk"); 
			}else{
                InvokeExecutorHelper.QHPushHelper.invoke("checkAndPushMessage",new Class[]{ Context.class ,Intent.class},that.getApplicationContext(),intent);
			}
		}
		// Every branch falls through here, so the return value always comes from the base class.
		return super.onStartCommandImpl(intent, flags, startId);
	}

	@Override
	public void onCreateImpl() {
		super.onCreateImpl();
		Logger.i("DownloadService", "onCreate");
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		 DeviceInfo.initPath(that);
		ImageLoaderUtil.initImageLoader(that);
		if(BaseInfo.isForQihooHelper(that)){
			PushClient.getInstance().init(that);
		}
		//create folder
		StorageUtils.initFILE_ROOT();
		// The managers are built last, after paths and the storage root are set up; every binder
		// method relies on these fields.
		simpleFileTaskManager = (new SimpleFileTaskManager(that));
		wgtFileTaskManager = (new ZipFileTaskManager(that));
		appTaskManager = (new AppStreamTaskManager(that));
	}

	private boolean isValidUrl(String url,int priority) {
		boolean isValid = false;
		if(priority >= 0){
			try {
				new URL(url);
				isValid = true;
			} catch (MalformedURLException e) {
			}
		}
		return isValid;
	}
}
