package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.DownloadLogger;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a stream app with the files it needs. The names follow their callers:
 * getAppId() is the page URL, getName() the appid, and on the index page getLabel(),
 * getRootDir() and getPageUrl() hold the URLs of index.zip, pages.zip and idle.zip.
 */
public class PageTask {
    private String appId;
    private String href;
    private String name;
    private String key;
    private String label;
    private String rootDir;
    private String pageUrl;
    private AppTask appTask;
    private int priority = AppStreamUtils.PRIORITY_NORMAL;
    /** The json "priority" of the page. */
    private int progress;
    /** 0 not yet, 1 all files on disk, 2 a file failed. */
    private int state = 0;
    private boolean downloaded;
    private List<FileTask> files = new ArrayList<FileTask>();
    private List<String> dependencies = new ArrayList<String>();

    public PageTask(String pageUrl, String href, String appid) {
        this.appId = pageUrl;
        this.href = href;
        this.name = appid;
    }

    /** The appid. */
    public String getName() {
        return name;
    }

    /** The page URL. */
    public String getAppId() {
        return appId;
    }

    public String getFilePath() {
        return AppidUtils.getWWWFilePathByAppid(name) + "/" + href;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** URL of index.zip. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** URL of pages.zip. */
    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /** URL of idle.zip. */
    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public AppTask getAppTask() {
        return appTask;
    }

    public void setAppTask(AppTask appTask) {
        this.appTask = appTask;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** Marks the index page. */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void addFile(FileTask file) {
        files.add(file);
    }

    public List<FileTask> getFiles() {
        return files;
    }

    /** A page this one refers to, by its key in appstream.json. */
    public void addDependency(String referKey) {
        dependencies.add(referKey);
    }

    public List<PageTask> getDependencyPages() {
        List<PageTask> result = new ArrayList<PageTask>();
        if (appTask != null) {
            for (String referKey : dependencies) {
                for (PageTask page : appTask.getPages()) {
                    if (referKey.equals(page.key)) {
                        result.add(page);
                    }
                }
            }
        }
        return result;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Works the state out from the files: 2 if one failed, else 0 while one is missing, else 1.
     * With rescanDisk, files found on disk count as done first.
     *
     * @return true if the state changed to 1 or 2
     */
    public boolean updateState(boolean rescanDisk) {
        int newState = 1;
        for (FileTask file : files) {
            if (rescanDisk && file.getState() != 1 && StorageUtils.checkFileExist(file.getFilePath())) {
                file.setState(1);
            }
            if (file.getState() == 2) {
                newState = 2;
            } else if (file.getState() == 0 && newState != 2) {
                newState = 0;
            }
        }
        boolean changed = newState != state;
        state = newState;
        return changed && state != 0;
    }

    /**
     * Unzips index.zip into www and returns the files of this page that are still missing.
     */
    public List<FileTask> extractIndexZip() {
        File zip = new File(AppStreamUtils.getIndexZipFilePath(name));
        if (zip.exists()) {
            try {
                ZipUtils2.unzip(zip, AppidUtils.getWWWFilePathByAppid(name) + "/");
            } catch (IOException e) {
                DownloadLogger.log("PageTask#extractIndexZip : " + e.getMessage());
            }
        }
        List<FileTask> missing = new ArrayList<FileTask>();
        for (FileTask file : files) {
            if (StorageUtils.checkFileExist(file.getFilePath())) {
                file.setState(1);
            } else {
                file.setState(0);
                missing.add(file);
            }
        }
        return missing;
    }

    /** Unzips pages.zip into www. */
    public void extractPagesZip() {
        try {
            ZipUtils2.unzip(new File(AppStreamUtils.getPagesZipFilePath(name)), AppidUtils.getWWWFilePathByAppid(name) + "/");
        } catch (IOException e) {
            DownloadLogger.log("PageTask#extractPagesZip : " + e.getMessage());
        }
    }
}
