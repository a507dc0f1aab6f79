/*
 * Exposes a React Native module that runs JavaScript source strings in its own JavaScriptCore
 * context on one background thread. It settles each caller's promise with the result serialized as
 * JSON, or rejects it with the script's exception. Every dispatch runs in posting order against
 * the same context, so globals persist between scripts. The operation and cancel methods settle
 * their promises at once. Destroying the instance stops the thread.
 */
package com.weldetra.android.gongleyun.module;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSValue;

/**
 * Dispatch JS code to a JS engine on a background thread and resolve its result as JSON.
 */
public class RNDispatchModule extends ReactContextBaseJavaModule {
    private JSContext jsContext;
    private HandlerThread handlerThread;
    private Handler handler;

    public RNDispatchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        jsContext = new JSContext();
        handlerThread = new HandlerThread("JSPrediction");
        handlerThread.start();
        // The handler is bound to the started thread's looper, so everything posted through it
        // runs on that thread.
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public String getName() {
        return "RNDispatch";
    }

    @ReactMethod
    public void dispatchJSCode(final String code, final Promise promise) {
        dispatchJSCodeWithOperation(code, null, promise);
    }

    /**
     * Always resolves 'dummy_id'.
     */
    @ReactMethod
    public void requestOperation(final Promise promise) {
        promise.resolve("dummy_id");
    }

    @ReactMethod
    private void dispatchJSCodeWithOperation(final String code, final String opId,
                                             final Promise promise) {
        // Posting returns immediately and leaves the calling bridge thread free while the script
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("JSC", "Eval begin");
                    final JSValue jsValue = jsContext.evaluateScript(code);
                    Log.d("JSC", "Eval done");
                    // The result value is serialized with the engine's JSON conversion before it
                    // crosses the bridge.
                    promise.resolve(jsValue.toJSON());
                } catch (JSException e) {
                    promise.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void cancelAll(Promise promise) {
        promise.resolve(null);
    }

    /**
     * Resolves null directly.
     */
    @ReactMethod
    public void cancelOperation(Promise promise) {
        promise.resolve(null);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (handlerThread != null) {
            // Quitting stops the looper without running tasks still queued.
            handlerThread.quit();
            handlerThread = null;
        }
    }
}
