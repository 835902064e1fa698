/*
 * Stand-in for the support library's FragmentActivity, which is served only inside AARs that Maven
 * cannot put on a class path. LogcatActivity uses nothing beyond what Activity already gives.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Empty body. The support library's class adds a fragment manager and lifecycle support on top of
 * Activity.
 */
public class FragmentActivity extends Activity {
}
