/*
 * Drives AdvancedCountdownTimer on Robolectric's main looper through ticks, a pause and a resume.
 */
package com.QuareTo.integrate.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedCountdownTimerTest {

	@Test
	public void ticksPausesResumesAndFinishes() {
		final List<String> events = new ArrayList<String>();
		AdvancedCountdownTimer timer = new AdvancedCountdownTimer(3000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished, int percent) {
				events.add("tick " + millisUntilFinished + " " + percent + "%");
			}

			@Override
			public void onFinish() {
				events.add("finish");
			}
		}.start();
		// After 1 s of 3 s, one tick reports 2000 ms left and 33%, the elapsed 1000/3000 cut to a
		// whole percent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("tick 2000 33%"), events);

		timer.pause();
		// Ten paused seconds add no tick and no finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, events.size());

		timer.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Resuming picks up with 2000 left: a tick at 1000 and 66%, then finish rather than a tick
		// at zero.
		assertEquals(List.of("tick 2000 33%", "tick 1000 66%", "finish"), events);
	}
}
