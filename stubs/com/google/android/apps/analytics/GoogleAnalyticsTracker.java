/*
 * Stand-in for the analytics library's tracker: an analytics service is not rebuilt here. It holds
 * only the members that InstallerActivity calls, logs each page view it is given and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Ignores its account and context, whereas the library's tracker begins a tracking session
	 * here.
	 */
	public void start(String accountId, Context context)
	{
	}

	public void trackPageView(String page)
	{
		Log.i("GoogleAnalyticsTracker", "page view " + page);
	}

	public void dispatch()
	{
	}

	public void stop()
	{
	}
}
