/*
 * Stand-in for the host runtime's IWebview: the page that called a JS feature.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
	IApp obtainApp();

	String obtainFullUrl();

	Context getContext();

	Activity getActivity();
}
