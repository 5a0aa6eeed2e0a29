package com.cyvara.android;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes this (Test + the manifest's application class) in place of CyvaRaApplication. All tests
 * share one process, so Parse, which the app initializes once per process, is reset after each test.
 */
public class TestCyvaRaApplication extends CyvaRaApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParseCorePlugins"), "getInstance"), "reset");
	}
}
