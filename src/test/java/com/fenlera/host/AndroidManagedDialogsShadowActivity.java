package com.fenlera.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host glue for running under Robolectric: Android's showDialog(int) creates a managed dialog once
 * through onCreateDialog(int, Bundle), prepares it through onPrepareDialog(int, Dialog, Bundle) on
 * every call and shows it; Robolectric's ShadowActivity asks only onCreateDialog(int). This shadow,
 * named in robolectric.properties, keeps the rest of ShadowActivity and lets Activity's own
 * showDialog run.
 */
@Implements(Activity.class)
public class AndroidManagedDialogsShadowActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
