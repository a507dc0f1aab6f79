/*
 * Streams camera preview frames into an ImageReader, analyzes a band of opkVisibleHeight pixels
 * from each frame on a background HandlerThread, and reports a read value and level through
 * RnEventEmitter. Camera setup runs openCamera, then cameraStateCallback.onOpened, cameraPreview,
 * camCapSessionStateCb.onConfigured and doAfAndRepeatCapture, with cameraOpenCloseLock making
 * closeCamera wait for a pending open. Each frame passes through imageToByteArray, BitmapUtils,
 * assembleOpkInfo and detectLinesInOtherThread, and isDetectorRunning lets only one frame be
 * processed at a time. The volatile controlState is shared by the camera callbacks, the worker
 * thread and the UI thread; it decides whether frames are analyzed and which buttons show, and the
 * switchTo methods change it and post the matching view updates. The screen ends when the user
 * confirms a result, which saves a JPEG and emits OPK_RESULT, or chooses manual input, which emits
 * OPK_MANUAL.
 */
package com.weldetra.android.gongleyun.opkreader

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.facebook.react.bridge.Arguments
import com.weldetra.android.gongleyun.R
import com.weldetra.android.gongleyun.logging.Blaster
import com.weldetra.android.gongleyun.opkreader.detector.LineDetector
import com.weldetra.android.gongleyun.opkreader.detector.LineTranslator
import com.weldetra.android.gongleyun.rn.RnEventEmitter

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.Semaphore

import kotlin.math.max
import kotlin.math.min

import timber.log.Timber

/**
 * The camera is tied to foreground time: onResume starts the worker thread and opens the camera,
 * and onPause closes the camera before quitting the thread.
 */
class OpkReaderActivity : AppCompatActivity() {

  /**
   * Rotation in degrees passed to BitmapUtils for every frame; cameraPreview overwrites the
   * default of 90 with SENSOR_ORIENTATION before the reader is created.
   */
  private var sensorOrientation = 90

  private var imageHandlerThread: HandlerThread? = null
  /**
   * Assigned in startImageHandleBackground and still pointing at the old looper after
   * stopImageHandleBackground, which is why the frame listener checks imageHandlerThread for null
   * before posting.
   */
  private lateinit var imageHandler: Handler

  /**
   * Null means no torch choice yet; doAfAndRepeatCapture treats null as on, while the menu toggle
   * turns null into true before negating it, so the first menu tap gives false and turns the torch
   * off.
   */
  private var isTorchOn: Boolean? = null
  /**
   * Height in pixels of the analyzed band; onCreate replaces the default with 120dp, the same band
   * cameraPreview uses to offset the texture view, and the frame worker divides it by the view
   * height to get the crop ratio.
   */
  var opkVisibleHeight = 200

  private var imageReader: ImageReader? = null

  /**
   * Set on the ImageReader thread before a frame is posted, cleared on the worker thread when
   * nothing is found or on the UI thread once a result is shown, so frames arriving meanwhile are
   * closed unprocessed.
   */
  @Volatile
  private var isDetectorRunning = false

  /**
   * Assigned in openCamera before the device is opened; doAfAndRepeatCapture centers its focus
   * region on it, so that method needs openCamera to have found a camera first.
   */
  private lateinit var sensorArraySize: Rect
  /**
   * Grayscale buffer of 250 x 100 = 25000 bytes, one per pixel of the detector window, written row
   * by row at index y * 250 + x and reused for every frame.
   */
  private  val intensities = ByteArray(25000)

  /**
   * Output buffer of imageToByteArray; it is reallocated only when the plane sizes of a frame add
   * up to a different total, so calls keep returning the same array object until then.
   */
  private var capturedImageBytes: ByteArray = ByteArray(0)

  //Used to lock the camera open and close
  private  val cameraOpenCloseLock = Semaphore(1)
  /**
   * True from a successful camera id lookup in openCamera until closeCamera; it blocks repeated
   * opens and makes onConfigured ignore sessions that finish configuring after the camera was
   * closed.
   */
  private  var cameraOpened = false

  private lateinit var cameraManager: CameraManager
  private var cameraDevice: CameraDevice? = null
  private var camCapSession: CameraCaptureSession? = null
  /**
   * One builder shared by the repeating preview and the focus captures; cameraPreview creates it
   * once per open with both the TextureView and ImageReader surfaces as targets, and closeCamera
   * clears it.
   */
  private var capRequestBuilder: CaptureRequest.Builder? = null

  private var animatorLeft: ObjectAnimator? = null
  private var animatorRight: ObjectAnimator? = null
  /**
   * Distance in pixels the scan overlay travels; startScanAnimation replaces the default with the
   * texture view width plus 120dp before the animators are built.
   */
  private var scanTranslateX = 1000f
  private val scanAnimateDuration = 3500L
  /**
   * Read by the animator chain to decide whether to keep sweeping; startScanAnimation is called
   * from the frame listener while stopScanAnimation runs on the UI thread.
   */
  @Volatile
  private var scanAnimated = false

  /**
   * The semaphore taken in openCamera is released here, either by onOpened or by a failure
   * callback while cameraDevice is still null because onOpened never ran, so a disconnect after
   * opening does not release it a second time.
   */
  private val cameraStateCallback = object : CameraDevice.StateCallback() {

    override fun onOpened(cameraDevice: CameraDevice) {
      //Unlock the locker
      cameraOpenCloseLock.release()
      this@OpkReaderActivity.cameraDevice = cameraDevice
      // Starts building the capture session at once with the newly opened device.
      cameraPreview(cameraDevice)
      Timber.d("Camera permission acquired opened")
    }

    override fun onDisconnected(cameraDevice: CameraDevice) {
      //Unlock the locker, unless onOpened already did
      if (this@OpkReaderActivity.cameraDevice == null) cameraOpenCloseLock.release()
      //Release the camera
      cameraDevice.close()
      this@OpkReaderActivity.cameraDevice = null
      Crashlytics.logException(Throwable("cameraDevice disconnected"))
      Timber.d("Camera permission acquired disConnected")
    }

    override fun onError(cameraDevice: CameraDevice, error: Int) {
      Toast.makeText(this@OpkReaderActivity, R.string.opk_camera_failed, Toast.LENGTH_SHORT).show()
      //Unlock the locker, unless onOpened already did
      if (this@OpkReaderActivity.cameraDevice == null) cameraOpenCloseLock.release()
      //Release the camera
      cameraDevice.close()
      this@OpkReaderActivity.cameraDevice = null
      Timber.d("Camera permission acquired error")

      // An error ends the screen after the device has been closed and the toast queued.
      finish()
    }
  }

  private val camCapSessionStateCb: CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {
    // Runs once the session with both surfaces is ready; it does nothing if closeCamera has
    // already run, and the first session delivered is the one kept in camCapSession.
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
      if (cameraOpened) {
        if (camCapSession == null) {
          camCapSession = cameraCaptureSession
        }

        if (capRequestBuilder == null || cameraDevice == null) {
          return
        }

        // Resets the focus trigger on the shared builder before the focus sequence rebuilds its
        // requests.
        capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
        try {
          doAfAndRepeatCapture()
        } catch (e: CameraAccessException) {
          e.printStackTrace()
        }

      }
    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
      Toast.makeText(this@OpkReaderActivity, "Camera configuration change", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * True in the three states in which frames are analyzed; in AUTO_DETECTED_RESULT and
   * TAKEN_PHOTO_MANUALLY_RESULT the frame listener closes every image unprocessed, which keeps the
   * shown result steady.
   */
  val needRunDetector: Boolean
    get() = controlState == ControlState.DETECTING
      || controlState == ControlState.TAKE_PHOTO_MANUALLY
      || controlState == ControlState.CAPTURE_CURRENT_FRAME


  /**
   * Written from the UI thread and from the ImageReader callback; volatile so the frame listener
   * and the worker see each change without extra locking.
   */
  @Volatile
  private var controlState: ControlState = ControlState.DETECTING

  /**
   * Latest result shown in previewImg; set only on the UI thread and read by the confirm button,
   * which does nothing while it is null.
   */
  private var detectee: DetectResult? = null

  private val surfaceTextureListener = object: TextureView.SurfaceTextureListener {
    // Reached only when onResume found the texture unavailable, so cameraPreview gets a
    // SurfaceTexture to draw into.
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
      openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    // Returning true lets TextureView release the SurfaceTexture; onResume waits for a new one.
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
      return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }
  }
  /**
   * Reference time for the 7000 ms auto-detection limit in the frame listener; it is taken when
   * the activity object is constructed and is not reset by onResume or the reset button.
   */
  private var startTs = System.currentTimeMillis()

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    Timber.d("Camera permission onNewIntent")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.opk_activity_opk_reader)
    // Published before the camera starts so code holding the companion reference can reach this
    // instance; the weak reference does not keep a finished activity alive.
    opened = WeakReference(this)

    Timber.d("Camera permission onCreated")
    // Example: at density 3.0 this is 360 pixels.
    opkVisibleHeight = getDp(120)
    cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    initViews()
    // Sets DETECTING and posts the matching button visibility before any frame is delivered.
    switchToDetecting()
  }

  override fun onResume() {
    super.onResume()
    Timber.d("Camera permission onResume")
    // The worker thread has to exist before the camera opens, since frames are posted to
    // imageHandler as soon as the session repeats.
    startImageHandleBackground()
    val textureView = findViewById<AutoFitTextureView>(R.id.textureView)
    // After a pause the TextureView may still hold its texture, in which case no availability
    // callback comes, so the camera is opened directly.
    if (textureView.isAvailable) {
      openCamera()
    } else {
      textureView.surfaceTextureListener = surfaceTextureListener
    }
  }

  override fun onPause() {
    super.onPause()
    Timber.d("Camera permission onPause")
    // Camera first, thread second: closeCamera stops the frame source so nothing new is posted,
    // and quitSafely still runs work already queued.
    closeCamera()
    stopImageHandleBackground()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.opk_menu_opk_reader, menu)


    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Handle item selection
    when (item.itemId) {
      R.id.action_flashtorch -> {
        // Trace: null becomes true, then the negation gives false; after that each tap flips the
        // stored value.
        isTorchOn = isTorchOn ?: true
        isTorchOn = !isTorchOn!!

        val type = if (isTorchOn!!) "on" else "off"
        Blaster.logEvent("BC_OPK_FLASH", mapOf("type" to type))

        // Reissues the focus sequence because FLASH_MODE is written to the builder only there.
        doAfAndRepeatCapture()
        return true
      }
      android.R.id.home -> {
        Blaster.logEvent("BC_OPK_BACK")
        finish()
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

  private fun startImageHandleBackground() {
    // A second onResume without an onPause keeps the running thread.
    if (imageHandlerThread == null) {
      imageHandlerThread = HandlerThread("Image Processor")
      imageHandlerThread!!.start()
      imageHandler = Handler(imageHandlerThread!!.looper)
    }
  }

  private fun openCamera() {
    Timber.d("Camera permission open %s", cameraOpened)
    // checkPermission may show a Snackbar or start a permission request as a side effect; on
    // grant, onRequestPermissionsResult calls back into this method.
    if (checkPermission() && !cameraOpened) {
      Timber.d("Camera permission open")
      val cameraId = getCameraId()

      if (cameraId != null) {
        val cc = cameraManager.getCameraCharacteristics(cameraId)
        //The size of the active array of sensor pixels. May not include all of the pixels returned by getPixelArraySize().
        sensorArraySize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

        try {
          //Lock the camera open
          cameraOpenCloseLock.acquire()
          // A null handler delivers cameraStateCallback on the calling thread's looper, which is
          // the main thread for every caller shown here.
          cameraManager.openCamera(cameraId, cameraStateCallback, null)
        } catch (e: CameraAccessException) {
          Crashlytics.logException(e)
          Toast.makeText(this, R.string.opk_camera_session_configure_failed, Toast.LENGTH_SHORT).show()
          //Unlock the locker
          cameraOpenCloseLock.release()
          Timber.d("Camera permission acquired cameraSessionExp")
        } catch (e: InterruptedException) {
          Crashlytics.logException(e)
          throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        } catch (e: SecurityException) {
          Crashlytics.logException(e)
          Toast.makeText(this, R.string.opk_camera_permission_denied, Toast.LENGTH_SHORT).show()
        }

        // Also reached after CameraAccessException or SecurityException, so further calls are
        // skipped until closeCamera resets the flag.
        cameraOpened = true
      }
    }
  }

  private fun closeCamera() {
    // Cleared before taking the lock so a session that finishes configuring meanwhile is ignored
    // by onConfigured.
    cameraOpened = false
    try {
      // Waits until a pending open has released the lock, so the device reference is settled
      // before it is closed.
      cameraOpenCloseLock.acquire()
      // Session, device and reader are released and the builder dropped, so the next open rebuilds
      // the builder with the new reader's surface.
      camCapSession?.close()
      camCapSession = null
      cameraDevice?.close()
      cameraDevice = null
      imageReader?.close()
      imageReader = null
      capRequestBuilder = null
      Timber.d("Camera permission closed")
    } catch (e: InterruptedException) {
      Crashlytics.logException(e)
      throw RuntimeException("Interrupted while trying to lock camera closing.", e)
    } finally {
      cameraOpenCloseLock.release()
    }
  }

  private fun stopImageHandleBackground() {
    // quitSafely lets already queued frame work finish; the null field is what the frame listener
    // checks to stop posting.
    imageHandlerThread?.quitSafely()
    imageHandlerThread = null
  }

  //Currently, we only use camera 0
  @Throws(CameraAccessException::class)
  private fun getCameraId(): String? {
    // Example: an id list of "0" and "1" yields "0"; a list without "0" yields null and openCamera
    // does nothing.
    val ids = cameraManager.cameraIdList
    return if (ids.isNotEmpty() && ids.contains("0")) {
      "0"
    } else null
  }

  private fun initViews() {
    findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.opk_arrow_back)
    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.opk_measured_title)
    setSupportActionBar(findViewById(R.id.toolbar))

    findViewById<View>(R.id.debugImg).visibility = View.GONE
    // The listener copies detectee into a local so the background save uses the result shown at
    // tap time even if reset clears the field meanwhile.
    findViewById<ImageView>(R.id.captureBtn).setOnClickListener {
      val result = detectee
      if (result != null) {
        // True for every state except AUTO_DETECTED_RESULT, so a result from the LineTranslator
        // fallback is reported as manual.
        val manual = controlState != ControlState.AUTO_DETECTED_RESULT
        Blaster.logEvent("BC_OPK_CONFIRM", mapOf("manual" to manual))

        // Compressing and writing the JPEG runs on the frame worker thread; finish is posted back
        // to the UI thread once the event is emitted.
        imageHandler.post(object : Runnable {
          override fun run() {
            try {
              val path = saveBitmap(result.bitmap)
              // Event payload: file URI, value as a double, level, manual flag, and a nested raw
              // map repeating value and level.
              val map = Arguments.createMap().apply {
                putString("imgPath", path)
                putDouble("value", result.value.toDouble())
                putInt("level", result.level)
                putBoolean("manual", manual)

                val raw = Arguments.createMap().apply {
                  putDouble("value", result.value.toDouble())
                  putInt("level", result.level)
                }
                putMap("raw", raw)
              }
              RnEventEmitter.getInstance().emit("OPK_RESULT", map, false)

              runOnUiThread(object : Runnable {
                override fun run() {
                  finish()
                }
              })
            } catch (e: IOException) {
              runOnUiThread(object : Runnable {
                override fun run() {
                  Toast.makeText(this@OpkReaderActivity, R.string.opk_save_failed, Toast.LENGTH_SHORT).show()
                }
              })
            }


          }
        })
      }

    }

    // Tapping the window restarts focusing on the sensor center with the current torch setting.
    findViewById<View>(R.id.detectWindow).setOnClickListener { doAfAndRepeatCapture() }

    findViewById<ImageView>(R.id.resetBtn).setOnClickListener {
      // reset
      findViewById<ImageView>(R.id.previewImg).setImageBitmap(null)
      // Clearing detectee disables the confirm button until a new result arrives.
      detectee = null
      findViewById<ImageView>(R.id.previewImg).visibility = View.GONE
      findViewById<TextView>(R.id.scan).visibility = View.VISIBLE
      findViewById<TextView>(R.id.hint).text = getString(R.string.opk_hint_default)

      // Computed before the state changes so the logged flag describes the result being discarded.
      val manual = controlState != ControlState.AUTO_DETECTED_RESULT

      // An automatic result goes back to DETECTING, any other state to TAKE_PHOTO_MANUALLY; the
      // scan animation resumes on the next analyzed frame because stopScanAnimation left
      // scanAnimated false.
      if (controlState == ControlState.AUTO_DETECTED_RESULT) {
        switchToDetecting()
      } else {
        switchToTakePhotoManually()
      }

      Blaster.logEvent("BC_OPK_REDO", mapOf("manual" to manual))
    }

    // Adds the underline with a bitwise or, keeping the other paint flags.
    findViewById<Button>(R.id.manualBtn).paintFlags = findViewById<Button>(R.id.manualBtn).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    findViewById<Button>(R.id.manualBtn).setOnClickListener {
      Blaster.logEvent("BC_OPK_MANUAL_INPUT")
      // Emits OPK_MANUAL with a null payload and closes the screen without a result.
      RnEventEmitter.getInstance().emit("OPK_MANUAL", null, false)
      finish()
    }
    findViewById<ImageView>(R.id.takePhotoManuallyBtn).setOnClickListener {
      Blaster.logEvent("BC_OPK_MANUAL_CAPTURE")
      // The next analyzed frame runs the detector with the fallback enabled, so it yields a result
      // from the full line search or from the LineTranslator guess.
      switchToCaptureCurrentFrame()
    }
  }

  /**
   * Each switch method writes controlState at once on the calling thread and posts only the view
   * changes, so the frame pipeline reacts before the UI updates.
   */
  private fun switchToDetecting() {
    controlState = ControlState.DETECTING

    runOnUiThread(object : Runnable {
      override fun run() {
        findViewById<Button>(R.id.manualBtn).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.confirmBtns).visibility = View.GONE
        findViewById<ImageView>(R.id.takePhotoManuallyBtn).visibility = View.GONE
        findViewById<ImageView>(R.id.previewImg).visibility = View.GONE
        findViewById<TextView>(R.id.scan).setText(R.string.opk_hint_default)
      }
    })
  }

  /**
   * Called from the ImageReader thread after the 7000 ms limit and from the reset button; frames
   * are still analyzed, but only a full line detection or a manual capture ends this state.
   */
  fun switchToTakePhotoManually() {
    controlState = ControlState.TAKE_PHOTO_MANUALLY
    runOnUiThread(object : Runnable {
      override fun run() {
        findViewById<Button>(R.id.manualBtn).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.confirmBtns).visibility = View.GONE
        findViewById<ImageView>(R.id.takePhotoManuallyBtn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.previewImg).visibility = View.GONE
        findViewById<TextView>(R.id.scan).setText(R.string.opk_hint_take_photo)
      }
    })
  }

  /**
   * Called on the UI thread from the worker's result block; AUTO_DETECTED_RESULT is not in
   * needRunDetector, so analysis pauses, and the scan overlay stops.
   */
  fun switchToAutoDetectedResult() {
    controlState = ControlState.AUTO_DETECTED_RESULT

    runOnUiThread(object : Runnable{
      override fun run() {
        findViewById<Button>(R.id.manualBtn).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.confirmBtns).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.takePhotoManuallyBtn).visibility = View.GONE
        findViewById<ImageView>(R.id.previewImg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan).setText(R.string.opk_hint_auto_detected)
        stopScanAnimation()
      }
    })
  }

  /**
   * Same layout as the automatic result with a different hint; reached when a result comes from
   * the LineTranslator fallback.
   */
  fun switchToTakenPhotoManuallyResult() {
    controlState = ControlState.TAKEN_PHOTO_MANUALLY_RESULT

    runOnUiThread(object : Runnable{
      override fun run() {
        findViewById<Button>(R.id.manualBtn).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.confirmBtns).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.takePhotoManuallyBtn).visibility = View.GONE
        findViewById<ImageView>(R.id.previewImg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan).setText(R.string.opk_hint_taken_photo)
        stopScanAnimation()
      }
    })
  }

  /**
   * Changes only the state; the layout stays as for manual photos until the next frame's result
   * switches it.
   */
  private fun switchToCaptureCurrentFrame() {
    controlState = ControlState.CAPTURE_CURRENT_FRAME
  }

  /**
   * JPEG quality 60, named by the current millisecond; the returned string is a file: URI rather
   * than a plain path.
   */
  @Throws(FileNotFoundException::class)
  fun saveBitmap(bitmap: Bitmap): String {
    //The picture is written to the app-specific external files directory.
    val pictureName = "${System.currentTimeMillis()}.jpg"
    val imgFile = File(getExternalFilesDir(null), pictureName)
    FileOutputStream(imgFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
    return imgFile.toURI().toString()
  }

  /**
   * maxImages of 2 together with acquireLatestImage lets the listener skip stale frames; every
   * acquired image is closed below before returning or posting.
   */
  private fun initImageReader(width: Int, height: Int) {
    imageReader = ImageReader.newInstance(width, height,
        ImageFormat.YUV_420_888, 2)

    //This listener receives the preview frames in YUV 420 format.
    imageReader?.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
      override fun onImageAvailable(imageReader: ImageReader) {
        // acquireLatestImage drops older queued frames and returns null when none is ready.
        val image = imageReader.acquireLatestImage() ?: return

        // Example: a frame arriving 7200 ms after construction while still in DETECTING switches
        // to manual photo mode and is discarded.
        if (controlState == ControlState.DETECTING && System.currentTimeMillis() - startTs > 7000) {
          switchToTakePhotoManually()
          image.close()
          return
        }

        // Frames are dropped when the state needs no detection or while a previous frame is still
        // being processed.
        if (!needRunDetector || isDetectorRunning) {
          image.close()
          return
        }

        isDetectorRunning = true
        if (!scanAnimated) {
          startScanAnimation()
        }

        // The bytes are copied before image.close() because the plane buffers are no longer valid
        // once the image is closed.
        val bytes = imageToByteArray(image)
        val imgWidth = image.width
        val imgHeight = image.height
        image.close()

        if (imageHandlerThread == null) {
          // Already quit, return
          isDetectorRunning = false
          return
        }

        imageHandler.post(object : Runnable {
          override fun run() {
            val imgProcessStart = System.currentTimeMillis()

              // Fraction of the view height that is analyzed; example: 360 / 1280 gives 0.28125 of
              // the frame passed to BitmapUtils.
              val cropRatio = opkVisibleHeight.toFloat() / findViewById<AutoFitTextureView>(R.id.textureView).height
              val previewBmp = BitmapUtils.getBitmapImageFromYUV(bytes, imgWidth, imgHeight, cropRatio, sensorOrientation)

              // assembleOpkInfo picks the centered detector window in bitmap pixels;
              // detectLinesInOtherThread crops and scales it and cuts any result image out of
              // previewBmp.
              val (bitmap, area) = assembleOpkInfo(previewBmp)
              val result = detectLinesInOtherThread(bitmap, area, intensities)

              Timber.d("ImageProcess Time: %s", System.currentTimeMillis() - imgProcessStart)
              bitmap.recycle()

              if (result != null) {
                // detectee, the preview image and the state change are applied together on the UI
                // thread, and isDetectorRunning is cleared only there, so no further frame is
                // analyzed before the result is visible.
                runOnUiThread {
                  detectee = result

                  findViewById<ImageView>(R.id.previewImg).visibility = View.VISIBLE
                  findViewById<ImageView>(R.id.previewImg).setImageBitmap(detectee!!.bitmap)

                  isDetectorRunning = false

                  if (result.isAuto) {
                    switchToAutoDetectedResult()
                  } else {
                    switchToTakenPhotoManuallyResult()
                  }
                }
              } else {
                isDetectorRunning = false
              }
          }})
        }
    }, null)
  }

  /**
   * Does nothing until onConfigured has stored the session and cameraPreview the builder; the menu
   * and the detect window call it too.
   */
  private fun doAfAndRepeatCapture() {
    if(camCapSession == null || capRequestBuilder == null) {
      return
    }
    val requestBuilder = capRequestBuilder!!

    // Fires for both captures below; the preview resumes when the completed request carries
    // FOCUS_TAG. The tag stays on the builder, so after the first call the cancel capture and the
    // repeating request carry it as well.
    val captureCallback = object : CameraCaptureSession.CaptureCallback() {
      override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        super.onCaptureCompleted(session, request, result)
        if (request.tag == "FOCUS_TAG") {
          //the focus trigger is complete -
          //resume repeating (preview only), clearing AF trigger
          capRequestBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
          // Rebuilds from the same shared builder after the trigger is cleared, so the repeating
          // preview keeps the focus mode, region and torch choice set below.
          camCapSession?.setRepeatingRequest(requestBuilder.build(), null, null)
        }
      }
    }

    // The repeating preview stops so the cancel and start captures go out alone; it resumes only
    // in the callback above.
    camCapSession!!.stopRepeating()
    // A cancel with AF off resets any focus sequence in progress before a new one starts.
    capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
    capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
    camCapSession!!.capture(capRequestBuilder!!.build(), captureCallback, null)

    // A 20 x 20 region at the sensor center; example: an active array of 4032 x 3024 gives left
    // 2006 and top 1502. The weight 999 sits just below MeteringRectangle.METERING_WEIGHT_MAX of
    // 1000.
    val focusAreaTouch = MeteringRectangle(
        sensorArraySize.centerX() - 10,
        sensorArraySize.centerY() - 10,
        20,
        20,
        999)
    val meteringRectangleArr = arrayOf(focusAreaTouch)
    capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangleArr)
    // With no menu choice yet the torch is turned on.
    isTorchOn = isTorchOn ?: true

    capRequestBuilder!!.set(CaptureRequest.FLASH_MODE, if (isTorchOn!!) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF)
    //start a capture sequence
    //lock the focus control
    capRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
    capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
    capRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
    //tag the request so the callback can resume the preview afterwards
    capRequestBuilder!!.setTag("FOCUS_TAG")
    camCapSession!!.capture(capRequestBuilder!!.build(), captureCallback, null)
  }



  /**
   * Returns the bitmap with a centered 100dp x 40dp window scaled from view pixels to bitmap
   * pixels. Example: bitmap 720 x 180, view 1080 wide, density 3: ratio 0.667, window 200 x 80,
   * rect (260, 50, 460, 130).
   */
  fun assembleOpkInfo(bitmap: Bitmap): OpkInfo {
    val targetBmpHeight = bitmap.height
    val targetBmpWidth = bitmap.width

    val ratio = targetBmpWidth / findViewById<AutoFitTextureView>(R.id.textureView).width.toFloat()
    val originDetectorHeight = getDp(40)
    val originDetectorWidth = getDp(100)
    val finalDetectorHeight = originDetectorHeight * ratio
    val finalDetectorWidth = originDetectorWidth * ratio
    val left = (targetBmpWidth - finalDetectorWidth) / 2
    val top = (targetBmpHeight - finalDetectorHeight) / 2
    val right = left + finalDetectorWidth
    val bottom = top + finalDetectorHeight

    return OpkInfo(bitmap, Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()))
  }

  //Creates a new CameraCaptureSession for camera preview.
  private fun cameraPreview(cameraDevice: CameraDevice) {
    val textureView = findViewById<AutoFitTextureView>(R.id.textureView)
    val texture = textureView.surfaceTexture!!

    val characteristics = cameraManager.getCameraCharacteristics(getCameraId())
    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

    // Stored before the reader is created so the first frame already uses the real sensor value.
    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
    Log.d("Size real sensor", "" + sensorOrientation)

    // Example: requested width 720 against sizes 1280x720, 960x720 and 1440x1080 selects 960x720,
    // as traced in getPreviewSize.
    val previewSize = getPreviewSize(map!!.getOutputSizes<SurfaceTexture>(SurfaceTexture::class.java),
        Size(720, 960))
    // Create the reader that receives the YUV frames
    initImageReader(previewSize.width, previewSize.height)
    // Height is passed first, so a 960 x 720 output gives the view a ratio of 720:960.
    textureView.setAspectRatio(previewSize.height, previewSize.width)
    // We configure the size of default buffer to be the size of camera preview we want.
    texture.setDefaultBufferSize(previewSize.width, previewSize.height)

    // Runs after layout so textureView.height is known; example: height 1280 with 120dp = 360
    // gives translationY -460, half of the height outside the 120dp band.
    textureView.post(Runnable {
      textureView.translationY = -(textureView.height - getDp(120))/2f
      Log.d("Size real view", "${textureView.width} X ${textureView.height}")
    })

    Log.d("Size real", "${previewSize.width} X ${previewSize.height}")

    // This is the output Surface we need to start preview.
    val surface = Surface(texture)

    // We set up a CaptureRequest.Builder with the output Surface.
    if (capRequestBuilder == null) {
      // Built only when missing; closeCamera nulls it, so each open gets targets for the current
      // reader's surface.
      capRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

      capRequestBuilder?.addTarget(surface)
      capRequestBuilder?.addTarget(imageReader!!.surface)
    }

    // Here, we create a CameraCaptureSession for
    // camera preview.
    //May throw CameraAccessException if the camera is in use or the device is not open
    cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader!!.surface),
        camCapSessionStateCb, null)
  }

  //Pick the size whose height is closest to the requested width, preferring the smaller width
  private fun getPreviewSize(previewSizes: Array<Size>, previewSize: Size): Size {
    // Score = |720 - height| * 10000 + width, so the height distance dominates and width breaks
    // ties; example: 960x720 scores 960, 1280x720 scores 1280, 1440x1080 scores 3601440.
    val refWidth = previewSize.width
    var minSize: Size? = null
    var minValue = 0
    for (size in previewSizes) {
      val value = Math.abs(refWidth - size.height) * 10000 + size.width
      if (minSize == null || minValue > value) {
        minSize = size
        minValue = value
      }
    }
    // An empty array leaves minSize null and the !! throws.
    return minSize!!
  }

  private fun checkPermission(): Boolean {
    //Getting the permission status
    val result = ContextCompat.checkSelfPermission(this,
        Manifest.permission.CAMERA)

    //If permission is granted returning true
    if (result == PackageManager.PERMISSION_GRANTED)
      return true

    // When the user has declined before, a Snackbar offers the app settings page instead of asking
    // again; both routes use request code 100, and only the permission dialog result is handled
    // below.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.CAMERA)) {
      Snackbar.make(findViewById<FrameLayout>(R.id.opk_container), getString(R.string.opk_permission_need_explanation), Snackbar.LENGTH_LONG)
          .setAction(getString(R.string.opk_setting)) {
            //Open the specific App Info page:
            val uri = Uri.fromParts("package", packageName, null)
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = uri
            startActivityForResult(intent, 100)
          }.show()
    } else {
      //And finally ask for the permission
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
    }

    return false
  }

  //This method will be called when the user will tap on allow or deny
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

    Timber.d("Camera permission result")
    when (requestCode) {
      // A grant opens the camera at once; a denial is only logged.
      100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        openCamera()
      } else {
        Timber.d("Camera permission deny")
      }
    }
  }

  /**
   * Truncates toward zero; example: 100dp at density 2.625 is 262.5, returned as 262.
   */
  private fun getDp(dp: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
  }

  /* Copies a YUV_420_888 image into a single byte array:
     the Y plane first, followed by the chroma data.
     If the chroma planes are planar (pixel stride 1), V and U are interleaved
     as VUVU..., replacing zero bytes by 127.
     Otherwise the V and U buffers are copied one after the other. */
  fun imageToByteArray(image: Image): ByteArray {
    val plane0 = image.planes[0]
    val plane1 = image.planes[1]
    val plane2 = image.planes[2]

    val s0Length = plane0.buffer.remaining()
    val s1Length = plane1.buffer.remaining()
    val s2Length = plane2.buffer.remaining()
    val pixelStride2 = plane2.pixelStride

    if (capturedImageBytes.size != s0Length + s1Length + s2Length) {
      capturedImageBytes = ByteArray(s0Length + s1Length + s2Length)
    }

    // Example with s0Length 8: V bytes go to indices 8, 10, 12 and U bytes to 9, 11, 13, giving V
    // before U in each pair after the Y plane.
    if (pixelStride2 == 1) {
      // Copy Y component
      plane0.buffer.get(capturedImageBytes, 0, s0Length)
      // Copy V component
      for (i in 0..s2Length - 1) {
        var element = plane2.buffer.get(i)
        if (element.toInt() == 0) {
          element = 127.toByte()
        }
        capturedImageBytes[i * 2 + s0Length] = element
      }
      // Copy U component
      for (i in 0..s1Length - 1) {
        var element = plane1.buffer.get(i)
        if (element.toInt() == 0) {
          element = 127.toByte()
        }
        capturedImageBytes[i * 2 + s0Length + 1] = element
      }
    } else {
      // With a larger pixel stride the buffers are copied as they are, V before U, each limited to
      // its remaining() count.
      plane0.buffer.get(capturedImageBytes, 0, s0Length)
      plane2.buffer.get(capturedImageBytes, s0Length, s2Length)
      plane1.buffer.get(capturedImageBytes, s0Length + s2Length, s1Length)
    }

    return capturedImageBytes
  }

  /**
   * Crops rect from srcBitmap scaled to 250 px wide, turns it into grayscale bytes, then finds the
   * control line span, its vertical extent, the test line span and its extent in that order, each
   * step needing rc 0 from LineDetector. A full match returns an automatic DetectResult; otherwise
   * only CAPTURE_CURRENT_FRAME yields a non-automatic result from the LineTranslator guess.
   */
  fun detectLinesInOtherThread(srcBitmap: Bitmap, rect: Rect, intensities: ByteArray): DetectResult? {
    var mat: Matrix? = null

    val dw = 250
    val dh = 100

    val imgToProcess: Bitmap
    val scale: Float

    // Scaling happens when neither side already matches; example: a 200 x 80 rect gives scale 1.25
    // and a 250 x 100 bitmap.
    if (rect.width() != dw && rect.height() != dh) {
      mat = Matrix()
      scale = dw / rect.width().toFloat()
      mat.postScale(scale, scale)
      imgToProcess = Bitmap.createBitmap(srcBitmap, rect.left, rect.top, rect.width(), rect.height(), mat, false)
    } else {
      scale = 1f
      imgToProcess = Bitmap.createBitmap(srcBitmap, rect.left, rect.top, rect.width(), rect.height(), null, false)
    }


    // Convert each pixel to a grayscale value and store it in the intensities array
    val width = min(imgToProcess.width, dw)
    val height = min(imgToProcess.height, dh)
    val pixels = IntArray(width * height)
    imgToProcess.getPixels(pixels, 0, width, 0, 0, width, height)

    for (y in 0 until height) {
      for (x in 0 until width) {
        val pixel = pixels[y * width + x]
        // Ratio applied : R: 0.13 G: 0.80 B: 0.07
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        val luminance = (red * 0.13f + green * 0.80f + blue * 0.07f).toInt()
        // Color.rgb packs the gray into all channels and toByte keeps the low 8 bits, the blue
        // channel, so the stored byte is the luminance; example: RGB (100, 200, 50) gives 13 + 160
        // + 3.5 = 176.5, stored as 176, read as -80 when signed.
        intensities[y * dw + x] = Color.rgb(luminance, luminance, luminance).toByte()
      }
    }

    // Each LineDetector call returns a map in which rc 0 marks success and start and end give the
    // found span in the 250 x 100 grid.
    val cLineLR = LineDetector.cLineLR(intensities, dw, dh)

    var cL = -1
    if (cLineLR["rc"] == 0) {
      Timber.i("cLineLR ", "" + cLineLR)
      cL = cLineLR["start"]!!
      val cR = cLineLR["end"]!!

      // Vertical extent of the control line within columns cL to cR.
      val cLineTB = LineDetector.lineTB(intensities, dw, dh, cL, cR)
      Timber.i("cLineTB", "" + cLineTB)
      if (cLineTB["rc"] == 0) {
        val cT = cLineTB["start"]!!
        val cB = cLineTB["end"]!!
        // The test line search takes the control line's rectangle as input.
        val tLineLR = LineDetector.tLineLR(intensities, dw, dh, Rect(cL, cT, cR, cB))
        Timber.i("tLineLR", "" + tLineLR)
        if (tLineLR["rc"] == 0) {
          val tL = tLineLR["start"]!!
          val tR = tLineLR["end"]!!
          val tLineTB = LineDetector.lineTB(intensities, dw, dh, tL, tR)
          if (tLineTB["rc"] == 0) {
            val tT = tLineTB["start"]!!
            val tB = tLineTB["end"]!!
            val out = LineDetector.readValue(intensities, dw, dh, Rect(cL, cT, cR, cB), Rect(tL, tT, tR, tB))
            // An infinite reading yields no result even in CAPTURE_CURRENT_FRAME, since this
            // return skips the fallback below.
            if (out.isInfinite()) {
              return null
            }
            Timber.i("tlinelr", "Read value: " + out)
            val normalized = LineDetector.snapValue(out)
            Timber.i("detected", "level: " + normalized)
            // Maps a point 15 px left of the control line back to source coordinates; example:
            // rect.left 260, cL 100, scale 1.25 gives 260 + 68 = 328.
            val rectLeft = rect.left + (cL - 15) / scale
            val rectTop = rect.centerY().toDouble()
            val halfWidth = dw / 2.0
            val halfHeight = dh / 2.0

            // The crop spans 187.5 / scale each side horizontally and 30 / scale vertically,
            // clamped to the source, and passing mat scales it up again; example: scale 1.25 gives
            // 150 px each side and 24 px up and down, a 300 x 48 area returned as 375 x 60.
            val left = max((rectLeft - halfWidth * 1.5 / scale).toInt(), 0)
            val top = max((rectTop - halfHeight * 0.6 / scale).toInt(), 0)
            val right = min((rectLeft + halfWidth * 1.5 / scale).toInt(), srcBitmap.width)
            val bottom = min((rectTop + halfHeight * 0.6 / scale).toInt(), srcBitmap.height)

            val itsRect = Rect(left, top, right, bottom)

            Timber.d("itsRect", "" + itsRect)
            Timber.d("itsRect src", "" + srcBitmap)
            val itsImg = Bitmap.createBitmap(srcBitmap, itsRect.left, itsRect.top, itsRect.width(), itsRect.height(), mat, false)
            imgToProcess.recycle()
            return DetectResult(itsImg, out, normalized, true)
          }
        }
      }
    }

    var result: DetectResult? = null
    // Only a manual capture falls back to the guessed lines; in the other detecting states a
    // failed search returns null and the frame listener keeps waiting.
    if (controlState == ControlState.CAPTURE_CURRENT_FRAME) {
      val possible = LineTranslator.searchPossibleLines(intensities, dw)
      val guessedCL = possible["cLineL"]!!

      // Example: a guess of 140 sets cL to 140; a guess of 90 with cL still -1 gives 130; a guess
      // of 90 with cL 125 from cLineLR keeps 125.
      if (guessedCL > 125) {
        cL = guessedCL.toInt()
      } else if (cL < 125) {
        cL = 125 + 5
      }

      // Same crop geometry as the automatic branch, with 125 and 50 written out in place of
      // halfWidth and halfHeight.
      val left = max((rect.left + (cL - 15) / scale - 125 * 1.5 / scale).toInt(), 0)
      val top = max((rect.centerY() - 50 * 0.6 / scale).toInt(), 0)
      val right = min((rect.left + (cL - 15) / scale + 125 * 1.5 / scale).toInt(), srcBitmap.width)
      val bottom = min((rect.centerY() + 50 * 0.6 / scale).toInt(), srcBitmap.height)

      val itsRect = Rect(left, top, right, bottom)

      Timber.d("itsRect", "" + itsRect)
      Timber.d("itsRect src", "" + srcBitmap)
      val itsImg = Bitmap.createBitmap(srcBitmap, itsRect.left, itsRect.top, itsRect.width(), itsRect.height(), mat, false)
      imgToProcess.recycle()

      // isAuto false routes the UI to switchToTakenPhotoManuallyResult.
      result = DetectResult(itsImg, possible["value"]!!, possible["level"]!!.toInt(), false)
    } else {
      imgToProcess.recycle()
    }

    return result
  }

  /**
   * Two one-way animators form a loop: the left one's end handler calls animateScanFromRight and
   * the right one's calls animateScanFromLeft, each resetting rotation and position before
   * starting the other.
   */
  private fun initAnimators(duration: Long, translatorX: Float) {
    animatorLeft = ObjectAnimator.ofFloat(findViewById<View>(R.id.scanOverlay), View.TRANSLATION_X, translatorX)
    animatorLeft!!.setDuration(duration)
    animatorLeft!!.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {}
      override fun onAnimationRepeat(animation: Animator) {}

      // ObjectAnimator.cancel delivers onAnimationEnd after onAnimationCancel, so this also runs
      // on stop and repositions the overlay; it starts nothing then because scanAnimated is
      // already false.
      override fun onAnimationEnd(animation: Animator) {
        animateScanFromRight()
      }

      override fun onAnimationCancel(animation: Animator) {
        findViewById<View>(R.id.scanOverlay).rotation = 0f
        findViewById<View>(R.id.scanOverlay).translationX = 0f
      }
    })

    animatorRight = ObjectAnimator.ofFloat(findViewById<View>(R.id.scanOverlay), View.TRANSLATION_X, 0f)
    animatorRight!!.setDuration(duration)
    animatorRight!!.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {}
      override fun onAnimationRepeat(animation: Animator) {}

      override fun onAnimationEnd(animation: Animator) {
        animateScanFromLeft()
      }

      override fun onAnimationCancel(animation: Animator) {
        findViewById<View>(R.id.scanOverlay).rotation = 0f
        findViewById<View>(R.id.scanOverlay).translationX = 0f
      }
    })
  }

  /**
   * Resets the overlay to its unrotated start before sweeping toward scanTranslateX.
   */
  private fun animateScanFromLeft() {
    findViewById<View>(R.id.scanOverlay).rotation = 0f
    findViewById<View>(R.id.scanOverlay).translationX = 0f

    if (scanAnimated && animatorLeft != null) {
      animatorLeft!!.start()
    }
  }

  /**
   * Flips the overlay 180 degrees at the far end so it faces back while sweeping to 0.
   */
  private fun animateScanFromRight() {
    findViewById<View>(R.id.scanOverlay).rotation = 180f
    findViewById<View>(R.id.scanOverlay).translationX = scanTranslateX

    if (scanAnimated && animatorRight != null) {
      animatorRight!!.start()
    }
  }

  /**
   * Builds the animators once, measuring the view width at the first call; example: width 1080 at
   * density 3 gives 1080 + 360 = 1440 px.
   */
  fun startScanAnimation() {
    if (!scanAnimated) {
      scanAnimated = true

      if (animatorLeft == null || animatorRight == null) {
        // A hardware layer lets the moving overlay be redrawn from a cached texture during the
        // sweep.
        findViewById<View>(R.id.scanOverlay).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        scanTranslateX = findViewById<AutoFitTextureView>(R.id.textureView).width.toFloat() + 120 * this.resources.displayMetrics.density
        initAnimators(scanAnimateDuration, scanTranslateX)
      }

      animateScanFromLeft()
    }
  }

  /**
   * scanAnimated is cleared before cancel so the end handlers that cancel triggers do not start
   * the next sweep.
   */
  private fun stopScanAnimation() {
    scanAnimated = false

    if (animatorLeft != null) {
      animatorLeft!!.cancel()
    }

    if (animatorRight != null) {
      animatorRight!!.cancel()
    }
  }

  companion object {
    /** The reader that was opened last, for OpkReaderMgr.dissmiss(). */
    var opened: WeakReference<OpkReaderActivity>? = null
  }
}
