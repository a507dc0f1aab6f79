/*
 * Activity that hosts the React Native root component "gongleyun".
 */
package com.weldetra.android.gongleyun;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "gongleyun";
  }
}
