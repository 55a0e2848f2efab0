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
		// Launches MainActivity as soon as the application gets its base context.
		startActivity(intent);
	}

}
