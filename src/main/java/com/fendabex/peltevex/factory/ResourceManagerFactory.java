package com.fendabex.peltevex.factory;

import android.content.Context;

import com.fendabex.peltevex.util.ResourceManager;

/**
 * Gives the app's ResourceManager; the start hands it the application context first.
 */
public class ResourceManagerFactory {

	private static ResourceManager instance;

	public static synchronized void setContext(Context context) {
		instance = new ResourceManager(context.getApplicationContext());
	}

	public static synchronized ResourceManager get() {
		return instance;
	}
}
