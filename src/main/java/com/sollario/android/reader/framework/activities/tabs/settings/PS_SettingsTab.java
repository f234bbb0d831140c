/*
 * Shows the settings screen as a tab activity whose whole content is a PS_SettingsModule view.
 * Resume, destroy and cache-size refreshes are forwarded to that module.
 */
package com.sollario.android.reader.framework.activities.tabs.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_SettingsTab extends Activity
{
	// Instance vars
	protected PS_SettingsModule module;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Sets up module
		setUpModule();

		// Sets the view
		setContentView(module);
	}

	/**
	 * Setups the module for the Settings Tab
	 */
	public void setUpModule()
	{
		module = new PS_SettingsModule(this, ((PS_Application) getApplication()));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The module is cleared after destruction, which is why onResume and updateCacheSize check
		// for null.
		module.onDestroy();
		module = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (module != null)
		{
			module.onResume();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is delegated to the enclosing activity, so this screen has to run embedded in a
		// parent.
		getParent().onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void updateCacheSize() {
		if(module != null)
			module.updateCacheSize();
	}
}
