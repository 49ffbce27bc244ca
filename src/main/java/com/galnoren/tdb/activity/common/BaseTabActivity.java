package com.galnoren.tdb.activity.common;

import android.app.TabActivity;

/**
 * Base of the tab screen.
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {
}
