/*
 * Downloads one URL to a local file as a queued Runnable, resuming from a partial temp file when a
 * database record allows it. run() first asks checkReady() whether it may proceed, and if it may
 * not, the task goes back to DownloadTaskManager. doDownload() checks storage and network and
 * streams the response into the target path plus ".download", recording the byte count through
 * DownloadSqlHelper. It then renames the temp file onto the target and returns a RESULT_CODE value
 * or, for a redirect, the HTTP status. run() calls cleanupTask() after each attempt and then
 * notifies the listener, or calls itself again after a host change or a 302 redirect.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.appstream.db.DownloadEntity;
import io.dcloud.appstream.db.DownloadSqlHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadTask
	implements Runnable {
	protected String url = null;
	protected Context context;
	protected String filePath;	
	protected int priority;
	protected String listenerTag;
	/**
	 * When true, doDownload() uses filePath plus the current millis for the existence check and
	 * the temp file name, but the finished file is still moved to filePath.
	 */
	protected boolean appendTimestamp;
	protected DownloadListener listener;
	private final String tag = "FileDownloadTask";

	// 用于性能统计
	protected String pointName;
	protected boolean reportPoint;
	
	/**
	 * run() moves state from UNFINISHED_UNBEGIN to UNFINISHED_EXECUTING, then to FINISHED_SUCCESS
	 * or FINISHED_FAIL; a retry through run() stays EXECUTING until its own outcome is known.
	 */
	public enum TaskState {        
		FINISHED_SUCCESS,FINISHED_FAIL,UNFINISHED_UNBEGIN,UNFINISHED_EXECUTING}

	protected TaskState state = TaskState.UNFINISHED_UNBEGIN;
	public DownloadTask(Context context, String url, String filePath, int priority,String listenerTag,
			boolean appendTimestamp, DownloadListener listener, String pointName, boolean reportPoint) {
		this.context = context;
		this.url = url;
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		this.filePath = filePath;
		this.priority = priority;
		this.listenerTag=listenerTag;
		this.appendTimestamp = appendTimestamp;
		this.listener=listener;

		this.pointName = pointName;
		this.reportPoint = reportPoint;
	}
		public String getUrl() {
		return url;
	}

	public int getPriority() {
		return priority;
	}
	
	/**
	 * 改变队列优先级。
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Emits only when reporting is enabled and a name is set; doDownload() calls this at several
	 * stages, so one pointName receives several timestamps per download.
	 */
	private void reportPoint(){
		if (reportPoint && !TextUtils.isEmpty(pointName)) {
			TestUtil.PointTimeExt.point(pointName);
		}
	}
	@Override
	public void run() {
		if(checkReady()){	
			reportPoint();
			int ret;
			state = TaskState.UNFINISHED_EXECUTING;
			ret = doDownload();

			cleanupTask();
			// An already existing output counts as success, so the listener gets 1 as the status
			// with code 1 as the last argument.
			if (ret == RESULT_CODE_SUCCESS || ret==RESULT_CODE_OUTPUTFILE_EXSISTED) {

				state = TaskState.FINISHED_SUCCESS;
				if(listener!=null)listener.onDownloadFinished(url, filePath,listenerTag,1,ret);
			} else if ((ret==RESULT_CODE_CONNECT_TIMEOUT || ret== RESULT_CODE_TIMEOUT
					||ret==RESULT_CODE_ILLEGAL_URL) && StringConst.canChangeHost(url)) {
				// Connect timeouts, read timeouts and unknown hosts restart run() against the
				// changed host while canChangeHost allows it; the retry passes through
				// checkReady() and cleanupTask() again.
				url = StringConst.changeHost(url);
				run();
			} else if (HttpURLConnection.HTTP_MOVED_TEMP == ret) { // 一旦出现302,从定向的地址，重新下载；
				// doDownload() has already replaced url with the Location header before returning
				// 302, so this call downloads the redirect target.
				run();
			}
			else {
				Logger.d(tag, "receive other error!!!status>>>" + ret + ";url="+url);
				state = TaskState.FINISHED_FAIL;
				// The listener receives 3 for RESULT_CODE_FILE_NOTFOUND and 2 for every other
				// failure, plus the raw result code.
				if(listener!=null)listener.onDownloadFinished(url, filePath,listenerTag,ret==RESULT_CODE_FILE_NOTFOUND?3:2,ret);
			} 
			
		}
	}
	/**
	 * Runs after each attempt, successful or not: the manager starts pending tasks and then
	 * updates this task's entry.
	 */
	protected void cleanupTask(){
		DownloadTaskManager.getInstance().startPendingTasks();
		DownloadTaskManager.getInstance().updateTask(this);
	}
	/**
	 * 检查任务是否可执行
	 */
	protected boolean checkReady(){
		// While the launch page is loading, the task is updated and re-enqueued instead of run,
		// and run() returns without touching state or the listener.
		if (BaseInfo.isLoadingLaunchePage()) {
			DownloadTaskManager.getInstance().updateTask(this);
			DownloadTaskManager.getInstance().enqueueTask(this);
			return false;
		}
		return true;
	}
	
	/**
	 * Upper bound of 102400 bytes; doDownload() shrinks it to the content length when that is
	 * smaller.
	 */
	private static final int BUFFER_SIZE = 1024 * 100;	//读取缓冲区的最大大小
	
	//返回码对应说明
	private static final int RESULT_CODE_SUCCESS = 0;
	/**
	 * run() treats 0 and 1 as success, 7, 8 and 21 as candidates for a host-change retry, and 5 as
	 * a not-found failure.
	 */
	private static final int RESULT_CODE_OUTPUTFILE_EXSISTED = 1;
	private static final int RESULT_CODE_HTTP_STATUS_ERROR = 2;
	private static final int RESULT_CODE_ILLEGAL_PROTOCOL = 3;
	private static final int RESULT_CODE_SDCARD_ERROR = 4;
	private static final int RESULT_CODE_FILE_NOTFOUND = 5;
	private static final int RESULT_CODE_NON_SPECIFIC = 6;
	private static final int RESULT_CODE_CONNECT_TIMEOUT = 7;
	private static final int RESULT_CODE_TIMEOUT = 8;
	private static final int RESULT_CODE_LESS10M = 9;
	private static final int RESULT_CODE_IO_EXCEPTION = 10;
	private static final int RESULT_CODE_FILE_RENAME_FAIL = 12;
	private static final int RESULT_CODE_CREATE_TMP_FAIL = 13;
	private static final int RESULT_CODE_SOCKET_EXCEPTION = 16;
	private static final int RESULT_CODE_NET_ERROR = 20;
	private static final int RESULT_CODE_ILLEGAL_URL = 21;

	protected int doDownload() {
		int resultCode = RESULT_CODE_FILE_NOTFOUND;
		boolean canResume = false;
		DownloadSqlHelper downloadSqlHelper = null;
		DownloadEntity entity = null;
		RandomAccessFile output = null;
		InputStream in = null;
		//临时下载文件，下载中断时不会删除
		File tempFile = null;
		//目标文件
		File targetFile = null;
		//读取缓冲区大小，尚未确定时为0，用于超时日志
		int bufferSize = 0;

		DownloadLogger.log("Download task begin : " + this.url);
		// 检查sd卡是否可写
		if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
			DownloadLogger.log("sdcard error.");
			return RESULT_CODE_SDCARD_ERROR;
		}

		// With appendTimestamp, filePath "/a/b.js" at millis 123 gives "/a/b.js123", so the check
		// below and the temp file use the stamped name.
		String targetPath = appendTimestamp ? filePath + System.currentTimeMillis() : filePath;
		targetFile = new File(targetPath);
		if (targetFile.exists()) {
				// A non-empty existing target ends the task; a zero-length one is treated as
				// broken and downloaded again.
				if(targetFile.length()!=0){//存在同时文件无大小有问题	
			DownloadLogger.log("Output file already exists. Skipping download." + this.url);
			return RESULT_CODE_OUTPUTFILE_EXSISTED;
				}
		}
		if (!NetworkUtils.isNetworkAvailable(context)) {
			DownloadLogger.log("network error." + this.url);
			return RESULT_CODE_NET_ERROR;
		}

		if (StorageUtils.checkAvailableStorage()) {
			// 下载前保存临时文件
			String tempFilePath = targetPath + ".download";
			//下载信息存储对象
			downloadSqlHelper = DownloadSqlHelper.getInstance(context);
			downloadSqlHelper.open();

			try {
				// Records are keyed by the temp path, so a resume applies only to the same target
				// path; a lookup error just disables resuming.
				entity = downloadSqlHelper.getEntity(tempFilePath);
				//是否可以开启断点续传
				canResume = null != entity && entity.getDownloadedSize() > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (canResume) {
				try {
					tempFile = new File(tempFilePath);
					// 临时文件丢失或记录不合法时放弃断点续传
					if(!tempFile.exists()||tempFile.length()==0||(entity!=null&&entity.getDownloadedSize()>entity.getTotalSize()) ){
						downloadSqlHelper.delete(entity);
						canResume = false;
						tempFile.delete();
					} else {
						// "rws" mode writes content and metadata to storage synchronously on each
						// write, keeping the file in step with the recorded size.
						output = new RandomAccessFile(tempFile, "rws");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					output = null;
				}
			}

			try {
				reportPoint();
				HttpURLConnection connection = openConnection(url);
				connection.setRequestProperty("Connection", "Keep-Alive");
				//开始进行断点续传
				if (canResume) {
					try{
						// Writing continues at the recorded offset and the Range header asks for
						// the rest, e.g. 4096 saved bytes gives "bytes=4096-".
						output.seek(entity.getDownloadedSize());

						// 设置range头以取得剩余部分的文档
						connection.setRequestProperty("Range", "bytes=" + entity.getDownloadedSize() + "-");
						Log.e(tag, "断点续传：bytes=" + entity.getDownloadedSize() + "-" + entity.getTotalSize()
								+ "; url" + url);
					}catch (Exception e) {
						// With canResume false the later branch inserts a fresh record and reopens
						// the temp file, so the download restarts from zero.
						e.printStackTrace();	
						canResume = false;
					downloadSqlHelper.delete(entity);
					}
				}
				
				int statusCode = connection.getResponseCode();
				reportPoint();
				// A server that ignores the Range header answers 200 with the whole file, which is
				// then written from the start again.
				if (canResume && statusCode == HttpURLConnection.HTTP_OK) {
					output.setLength(0);
					// Zeroing the entity count makes the running total below start at 0, matching
					// the truncated file.
					entity.setDownloadedSize(0);
				}
				// During a resume, 404 and other statuses end the attempt, except 416, which
				// deletes the temp file and calls doDownload() again; that call then rejects the
				// stale record because the temp file is gone.
				if ((canResume && statusCode!=HttpURLConnection.HTTP_PARTIAL && statusCode!= HttpURLConnection.HTTP_OK)) {
					Log.e(tag, "断点 getStatusCode：" + statusCode);
					if (statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
						return RESULT_CODE_FILE_NOTFOUND;
					}else if (statusCode==416) {//请求范围不合法，删除临时文件重新下载
						try {
							tempFile.delete();
							return doDownload();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if (statusCode!=HttpURLConnection.HTTP_PARTIAL) {//rang不支持的情况
						return  RESULT_CODE_HTTP_STATUS_ERROR;
					}
					
				    
				}
				// A 302 with a Location header stores the new url and returns 302 for run() to
				// restart; without the header the response falls through to the body read below.
				if (HttpURLConnection.HTTP_MOVED_TEMP == statusCode) {
					String location = connection.getHeaderField("Location");
					if (!TextUtils.isEmpty(location)) {
						url = location;
						return statusCode;// 由run()使用新的url重新下载
					}
				}

				// 检查HTTP响应码是否为200 或者是断点续传需要返回码206
				if (!canResume&&statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
					Log.e(tag, "getStatusCode：" + statusCode);
					DownloadLogger.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
					if (statusCode==HttpURLConnection.HTTP_NOT_FOUND) {
						return RESULT_CODE_FILE_NOTFOUND;
					}
					return RESULT_CODE_HTTP_STATUS_ERROR;
				}
			
				in = connection.getInputStream();
				String contentEncoding = connection.getContentEncoding();
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(new BufferedInputStream(in));
				}
				// HttpURLConnection reports -1 when the length is unknown; that value is stored as
				// the total and handled by the buffer sizing below.
				int contentLength = connection.getContentLength();
				if (!canResume) {
					// 向数据库中插入一条新的数据
					entity = new DownloadEntity();
					entity.setDownloadedSize(0);
					entity.setTotalSize(contentLength);
					entity.setPath(tempFilePath);
					downloadSqlHelper.insert(entity);
					try{
					tempFile = new File(tempFilePath);
						if(!tempFile.getParentFile().exists()){
							try{
							if (!BaseInfo.isForQihooHelper(context)) {
								// 触发应用外部缓存目录的创建
								context.getExternalCacheDir();
							}
							}catch (Exception e) {
							}
							tempFile.getParentFile().mkdirs();
						}
						// When createNewFile() reports false, it is called once more and the
						// thread pauses 5 ms before the file is opened.
						if (!tempFile.createNewFile()) {
							Logger.d( "createNewFile false wait 5ms ");
							tempFile.createNewFile();
							try {
							    Thread.sleep(5);
							} catch (InterruptedException e) {
							}
						}					
					output = new RandomAccessFile(tempFile, "rws");
					}catch (FileNotFoundException e) {
						// A FileNotFoundException gets one more create-and-wait attempt; a second
						// failure returns RESULT_CODE_CREATE_TMP_FAIL, with the database record
						// already inserted.
						try {
							Logger.d( "FileNotFoundException createNewFile false wait 5ms ");
							tempFile.createNewFile();
							try {
							    Thread.sleep(5);
							} catch (InterruptedException ee) {
							}
							output = new RandomAccessFile(tempFile, "rws");
						} catch (FileNotFoundException e1) {
							Logger.d( "FileNotFoundException 文件创建失败"+""+e1.getMessage());
							return RESULT_CODE_CREATE_TMP_FAIL;
						}
					}
					
				}

				int nRead = 0;
				// total starts at the resumed offset or 0, so the database holds the absolute byte
				// count, e.g. resuming at 4096 and reading 1000 bytes records 5096.
				int total = entity.getDownloadedSize();
				// For a 2000-byte body the buffer is 2000 bytes; an unknown length (-1) or 0 falls
				// back to the full 100 KB.
				bufferSize = Math.min(BUFFER_SIZE, contentLength);
				if (bufferSize == 0 || bufferSize == -1) {
					bufferSize = BUFFER_SIZE;
				}
				byte[] buffer = new byte[bufferSize];

				while ((nRead = in.read(buffer)) != -1) {
					output.write(buffer, 0, nRead);
					total += nRead;
					// Persisting after each chunk lets an interrupted download resume from the
					// last written byte.
					downloadSqlHelper.updateDownloadedSize(tempFilePath, total);
				}
				// The record is removed once the stream ends, before the rename, so a later rename
				// failure leaves no resume record.
				downloadSqlHelper.delete(entity);
				reportPoint();
				if (appendTimestamp) {
					// 带时间戳下载时，最终仍保存到原路径
					try {
						// The final name is the plain filePath, and any file already there is
						// deleted so the rename can take its place.
						targetFile = new File(this.filePath);
						targetFile.delete();//存在同名
					} catch (Exception e) {
					}

				}
				// When renameTo fails, a target with the temp file's length counts as success;
				// otherwise the target is deleted after a 10 ms pause and the rename is tried once
				// more.
				if (!tempFile.renameTo(targetFile)) {
					if(targetFile.exists() && targetFile.length()== tempFile.length()){
						resultCode = RESULT_CODE_SUCCESS;
						DownloadLogger.log("Download task success : " + this.url);
							return resultCode;
						}else{
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (targetFile.exists()) {
								targetFile.delete();
							}
							if (tempFile.renameTo(targetFile)) {
								resultCode = RESULT_CODE_SUCCESS;
								DownloadLogger.log("Download task success : " + this.url);
								reportPoint();	
								return resultCode;
							}else{
								Logger.d( "FileNotFoundException 文件重命名 错误");
								return RESULT_CODE_FILE_RENAME_FAIL;
							}
							
						}
					} else {
						resultCode = RESULT_CODE_SUCCESS;
				
						DownloadLogger.log("Download task success : " + this.url);
						reportPoint();	
						return resultCode;
					}

			} catch (IllegalArgumentException e) {
				DownloadLogger.log("Download fail : illegal url : " + e.getMessage() +";"+this.url + "," + RESULT_CODE_ILLEGAL_PROTOCOL);
				e.printStackTrace();
				resultCode = RESULT_CODE_ILLEGAL_PROTOCOL;
			} catch (SocketException e) {
			    DownloadLogger.log("Download fail : SocketException : " + e.getMessage() +";"+this.url + ",3");
			    e.printStackTrace();
			    resultCode = RESULT_CODE_SOCKET_EXCEPTION;
			} catch (UnknownHostException e) {
			    DownloadLogger.log("Download fail : illegal url : " + e.getMessage() +";"+this.url + ",3");
			    e.printStackTrace();
			    resultCode = RESULT_CODE_ILLEGAL_URL;
			}catch (ConnectTimeoutException ee) {
				DownloadLogger.log("Download fail : ConnectTimeoutException : " + ee.getMessage() +";"+this.url + "," + RESULT_CODE_CONNECT_TIMEOUT);
				ee.printStackTrace();
			    resultCode = RESULT_CODE_CONNECT_TIMEOUT;
			} catch (SocketTimeoutException e) {
				DownloadLogger.log("Download fail : SocketTimeoutException : " + e.getMessage() +";"+bufferSize+this.url + "," + RESULT_CODE_TIMEOUT);
				e.printStackTrace();
				resultCode = RESULT_CODE_TIMEOUT;
			} catch (IOException e) {
				DownloadLogger.log("Download fail : IOException : " + e.getMessage() + e.toString() + this.url + ",路径="+tempFilePath + "错误号=" + RESULT_CODE_IO_EXCEPTION);
				e.printStackTrace();
				resultCode = RESULT_CODE_IO_EXCEPTION;
			} catch (Exception e) {
				DownloadLogger.log("Download fail : Exception 未知错误 : " + e.getMessage() + this.url + "," + RESULT_CODE_NON_SPECIFIC);
				e.printStackTrace();
				resultCode = RESULT_CODE_NON_SPECIFIC;
			} finally {
				// Runs on every exit from the try block, including the early returns, closing the
				// file, the stream and the database helper.
				try {
				    if (output != null) {
				        output.close();
				    }
				   
				    if (in != null) {
				        in.close();
				    }
				    if (downloadSqlHelper != null ) {
				    	downloadSqlHelper.close();
					}
				} catch (IOException e2) {
					
				}
			}
			return resultCode;
		} else {
			// Reached when checkAvailableStorage() reports too little space; nothing is opened or
			// recorded.
			DownloadLogger.log("ERROR --- SD卡内存空间不足10M" + this.url);
			return RESULT_CODE_LESS10M;
		}
	}

	/**
	 * HttpUrlConnection创建
	 */
	public HttpURLConnection openConnection(String url){
		HttpURLConnection connection = null;
		// Any exception from parsing the URL or creating the connection is swallowed, so the
		// caller receives null instead.
		try {
			URL urlSrc = new URL(url);
			connection = NetTool.createConnection(urlSrc, "GET", 10000);
		} catch (Exception e) {
		}
		return connection;
	}
	public void setListener(DownloadListener listener) {
			// run() checks for null before each callback, so a null listener silences
			// notifications.
			this.listener = listener;
	}
}
