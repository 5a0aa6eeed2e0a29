package com.cyvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.lang.reflect.Method;

/**
 * The app's Application as Robolectric makes it (it picks Test + the manifest's class by name): each test
 * gets a new Application in the same JVM, where a device starts a new process. The Parse SDK keeps its
 * setup in statics and refuses a second initialize, so it is reset first, as a new process would have it.
 * The install-time permissions a device grants from the manifest are granted here too.
 */
public class TestCyvaRaApplication extends CyvaRaApplication {

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		try {
			// Parse is reached by name, and its private destroy is forced open, so the reset needs
			// no hook in the SDK.
			Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Last, so the app's own setup sees the granted permissions and a Parse with no earlier
		// initialize.
		super.onCreate();
	}
}
