package io.dcloud.streamdownload;

/**
 * Result of one DownloadTask. Called on the download thread.
 */
public interface DownloadListener {
	/**
	 * @param url      the URL last requested (after a host change or redirect it is the new one)
	 * @param filePath the local file
	 * @param tag      TaskInfo.type of the task
	 * @param status   1 success, 2 failure, 3 not found on the server
	 * @param code     DownloadTask result code (0 downloaded, 1 file already there, others errors)
	 */
	void onDownloadFinished(String url, String filePath, String tag, int status, int code);
}
