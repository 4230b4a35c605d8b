/*
 * Reuses the shared version screen unchanged; onCreate only delegates to the parent.
 */
package com.ellavel.ecykr.setting;

import android.os.Bundle;

public class Version extends com.ellavel.setting.Version {
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}
}
