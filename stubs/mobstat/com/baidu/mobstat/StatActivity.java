// Stand-in for the statistics SDK's activity base class, which can't be had here: a plain
// Activity that reports nothing.
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {
}
