package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

/**
 * One file of a stream app (a page or a resource listed in appstream.json).
 */
public class FileTask {
    private String url;
    private String href;
    private String appid;
    /** 0 not yet, 1 on disk, 2 failed. */
    private int state = 0;
    private PageTask page;

    public FileTask(String url, String href, String appid) {
        this.url = url;
        this.href = href;
        this.appid = appid;
    }

    public String getUrl() {
        return url;
    }

    /** Where the file goes: the app's www folder plus the json href. */
    public String getFilePath() {
        return AppidUtils.getWWWFilePathByAppid(appid) + "/" + href;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Takes a download status (1 success, 2 failure, 3 not found).
     *
     * @return true if the state changed
     */
    public boolean updateState(int status) {
        // Anything but success, 3 (not found) included, becomes 2.
        int newState = status == 1 ? 1 : 2;
        boolean changed = newState != state;
        state = newState;
        // Example: state 2 then status 3 returns false; state 0 then status 1 returns true.
        return changed;
    }

    /** The priority of the page the file belongs to. */
    public int getPriority() {
        // A file with no page uses PRIORITY_NORMAL.
        return page != null ? page.getPriority() : AppStreamUtils.PRIORITY_NORMAL;
    }

    public PageTask getPage() {
        return page;
    }

    public void setPage(PageTask page) {
        this.page = page;
    }
}
