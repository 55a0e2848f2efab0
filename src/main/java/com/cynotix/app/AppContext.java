package com.cynotix.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public class AppContext extends Application {
	@Override
	public void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Runs after super so this context is usable for the Intent.
		Intent intent = new Intent(this, MainActivity.class);
		// An application context has no task of its own, so the activity needs a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Launches MainActivity as soon as the application gets its base context.
		startActivity(intent);
	}

}
