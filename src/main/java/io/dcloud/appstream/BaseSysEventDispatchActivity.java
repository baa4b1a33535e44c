package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the stream-app activities. Subclasses reach the activity through "that" and handle a
 * new intent in onNewIntentImpl, which onNewIntent forwards to.
 */
public class BaseSysEventDispatchActivity extends Activity {
	/**
	 * Refers to this same activity.
	 */
	public Activity that = this;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// super runs first, then the hook, so subclasses see the base handling already done.
		onNewIntentImpl(intent);
	}

	/**
	 * Subclasses override this and call super, which stores the intent as the current one.
	 */
	public void onNewIntentImpl(Intent intent) {
		// Without this, getIntent would keep returning the intent the activity was started with.
		setIntent(intent);
	}
}
