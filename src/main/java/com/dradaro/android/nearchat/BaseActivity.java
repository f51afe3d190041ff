package com.dradaro.android.nearchat;

import android.support.v7.app.ActionBarActivity;

/**
 * Common parent of the screens that show the support action bar.
 */
public class BaseActivity extends ActionBarActivity {
}
