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
 * One page of a stream app with the files it needs. On the index page it also holds the URLs of
 * index.zip, pages.zip and idle.zip.
 */
public class PageTask {
    private String url;
    private String href;
    private String appId;
    private String key;
    private String indexZipUrl;
    private String pagesZipUrl;
    private String idleZipUrl;
    private AppTask appTask;
    private int priority = AppStreamUtils.PRIORITY_NORMAL;
    /** The json "priority" of the page. */
    private int declaredPriority;
    /** 0 not yet, 1 all files on disk, 2 a file failed. */
    private int state = 0;
    private boolean index;
    private List<FileTask> files = new ArrayList<FileTask>();
    private List<String> dependencies = new ArrayList<String>();

    public PageTask(String pageUrl, String href, String appid) {
        this.url = pageUrl;
        this.href = href;
        this.appId = appid;
    }

    public String getAppId() {
        return appId;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        // href is appended as given, so it must be relative to www and must not start with "/".
        return AppidUtils.getWWWFilePathByAppid(appId) + "/" + href;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIndexZipUrl() {
        return indexZipUrl;
    }

    public void setIndexZipUrl(String indexZipUrl) {
        this.indexZipUrl = indexZipUrl;
    }

    public String getPagesZipUrl() {
        return pagesZipUrl;
    }

    public void setPagesZipUrl(String pagesZipUrl) {
        this.pagesZipUrl = pagesZipUrl;
    }

    public String getIdleZipUrl() {
        return idleZipUrl;
    }

    public void setIdleZipUrl(String idleZipUrl) {
        this.idleZipUrl = idleZipUrl;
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

    public int getDeclaredPriority() {
        return declaredPriority;
    }

    public void setDeclaredPriority(int declaredPriority) {
        this.declaredPriority = declaredPriority;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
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

    /**
     * Empty when no app task is set. Every key is matched against every page, so a key listed
     * twice adds its pages twice. Results follow the order of the dependencies.
     */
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
        // Starts at 1, so a page with no files counts as complete. Once set to 2 it is never
        // lowered, so one failed file outweighs any number of missing ones.
        int newState = 1;
        for (FileTask file : files) {
            // Only files not yet done are checked on disk. A file found there counts as done even
            // if it had failed.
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
        // A change back to 0 is not reported, so callers only hear when a page finishes or fails.
        return changed && state != 0;
    }

    /**
     * Unzips index.zip into www and returns the files of this page that are still missing.
     */
    public List<FileTask> extractIndexZip() {
        // If index.zip is missing or fails to unzip, the work still goes on. The result lists
        // whatever the disk lacks, so those files can still be fetched one by one.
        File zip = new File(AppStreamUtils.getIndexZipFilePath(appId));
        if (zip.exists()) {
            try {
                ZipUtils2.unzip(zip, AppidUtils.getWWWFilePathByAppid(appId) + "/");
            } catch (IOException e) {
                DownloadLogger.log("PageTask#extractIndexZip : " + e.getMessage());
            }
        }
        List<FileTask> missing = new ArrayList<FileTask>();
        // Every state is reset from the disk. A file that had failed becomes 0 and is listed as
        // missing again.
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
        // A missing pages.zip raises the same IOException as a damaged one and is only logged.
        try {
            ZipUtils2.unzip(new File(AppStreamUtils.getPagesZipFilePath(appId)), AppidUtils.getWWWFilePathByAppid(appId) + "/");
        } catch (IOException e) {
            DownloadLogger.log("PageTask#extractPagesZip : " + e.getMessage());
        }
    }
}
