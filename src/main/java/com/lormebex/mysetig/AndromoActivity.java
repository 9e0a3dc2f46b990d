/*
 * Base activity for the app's screens, with the setup order fixed in onCreate. The layout comes
 * first, then the toolbar found in it, then the Up arrow if isParentReachable allows it. Two
 * one-shot hooks are then posted to the main thread: onToolbarSwatchReady at once and
 * onDelayedAdLoad a second later. onDestroy cancels whichever hook has not yet run. Up taps
 * resolve getParentClassNamesArray through findParentClass and either open the first class that
 * loads or finish this screen.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, puts up the toolbar, shows Up when
 * a parent screen resolves, and calls the swatch and delayed-ad hooks after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Delay between onCreate and onDelayedAdLoad, in milliseconds.
	 */
	private static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * Bound to the main looper, so both hooks run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable swatchReady = new Runnable()
	{
		@Override
		public void run()
		{
			// Fixed -1 values: no colours are worked out here, so subclasses always get the
			// no-colour case.
			onToolbarSwatchReady(-1, -1);
		}
	};

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class ParentResolver
	{
		/**
		 * True when c is an AndromoActivity with a parent class that resolves. themeTag is not used.
		 */
		public boolean isReachable(Context c, String themeTag)
		{
			// Reaches the private findParentClass, which a nested class may call; any other kind
			// of Context gives false.
			return (c instanceof AndromoActivity && ((AndromoActivity) c).findParentClass() != null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before findViewById, because the toolbar is looked up in the layout this sets.
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar bar = getSupportActionBar();
			// isParentReachable returns false unless overridden, so by default no Up arrow is
			// shown even when findParentClass would resolve.
			if (bar != null && isParentReachable())
			{
				bar.setDisplayHomeAsUpEnabled(true);
			}
		}
		// Posted rather than called, so the hook runs only after the whole onCreate chain, the
		// subclass's part included, has returned.
		handler.post(swatchReady);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy()
	{
		// Removing both callbacks keeps the hooks from running on a destroyed screen, for example
		// one closed within the one-second ad delay.
		handler.removeCallbacks(swatchReady);
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected void setToolbarTitle(int res)
	{
		// With the toolbar disabled there is no support action bar, so the title goes to the
		// window instead.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setTitle(res);
		}
		else
		{
			setTitle(res);
		}
	}

	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	protected boolean isDetailActivity()
	{
		return (false);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	protected boolean isParentReachable()
	{
		return (false);
	}

	/**
	 * Class names of the parent screens; the first that resolves is the Up target.
	 */
	public String[] getParentClassNamesArray()
	{
		return (new String[0]);
	}

	/**
	 * Called once the toolbar colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	/**
	 * Called about a second after onCreate, for the screen to load its ads.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Adds no items of its own; the flag is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = findParentClass();
			if (parent != null)
			{
				// With CLEAR_TOP, a parent already in the task comes to the front and the screens
				// above it, this one included, are finished. Otherwise a new parent starts on top.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			else
			{
				// No parent resolves, so Up acts like Back.
				finish();
			}
			return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	private Class<?> findParentClass()
	{
		// A null or empty array gives null, as does an array in which no name loads.
		String[] names = getParentClassNamesArray();
		if (names != null)
		{
			for (String name : names)
			{
				try
				{
					// The first name that loads wins and later names are not tried.
					return (Class.forName(name));
				}
				catch (ClassNotFoundException e)
				{
					// Try the next one.
				}
			}
		}
		return (null);
	}
}
