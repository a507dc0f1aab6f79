/*
 * Names the states of the reader's detection and photo-taking flow.
 */
package com.weldetra.android.gongleyun.opkreader

enum class ControlState {
    DETECTING,
    TAKE_PHOTO_MANUALLY,
    AUTO_DETECTED_RESULT,
    CAPTURE_CURRENT_FRAME,
    TAKEN_PHOTO_MANUALLY_RESULT
}
