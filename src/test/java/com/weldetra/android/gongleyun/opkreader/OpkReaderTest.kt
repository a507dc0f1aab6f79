/*
 * Tests the OPK reader end to end: the camera sees a drawn strip, frames are processed on the
 * reader's image thread, and the user's choice reaches JS as an event. openReader starts the app
 * fresh, installs CameraStandIn with the scene, optionally grants CAMERA, asks NativeOpkReaderMgr
 * to present the reader, and builds the started activity by hand. Time then moves only through
 * runFor, which advances the main looper in 100 ms steps and settles both threads after each, so
 * each frame is processed before the next. Results are read from view visibility, the hint text
 * and the last event in jsEvents.
 */
package com.weldetra.android.gongleyun.opkreader

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.HandlerThread
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.R
import com.weldetra.android.gongleyun.host.CameraStandIn
import com.weldetra.android.gongleyun.jsEvents
import com.weldetra.android.gongleyun.module.NativeOpkReaderMgr
import com.weldetra.android.gongleyun.react
import com.weldetra.android.gongleyun.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OpkReaderTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /** A strip in the detection window of a portrait preview, with 10-px lines of the given greys. */
  private fun strip(vararg lines: Pair<Int, Int>) = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888).apply {
    val canvas = Canvas(this)
    canvas.drawColor(Color.rgb(200, 200, 200))
    // Each pair is (left x, grey): a 10 px wide band from y 456 to 504 on grey 200; a lower grey
    // means a darker line.
    for ((x, grey) in lines) canvas.drawRect(Rect(x, 456, x + 10, 504), Paint().apply { color = Color.rgb(grey, grey, grey) })
  }

  /**
   * Wall-clock time just after present; the seven-second test counts from it because the reader
   * uses the wall clock.
   */
  private var openedAt = 0L
  private lateinit var main: MainActivity
  /**
   * Control line at x 380 in grey 80, test line at x 340 in grey 150: depths of 120 and 50 below
   * the background, giving value 50/120, about 0.42, and level 6.
   */
  private val controlAndTestLine = arrayOf(380 to 80, 340 to 150)

  private fun openReader(scene: Bitmap, grant: Boolean = true): OpkReaderActivity {
    ShadowChoreographer.setPaused(true) // frames (the scan animation's too) come only as time is let pass
    main = startApp()
    CameraStandIn.install(app)
    CameraStandIn.pointAt(scene)
    if (grant) shadowOf(app).grantPermissions(CAMERA)
    main.react.getNativeModule(NativeOpkReaderMgr::class.java).present()
    openedAt = System.currentTimeMillis()
    // The intent present() started is popped and built into the reader activity.
    val reader = Robolectric.buildActivity(OpkReaderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    CameraStandIn.showPreview(reader.findViewById(R.id.textureView))
    return reader
  }

  /** Runs what the main and image threads were handed, with no time passing. */
  private fun OpkReaderActivity.settle() {
    ShadowLooper.idleMainLooper()
    // The field is nullable; when it is null only the main looper is run.
    ReflectionHelpers.getField<HandlerThread?>(this, "imageHandlerThread")?.let { shadowOf(it.looper).idle() }
    // Runs again for what the image thread posted back to main.
    ShadowLooper.idleMainLooper()
  }

  /** Lets the camera run, each frame's processing finished before the next frame. */
  private fun OpkReaderActivity.runFor(millis: Long) = repeat((millis / 100).toInt()) {
    ShadowLooper.idleMainLooper(100, MILLISECONDS)
    settle()
  }

  private fun OpkReaderActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    settle()
  }

  private fun OpkReaderActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
  private fun OpkReaderActivity.scanText() = findViewById<TextView>(R.id.scan).text.toString()
  private fun lastJsEvent() = JSONObject(jsEvents().last().toString())

  @Test
  fun aStripIsReadFromTheCameraAndTheConfirmedResultReachesJs() {
    val reader = openReader(strip(*controlAndTestLine))
    reader.runFor(500)
    // Half a second with both lines visible is enough: the confirm buttons and preview show, and
    // the manual button hides.
    assertTrue(reader.shows(R.id.confirmBtns) && reader.shows(R.id.previewImg) && !reader.shows(R.id.manualBtn))
    assertEquals(reader.getString(R.string.opk_hint_auto_detected), reader.scanText())
    // An unscaled window one pixel wider than the 250x100 grid, as rounding gives, reads the same.
    assertEquals(6, reader.detectLinesInOtherThread(strip(*controlAndTestLine), Rect(240, 430, 491, 530), ByteArray(25000))!!.level)

    reader.click(R.id.resetBtn)
    // Reset returns to scanning: the manual button is back, and the photo button stays hidden
    // because seven seconds haven't passed.
    assertTrue(!reader.shows(R.id.confirmBtns) && reader.shows(R.id.manualBtn) && !reader.shows(R.id.takePhotoManuallyBtn))
    reader.runFor(500)
    // After another detection, capture sends OPK_RESULT and finishes the reader.
    reader.click(R.id.captureBtn)

    assertTrue(reader.isFinishing)
    val result = lastJsEvent()
    assertEquals("OPK_RESULT", result.getString("name"))
    val data = result.getJSONObject("data")
    assertTrue(File(URI(data.getString("imgPath"))).length() > 0)
    // The photo is saved as a non-empty file directly in the app's external files directory.
    assertEquals(app.getExternalFilesDir(null), File(URI(data.getString("imgPath"))).parentFile)
    assertEquals(6, data.getInt("level"))
    assertEquals(50.0 / 120.0, data.getDouble("value"), 0.05)
    assertEquals(false, data.getBoolean("manual"))
    assertEquals(6, data.getJSONObject("raw").getInt("level"))
  }

  @Test
  fun withNoReadingAPhotoIsOfferedAfterSevenSecondsAndReadManually() {
    // Only a control line, so no reading is ever confirmed.
    val reader = openReader(strip(380 to 80))
    reader.runFor(1000)
    // After one second the photo offer is not yet shown.
    assertTrue(!reader.shows(R.id.takePhotoManuallyBtn))
    Thread.sleep(maxOf(0, openedAt + 7100 - System.currentTimeMillis())) // the reader counts 7 s on the wall clock
    reader.runFor(200)
    assertTrue(reader.shows(R.id.takePhotoManuallyBtn) && reader.shows(R.id.manualBtn))
    assertEquals(reader.getString(R.string.opk_hint_take_photo), reader.scanText())

    reader.click(R.id.takePhotoManuallyBtn)
    reader.runFor(100)
    // A manual photo shows the confirm buttons and preview, and changes the hint.
    assertTrue(reader.shows(R.id.confirmBtns) && reader.shows(R.id.previewImg))
    assertEquals(reader.getString(R.string.opk_hint_taken_photo), reader.scanText())
    reader.click(R.id.resetBtn)
    // Reset after a manual photo goes back to offering the photo, not to confirming.
    assertTrue(reader.shows(R.id.takePhotoManuallyBtn) && !reader.shows(R.id.confirmBtns))

    reader.click(R.id.takePhotoManuallyBtn)
    reader.runFor(300)
    reader.click(R.id.captureBtn)
    val data = lastJsEvent().getJSONObject("data")
    assertEquals(true, data.getBoolean("manual"))
    // A manual result is sent with manual true and level 0.
    assertEquals(0, data.getInt("level"))
    assertTrue(reader.isFinishing)
  }

  @Test
  fun theCameraIsAskedForAndTheMenuAndButtonsAct() {
    val reader = openReader(strip(), grant = false)
    assertEquals(listOf(CAMERA), shadowOf(reader).lastRequestedPermission.requestedPermissions.toList())
    // Without permission the reader requests CAMERA and sends CameraStandIn no capture requests.
    assertEquals(0, CameraStandIn.requests.size)

    shadowOf(app).grantPermissions(CAMERA)
    reader.onRequestPermissionsResult(100, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
    reader.runFor(200)
    // Once the grant arrives the camera opens, and the repeating request tagged FOCUS_TAG starts
    // with the torch on; the flash menu item switches later requests to FLASH_MODE_OFF.
    val flash = { CameraStandIn.requests.last { it.tag == "FOCUS_TAG" }.get(CaptureRequest.FLASH_MODE) }
    assertEquals(CameraMetadata.FLASH_MODE_TORCH, flash())
    shadowOf(reader).clickMenuItem(R.id.action_flashtorch)
    reader.settle()
    assertEquals(CameraMetadata.FLASH_MODE_OFF, flash())

    reader.click(R.id.manualBtn)
    // The manual button sends OPK_MANUAL and closes the reader.
    assertEquals("OPK_MANUAL", lastJsEvent().getString("name"))
    assertTrue(reader.isFinishing)
  }

  @Test
  fun dissmissClosesTheOpenReaderAndNotMain() {
    val reader = openReader(strip())
    // dissmiss finishes the open reader and leaves main running.
    main.react.getNativeModule(NativeOpkReaderMgr::class.java).dissmiss()
    assertTrue(reader.isFinishing && !main.isFinishing)
  }

  @Test
  fun aDueRationaleOffersTheSettingsPageAndHomeCloses() {
    // When a rationale is due, a snackbar explains the need; its action starts the app settings
    // page for a result, with request code 100.
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
    val reader = openReader(strip(), grant = false)
    reader.runFor(100)
    assertEquals(reader.getString(R.string.opk_permission_need_explanation),
        reader.findViewById<TextView>(R.id.snackbar_text).text.toString())
    reader.findViewById<View>(R.id.snackbar_action).performClick()
    val settings = shadowOf(reader).nextStartedActivityForResult
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
    assertEquals(100, settings.requestCode)

    // The up or home item finishes the reader.
    shadowOf(reader).clickMenuItem(android.R.id.home)
    assertTrue(reader.isFinishing)
  }
}
