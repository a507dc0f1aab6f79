/*
 * Forwards named events to React Native JavaScript as "newEvent" messages whose map holds "name"
 * and "data". Events emitted before a React context exists are queued unless noQueue is set.
 * onReactContextInitialized stores the context, replays the queue in order and then clears it. A
 * single shared instance comes from getInstance.
 */
package com.weldetra.android.gongleyun.rn;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RnEventEmitter implements ReactInstanceManager.ReactInstanceEventListener {
  private static RnEventEmitter instance;
  private List<Event> eventList;
  private ReactContext reactContext;

  private RnEventEmitter() {
    eventList = new ArrayList<>();
  }

  /**
   * Queued events keep the raw object and are converted only on replay, so an unsupported type is
   * accepted here and dropped later, in onReactContextInitialized.
   */
  public synchronized void emit(String eventName, Object data, boolean noQueue) {
    String dataStr = String.valueOf(data);
    // With noQueue and no context, data is still converted, so an unsupported type still throws,
    // but nothing is sent.
    if (reactContext == null && !noQueue) {
      Timber.d("Queued event %s with data: %s", eventName, dataStr);
      eventList.add(new Event(eventName, data));
      return;
    }

    WritableMap eventData = Arguments.createMap();
    eventData.putString("name", eventName);

    // Only these exact types pass; a Long or Float, for example, reaches the throw.
    if (data == null) {
      eventData.putNull("data");
    } else if (data instanceof Boolean) {
      eventData.putBoolean("data", (Boolean) data);
    } else if (data instanceof Double) {
      eventData.putDouble("data", (Double) data);
    } else if (data instanceof Integer) {
      eventData.putInt("data", (Integer) data);
    } else if (data instanceof String) {
      eventData.putString("data", (String) data);
    } else if (data instanceof WritableArray) {
      eventData.putArray("data", (WritableArray) data);
    } else if (data instanceof WritableMap) {
      eventData.putMap("data", (WritableMap) data);
    } else {
      throw new IllegalArgumentException("data illegal");
    }

    // This guard is needed because the noQueue path can arrive here without a context.
    if (reactContext != null) {
      Timber.d("Emit event to JS with name: %s, data: %s", eventName, dataStr);
      reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit("newEvent", eventData);
    }
  }

  @Override
  public synchronized void onReactContextInitialized(ReactContext context) {
    reactContext = context;
    for (Event event : eventList) {
      try {
        // The re-entrant call is allowed because synchronized locks are re-entrant. The context is
        // already set, so nothing is re-queued during the loop.
        emit(event.eventName, event.data, true);
      } catch (IllegalArgumentException e) {
        Timber.e(e, "Dropped queued event %s", event.eventName);
      }
    }
    eventList.clear();
  }

  /**
   * Lazily creates the instance, locking on the class object rather than the instance.
   */
  public synchronized static RnEventEmitter getInstance() {
    if (instance == null) {
      instance = new RnEventEmitter();
    }

    return instance;
  }

  private class Event {
    String eventName;
    Object data;

    Event(String eventName, Object data) {
      this.eventName = eventName;
      this.data = data;
    }
  }
}
