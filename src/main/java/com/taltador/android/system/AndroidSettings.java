/*
 * Holds a shared Intent that opens the system location-source settings screen.
 */
package com.taltador.android.system;

import android.content.Intent;

public class AndroidSettings {
	public final static Intent GPS_ACTION=
    		new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
}
