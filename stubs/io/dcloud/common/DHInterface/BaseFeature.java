/*
 * Stand-in for the host runtime's BaseFeature: a JS feature the host loads. mFeatureMgr is the
 * host's manager, set by the host; loadModules answers the feature's modules, none unless the
 * host has added them to mModules.
 */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class BaseFeature {
	protected AbsMgr mFeatureMgr;
	protected ArrayList<BaseModule> mModules = new ArrayList<BaseModule>();

	/** A module that the host loads for a feature. */
	public static abstract class BaseModule {
	}

	public ArrayList<BaseModule> loadModules() {
		return mModules;
	}

	public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
	}
}
