package com.solnerex.app;

import android.app.Activity;

/**
 * Base class of all activities of the app.
 */
public class BaseActivity extends Activity {
}
