/*
 * Sets up the app process. onCreate plants a Timber debug tree, starts Amplitude with foreground
 * tracking, starts the push service, and schedules the reminder job under REMINDER_JOB_ID. The
 * ReactNativeHost builds its ReactInstanceManager through the override below, loading JS from the
 * bundled asset with developer support off and taking its modules from MainReactPackage and
 * GongleyunPackage.
 */
package com.weldetra.android.gongleyun;

import android.app.Application;

import com.amplitude.api.Amplitude;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.weldetra.android.gongleyun.module.GongleyunPackage;
import com.weldetra.android.gongleyun.pushservice.LunaPushHelper;
import com.weldetra.android.gongleyun.reminder.ReminderJobScheduler;
import com.weldetra.android.gongleyun.rn.RNExceptionHandler;
import com.weldetra.android.gongleyun.rn.RnEventEmitter;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class MainApplication extends Application implements ReactApplication {
  /**
   * MainApplicationTest expects this to yield one pending, persisted ReminderJobService job
   * repeating every 120 minutes.
   */
  public static final int REMINDER_JOB_ID = 1;

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new GongleyunPackage());
    }

    @Override
    protected ReactInstanceManager createReactInstanceManager() {
      ReactInstanceManager manager = ReactInstanceManager.builder()
          .setApplication(MainApplication.this)
          .setBundleAssetName(getBundleAssetName())
          .setJSMainModulePath(getJSMainModuleName())
          .addPackages(getPackages())
          .setUseDeveloperSupport(getUseDeveloperSupport())
          .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
          .setNativeModuleCallExceptionHandler(new RNExceptionHandler(MainApplication.this))
          .build();
      // Registered on the manager, so the shared RnEventEmitter hears of each React context it
      // initializes; TestApp clears that singleton so every started app registers anew.
      manager.addReactInstanceEventListener(RnEventEmitter.getInstance());
      return manager;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.plant(new Timber.DebugTree());
    Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);
    LunaPushHelper.initPushService(this);
    new ReminderJobScheduler(this).schedule(REMINDER_JOB_ID);
  }
}
