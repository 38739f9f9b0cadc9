// Stand-in for the push SDK's InstrumentedActivity: a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
