/*
 * Pausable countdown driven by a main-looper Handler. start fixes an end time from the remaining
 * time. Each tick recomputes what is left from elapsedRealtime, reports it with a percentage and
 * reposts itself. pause saves the time still left and removes the pending tick, so resume, which
 * calls start, continues from there.
 */
package com.QuareTo.integrate.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 可暂停的倒计时，在主线程回调 onTick 与 onFinish
 */
public abstract class AdvancedCountdownTimer {
	private final long mMillisInFuture;
	private final long mCountdownInterval;
	// 剩余时长
	private long mRemainTime;
	private long mStopTimeInFuture;
	private boolean mPaused = false;
	private boolean mCancelled = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AdvancedCountdownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
		mRemainTime = millisInFuture;
	}

	public final AdvancedCountdownTimer start() {
		mCancelled = false;
		mPaused = false;
		// This is also reached when start or resume runs after the time ran out; onFinish then
		// fires at once and no tick is posted.
		if (mRemainTime <= 0) {
			onFinish();
			return this;
		}
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mRemainTime;
		mHandler.removeCallbacks(mTick);
		// The first tick waits at most the remaining time; with 300 ms left and a 1000 ms interval
		// it waits 300 ms.
		mHandler.postDelayed(mTick, Math.min(mCountdownInterval, mRemainTime));
		return this;
	}

	public final void pause() {
		if (mPaused || mCancelled) {
			return;
		}
		mRemainTime = mStopTimeInFuture - SystemClock.elapsedRealtime();
		mPaused = true;
		mHandler.removeCallbacks(mTick);
	}

	public final void resume() {
		if (mPaused && !mCancelled) {
			start();
		}
	}

	public final void cancel() {
		mCancelled = true;
		mHandler.removeCallbacks(mTick);
	}

	public abstract void onTick(long millisUntilFinished, int percent);

	public abstract void onFinish();

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mPaused || mCancelled) {
				return;
			}
			long left = mStopTimeInFuture - SystemClock.elapsedRealtime();
			if (left <= 0) {
				mRemainTime = 0;
				onFinish();
			} else {
				mRemainTime = left;
				// The percentage is of time elapsed: a total of 10000 with 2500 left gives
				// 7500*100/10000 = 75.
				onTick(left, (int) ((mMillisInFuture - left) * 100 / mMillisInFuture));
				// onTick may pause or cancel the timer, so the flags are checked again before
				// reposting.
				if (!mPaused && !mCancelled) {
					mHandler.postDelayed(this, Math.min(mCountdownInterval, left));
				}
			}
		}
	};
}
