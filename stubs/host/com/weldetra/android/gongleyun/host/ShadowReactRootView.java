// Host stand-in (Robolectric shadow): React Native's root view hands its size, the keyboard and
// the screen's dimensions to the JS app through Yoga and native maps, which can't load on the
// JVM, and no JS app runs here: the root view stays an empty frame.
package com.weldetra.android.gongleyun.host;

import com.facebook.react.ReactRootView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ReactRootView.class)
public class ShadowReactRootView extends ShadowViewGroup {
    @Implementation
    protected void enableLayoutCalculation() {
    }

    @Implementation
    protected void updateRootLayoutSpecs(int widthMeasureSpec, int heightMeasureSpec) {
    }

    @Implements(className = "com.facebook.react.ReactRootView$CustomGlobalLayoutListener")
    public static class ShadowGlobalLayoutListener {
        @Implementation
        protected void onGlobalLayout() {
        }
    }
}
