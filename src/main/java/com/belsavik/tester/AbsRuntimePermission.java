/*
 * An empty abstract Activity base that adds no members or behavior.
 */
package com.belsavik.tester;

import android.app.Activity;

public abstract class AbsRuntimePermission extends Activity {
}
