package com.cyvara.android;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.cyvara.android.Activities.ApplicationLaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launch() throws Exception {
		Activity a = Robolectric.buildActivity(ApplicationLaunchActivity.class).setup().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		System.out.println("NEXT: " + next);
		Activity b = Robolectric.buildActivity(com.cyvara.android.Activities.LoadingActivity.class, next).setup().get();
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); Intent n = shadowOf(b).getNextStartedActivity(); if (n != null) { System.out.println("NEXT2: " + n); break; } }
	}
}
