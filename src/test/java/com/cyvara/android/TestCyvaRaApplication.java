package com.cyvara.android;

import java.lang.reflect.Method;

/**
 * The application Robolectric starts for each test (it picks Test + the manifest's application class by
 * name). Android makes the application once per process; Robolectric makes one per test in the same class
 * loader, where the Parse SDK still holds the last test's plugins, so they are cleared before the app's own
 * onCreate initializes Parse again.
 */
public class TestCyvaRaApplication extends CyvaRaApplication {

	@Override
	public void onCreate() {
		try {
			Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
