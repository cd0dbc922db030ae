/*
 * Application subclass whose onCreate only hands on to the platform default, so the app runs no
 * startup work of its own here.
 */
package ch.seltaren.android.traveldiary;

import android.app.Application;

public class MainApplication extends Application {

	/***********************************************************************************************
	 * Application events (like onCreate, onStart, ... )
	 **********************************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
