package io.dcloud.appstream.db;

/**
 * A resumable download: its temp file and how much of it is on disk.
 */
public class DownloadEntity {
	private String path;
	/**
	 * Bytes already written to the temp file; as an int, sizes stay below about 2 GB.
	 */
	private int downloadedSize;
	/** Content length sent by the server, -1 when it sent none. */
	private int totalSize;

	public DownloadEntity() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
}
