/*
 * Stand-in for the com.app1580 kit's BaseActivity (the kit is the maker's own and is not served):
 * the common base of the app's screens, a plain Activity.
 */
package com.app1580.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
