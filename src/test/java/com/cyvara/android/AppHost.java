package com.cyvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvara.android.Activities.HTMLContentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run in Robolectric: starts an activity as Android would (resolving its intent
 * through the manifest), lets the main looper and the app's background tasks run, follows the intents
 * the app fires and prints what each screen shows.
 */
public final class AppHost {

	/**
	 * An upper limit for nextIntent's wait, 20 seconds.
	 */
	private static final long TIMEOUT_MILLIS = 20000;

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(launcher);
	}

	/** Starts the activity the intent resolves to, through create, start, resume and visible. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		// Fails the test when the manifest has no activity for the intent.
		if (info == null) throw new AssertionError("No activity handles " + intent);
		ActivityInfo activityInfo = info.activityInfo;
		try {
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
			// as on a device, an activity that finishes in onCreate is not started
			if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
			Activity activity = controller.get();
			// Lets work posted during start-up run before the screen is described.
			idle();
			System.out.println(describe(activity));
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that from starts, and starts it. */
	public static Activity next(Activity from) {
		return start(nextIntent(from));
	}

	/** Follows the started activities from from until one of class target is on screen, going through intro screens as a user would. */
	public static <T extends Activity> T follow(Activity from, Class<T> target) {
		Activity current = from;
		while (!target.isInstance(current)) {
			// Intro screens must be continued, or they never start the next activity.
			if (current.getIntent().hasExtra(HTMLContentActivity.INTRO_SCREENS_EXTRA)) continueIntro(current);
			current = next(current);
		}
		return target.cast(current);
	}

	/** Pages to the last intro screen and taps its continue button. */
	public static void continueIntro(Activity intro) {
		ViewPager pager = (ViewPager) intro.findViewById(R.id.html_viewpager);
		// Jumps without animation, so the page is in place right after idle.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle();
		// The pager also holds neighboring pages; only a visible continue button is tapped.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.intro_continue_button);
			if (button.getVisibility() == View.VISIBLE) button.performClick();
		}
	}

	/** The next intent from starts, waiting for its background work. */
	public static Intent nextIntent(Activity from) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		// Polls by running the looper and sleeping 20 ms, so background threads can post the
		// start.
		while (System.currentTimeMillis() < end) {
			idle();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) return intent;
			sleep();
		}
		throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
	}

	/** Runs what is queued on the main looper, letting background tasks post their results. */
	public static void idle() {
		// Five rounds of idle with a 20 ms sleep, about 100 ms, give background tasks time to
		// post. The final idle runs what they posted last.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The screen's title and the texts it shows, a list's rows one a line. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": "
				+ (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()) + "\n");
		collect(activity.findViewById(android.R.id.content), text, "  ");
		return text.toString();
	}

	private static void collect(View view, StringBuilder text, String indent) {
		// Invisible and gone views are skipped along with their children.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				// Each adapter row is built fresh through getView, not taken from the screen, and
				// is printed on one line with " | " between its texts.
				collect(adapter.getView(i, null, (ViewGroup) view), row, "");
				text.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append("\n");
			}
		} else if (view instanceof TextView) {
			CharSequence viewText = ((TextView) view).getText();
			if (viewText != null && viewText.length() > 0) text.append(indent).append(viewText).append("\n");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text, indent);
		}
	}
}
