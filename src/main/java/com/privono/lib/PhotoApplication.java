package com.privono.lib;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import android.app.Application;

/**
 * The app's own start: initialises ACRA before any screen, so that ErrorReporter.getInstance()
 * is there for the screens' error paths. No form, form URI or mail address is configured, so
 * crash reports are kept on the device and none leaves it.
 */
@ReportsCrashes(formKey = "")
public class PhotoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
