// Host stand-in for React Native's JS side, whose engine and native bridge can't load on the
// JVM: a CatalystInstance that holds the native modules of the app's packages (the lazy ones are made on demand, and none is asked for), runs
// React Native's own queues, and records every call the app makes on a JS module (such as
// RCTNativeAppEventEmitter.emit) where a caller can read it; and a Promise as JS would hold it.
package com.weldetra.android.gongleyun.host;

import android.content.Context;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsSide {
    /** Each call on a JS module: the method's name, then its arguments. */
    public static final List<Object[]> jsCalls = Collections.synchronizedList(new ArrayList<>());

    public static ReactApplicationContext newContext(Context app, List<ReactPackage> packages,
                                                     NativeModuleCallExceptionHandler handler) {
        ReactApplicationContext context = new ReactApplicationContext(app);
        List<NativeModule> modules = new ArrayList<>();
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), handler::handleException);
        Object jsModule = Proxy.newProxyInstance(JsSide.class.getClassLoader(),
                new Class<?>[]{com.facebook.react.modules.core.RCTNativeAppEventEmitter.class,
                        com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) Collections.addAll(call, args);
                    jsCalls.add(call.toArray());
                    return null;
                });
        CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(JsSide.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getJSModule": return jsModule;
                        case "getReactQueueConfiguration": return queues;
                        case "getNativeModules": return modules;
                        case "getNativeModule":
                        case "hasNativeModule":
                            for (NativeModule module : modules) {
                                if (args[0].equals(module.getName()) || args[0] == module.getClass()) {
                                    return method.getName().equals("hasNativeModule") ? true : module;
                                }
                            }
                            return method.getName().equals("hasNativeModule") ? false : null;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        context.initializeWithInstance(instance);
        for (ReactPackage reactPackage : packages) {
            if (!(reactPackage instanceof LazyReactPackage || reactPackage instanceof TurboReactPackage)) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
        }
        return context;
    }

    /** A promise as JS holds it: settled once, by resolve or by reject. */
    public static class JsPromise implements Promise {
        private final CountDownLatch settled = new CountDownLatch(1);
        public volatile Object value;
        public volatile Throwable error;
        public volatile String message;

        /** Waits for the promise to settle and returns the resolved value. */
        public Object await() throws InterruptedException {
            if (!settled.await(10, TimeUnit.SECONDS)) throw new AssertionError("promise never settled");
            return value;
        }

        @Override public void resolve(Object value) { this.value = value; settled.countDown(); }
        @Override public void reject(String code, String message) { reject(code, message, null, null); }
        @Override public void reject(String code, Throwable e) { reject(code, null, e, null); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message, e, null); }
        @Override public void reject(Throwable e) { reject(null, null, e, null); }
        @Override public void reject(Throwable e, WritableMap userInfo) { reject(null, null, e, userInfo); }
        @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
        @Override public void reject(String code, Throwable e, WritableMap userInfo) { reject(code, null, e, userInfo); }
        @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
        @Override public void reject(String message) { reject(null, message, null, null); }

        @Override
        public void reject(String code, String message, Throwable e, WritableMap userInfo) {
            this.message = message != null ? message : e != null ? e.getMessage() : null;
            this.error = e;
            settled.countDown();
        }
    }
}
