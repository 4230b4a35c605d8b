package com.utils;

import android.app.Activity;

/** Base screen of the framework; SettingActivity only declares a field of this type. */
public class BaseActivity extends Activity {
}
