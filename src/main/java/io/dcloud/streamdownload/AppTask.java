package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream app as described by its appstream.json.
 */
public class AppTask {
    private String rootUrl;
    private String appId;
    private PageTask currentPage;
    /**
     * Kept apart from currentPage; getFiles lists the index page's files first, then these.
     */
    private List<PageTask> pages = new ArrayList<PageTask>();
    /** 0 running, 1 ready (the index page is on disk), 2 the index page failed. */
    private int state = 0;

    public AppTask(String rootUrl, String appid) {
        this.rootUrl = rootUrl;
        this.appId = appid;
    }

    /** The "rooturl" of appstream.json; the files' URLs start with it. */
    public String getRootUrl() {
        return rootUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The index page. */
    public PageTask getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(PageTask currentPage) {
        this.currentPage = currentPage;
    }

    public void addPage(PageTask page) {
        pages.add(page);
    }

    /** The pages other than the index page. */
    public List<PageTask> getPages() {
        return pages;
    }

    /** The files of the index page and of every other page. */
    public List<FileTask> getFiles() {
        List<FileTask> files = new ArrayList<FileTask>();
        // While no index page is set, only the other pages' files are returned.
        if (currentPage != null) {
            files.addAll(currentPage.getFiles());
        }
        for (PageTask page : pages) {
            files.addAll(page.getFiles());
        }
        return files;
    }

    public int getState() {
        return state;
    }

    /**
     * Updates every page; the app takes the state of its index page.
     *
     * @return true if the state changed to 1 or 2
     */
    public boolean updateState(boolean rescanDisk) {
        // Other pages are refreshed too, but only the index page decides the app state.
        for (PageTask page : pages) {
            page.updateState(rescanDisk);
        }
        // With no index page the app falls back to 0.
        int newState = 0;
        if (currentPage != null) {
            currentPage.updateState(rescanDisk);
            newState = currentPage.getState();
        }
        boolean changed = newState != state;
        state = newState;
        // A move back to 0 is not reported. Example: 0 to 1 returns true, 1 to 2 true, 1 to 0
        // false, 1 to 1 false.
        return changed && state != 0;
    }
}
