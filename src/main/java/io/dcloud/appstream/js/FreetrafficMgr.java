package io.dcloud.appstream.js;

import java.util.ArrayList;

/**
 * Keeps the traffic-free modules that have been bound or queried.
 */
public class FreetrafficMgr {
    private static FreetrafficMgr instance;
    /**
     * Modules keep the order in which they were first registered.
     */
    private ArrayList<BaseTrafficFree> modules = new ArrayList<BaseTrafficFree>();

    public static synchronized FreetrafficMgr getInstance() {
        if (instance == null) {
            instance = new FreetrafficMgr();
        }
        return instance;
    }

    /** A module is kept once; registering it again does nothing. */
    public synchronized void register(BaseTrafficFree module) {
        // contains uses equals, so a module equal to one already kept is not added; null is
        // ignored.
        if (module != null && !modules.contains(module)) {
            modules.add(module);
        }
    }
}
