// Host stand-in (Robolectric shadow): React Native's ReactInstanceManager would start a thread
// that loads the JS engine and the bundle, which can't run on the JVM. Creating (or recreating)
// the React context instead builds one on the JS-side stand-in with the app's packages, counts
// the request, and hands the context on as React Native does once a context is set up.
package com.weldetra.android.gongleyun.host;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @RealObject
    private ReactInstanceManager realManager;

    /** How many times a React context was asked for. */
    public int contextRequests;

    @Implementation
    protected void recreateReactContextInBackground(JavaScriptExecutorFactory jsExecutorFactory,
                                                    JSBundleLoader jsBundleLoader) {
        contextRequests++;
        Context app = ReflectionHelpers.getField(realManager, "mApplicationContext");
        List<ReactPackage> packages = ReflectionHelpers.getField(realManager, "mPackages");
        NativeModuleCallExceptionHandler handler =
                ReflectionHelpers.getField(realManager, "mNativeModuleCallExceptionHandler");
        ReactApplicationContext context = JsSide.newContext(app, packages, handler);
        ReflectionHelpers.setField(realManager, "mCurrentReactContext", context);
        ReflectionHelpers.callInstanceMethod(realManager, "moveReactContextToCurrentLifecycleState");
        Collection<ReactInstanceManager.ReactInstanceEventListener> listeners =
                ReflectionHelpers.getField(realManager, "mReactInstanceEventListeners");
        for (ReactInstanceManager.ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
            listener.onReactContextInitialized(context);
        }
    }

    /** Running the JS app in a root view is the JS engine's part: nothing runs it here. */
    @Implementation
    protected void attachRootViewToInstance(ReactRootView rootView) {
    }
}
