// Host stand-in for the phone's camera, a device these machines lack. It completes Robolectric's
// camera2 shadows the way the device behaves: camera "0" (active array, sensor orientation 90,
// a 960x720 preview size), a session that configures with a null handler (on the calling
// thread's looper, as Android does), capture callbacks that complete, and, while a repeating
// request runs, YUV_420_888 frames of the picture the camera is pointed at reaching each
// ImageReader the request targets, ten a second. The display system's part is here too: a
// TextureView gets its surface texture.
package com.weldetra.android.gongleyun.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class CameraStandIn {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 720;
    /** Every request the camera was handed, in order. */
    public static final List<CaptureRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Set<Surface> readerSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private static volatile byte[][] planes;
    private static Runnable frames;
    private static Handler main;
    /** The session whose repeating request the frames serve. */
    private static CameraCaptureSession framesSession;

    /** Adds camera "0" to the device. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(WIDTH, HEIGHT)).build();
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        requests.clear();
    }

    /**
     * Points the camera at a picture as a portrait screen shows it (HEIGHT wide, WIDTH tall): the
     * sensor, mounted at 90 degrees, sees it turned a quarter to the left.
     */
    public static void pointAt(Bitmap scene) {
        byte[] y = new byte[WIDTH * HEIGHT];
        byte[] u = new byte[WIDTH * HEIGHT / 4];
        byte[] v = new byte[WIDTH * HEIGHT / 4];
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                int pixel = scene.getPixel(HEIGHT - 1 - row, col);
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                y[row * WIDTH + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int i = row / 2 * (WIDTH / 2) + col / 2;
                    u[i] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    v[i] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
        }
        planes = new byte[][]{y, u, v};
    }

    /** What the display system does once a TextureView is on screen: it gets its surface texture. */
    public static void showPreview(TextureView view) {
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
    }

    private static void startFrames(CameraCaptureSession session, CaptureRequest request) {
        stopFrames(framesSession);
        framesSession = session;
        main = new Handler(Looper.getMainLooper());
        frames = new Runnable() {
            @Override
            public void run() {
                for (Surface target : request.getTargets()) {
                    if (readerSurfaces.contains(target)) {
                        target.unlockCanvasAndPost(target.lockCanvas(null));
                    }
                }
                main.postDelayed(this, 100);
            }
        };
        main.postDelayed(frames, 100);
    }

    /**
     * Only the session that runs the frames stops them: an earlier test's session, closed when the
     * finalizer collects it, leaves the current frames running.
     */
    private static void stopFrames(CameraCaptureSession session) {
        if (session != framesSession) return;
        if (frames != null) main.removeCallbacks(frames);
        frames = null;
        framesSession = null;
    }

    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            requests.add(request);
            if (callback != null) {
                TotalCaptureResult result = Shadow.newInstanceOf(TotalCaptureResult.class);
                (handler != null ? handler : new Handler(Looper.myLooper()))
                        .post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return super.capture(request, callback, handler);
        }

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws android.hardware.camera2.CameraAccessException {
            requests.add(request);
            startFrames(session, request);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {
            stopFrames(session);
        }

        @Override
        @Implementation
        protected void close() {
            stopFrames(session);
            super.close();
        }
    }

    /** The reader's own shadow in both graphics modes; it remembers the surfaces frames go to. */
    @Implements(ImageReader.class)
    public static class ShadowFrameReader extends ShadowImageReader {
        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readerSurfaces.add(surface);
            return surface;
        }
    }

    /** A frame from the reader: the planes of the picture the camera is pointed at. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            byte[][] frame = planes;
            return new Image.Plane[]{new Plane(frame[0], WIDTH), new Plane(frame[1], WIDTH / 2), new Plane(frame[2], WIDTH / 2)};
        }
    }

    static class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    /** YuvImage's JPEG encoder, which Robolectric leaves out, runs natively (NATIVE graphics). */
    @Implements(value = YuvImage.class, callNativeMethodsByDefault = true)
    public static class ShadowNativeYuvImage {
    }
}
