package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * Traffic-free module that the host hands to StreamAppFeatureImpl through loadModules(). The
 * feature forwards the page calls of the same names to it.
 */
public abstract class BaseTrafficFree extends BaseFeature.BaseModule {

    /** Called once when the feature starts. */
    public abstract void checkTrafficFreeInterface();

    /**
     * Each call receives the calling page and the arguments it passed, as a JSON array.
     */
    public abstract void freetrafficRequest(IWebview pWebview, JSONArray array);

    public abstract void freetrafficBind(IWebview pWebview, JSONArray array);

    public abstract void freetrafficRelease(IWebview pWebview, JSONArray array);

    public abstract void freetrafficInfo(IWebview pWebview, JSONArray array);

    /**
     * The only call with a result, which is returned directly to the caller.
     */
    public abstract boolean freetrafficIsValid(IWebview pWebview, JSONArray array);
}
