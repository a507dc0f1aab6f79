/*
 * Gives React Native JavaScript, under the module name Logger, calls that record Amplitude events,
 * set the user id and set user properties. It also exports a constant naming the Android market.
 * Both property methods build their JSONObject the same way: the bridged map is turned into a
 * HashMap, and each value is wrapped with JSONObject.wrap.
 */
package com.weldetra.android.gongleyun.module

import com.amplitude.api.Amplitude
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class LoggerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return "Logger"
    }

    @ReactMethod
    fun logEvent(event: String, props: ReadableMap) {
        val propJsonObj = JSONObject()
        for ((key, value) in props.toHashMap()) {
            // JSONObject.wrap turns nested maps and lists into JSON types. A null value stays
            // null, and put with null removes the key, so null properties are not sent.
            propJsonObj.put(key, value?.let { JSONObject.wrap(it) })
        }
        Amplitude.getInstance()
                .logEvent(event, propJsonObj)
    }

    @ReactMethod
    fun setUserId(userId: String?) {
        Amplitude.getInstance().userId = userId
    }

    /**
     * Properties are copied the same way as in logEvent before being sent to Amplitude.
     */
    @ReactMethod
    fun setUserProps(props: ReadableMap) {
        val propJsonObj = JSONObject()
        for ((key, value) in props.toHashMap()) {
            propJsonObj.put(key, value?.let { JSONObject.wrap(it) })
        }
        Amplitude.getInstance()
                .setUserProperties(propJsonObj)
    }

    override fun getConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        // The value is fixed here, so JavaScript sees the same market on every device.
        constants["androidMarket"] = "huawei"
        return constants
    }

}
