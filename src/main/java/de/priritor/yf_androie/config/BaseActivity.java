package de.priritor.yf_androie.config;

import android.app.Activity;
import android.os.Bundle;

import de.priritor.emsc.EMS;

/**
 * Base of the app's screens: holds the running EMS service, which the config items read and write
 * the settings through.
 */
public class BaseActivity extends Activity {

	public EMS ems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ems = EMS.getInstance();
	}
}
