package com.cyvara.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Flips between two activities (a map and its list, for example): the container of the first screen
 * folds away around its vertical axis, the next screen unfolds.
 */
public class ActivityFlipper {

	private static final String LOG_TAG = "ActivityFlipper";
	private static final long FLIP_DURATION_MILLIS = 250;

	/**
	 * Flip out the container view, then start the intent and finish the activity without the default
	 * transition. Without the container the activity is switched at once.
	 */
	public static void animatedStartActivityThenFinish(final Activity from, final Intent to, int containerViewId) {
		View container = from.findViewById(containerViewId);
		if (container == null) {
			if (AppState.LOGGING) Log.w(LOG_TAG, "No container view to flip, switching activities directly");
			startActivityThenFinish(from, to);
			return;
		}

		final boolean[] started = { false };
		final Runnable switchActivities = new Runnable() {

			@Override
			public void run() {
				if (!started[0]) {
					started[0] = true;
					startActivityThenFinish(from, to);
				}
			}
		};

		ScaleAnimation flipOut = new ScaleAnimation(1f, 0f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipOut.setDuration(FLIP_DURATION_MILLIS);
		flipOut.setInterpolator(new AccelerateInterpolator());
		flipOut.setFillAfter(true);
		flipOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				switchActivities.run();
			}
		});
		container.startAnimation(flipOut);
		// An animation never runs on a view that is not drawn; switch anyway
		container.postDelayed(switchActivities, FLIP_DURATION_MILLIS * 2);
	}

	/**
	 * Flip in the container view; the display size gives the pivot, since the view may not be laid out yet.
	 */
	public static void animationIn(View container, WindowManager windowManager) {
		if (container == null) {
			return;
		}
		float pivotX = container.getWidth() / 2f;
		float pivotY = container.getHeight() / 2f;
		if (windowManager != null) {
			Point displaySize = AppState.getDisplaySize(windowManager.getDefaultDisplay());
			pivotX = displaySize.x / 2f;
			pivotY = displaySize.y / 2f;
		}

		ScaleAnimation flipIn = new ScaleAnimation(0f, 1f, 1f, 1f,
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
		flipIn.setDuration(FLIP_DURATION_MILLIS);
		flipIn.setInterpolator(new DecelerateInterpolator());
		container.startAnimation(flipIn);
	}

	private static void startActivityThenFinish(Activity from, Intent to) {
		from.startActivity(to);
		from.finish();
		from.overridePendingTransition(0, 0);
	}
}
