/*
 * Turns an NV21 camera frame into a rotated Bitmap cropped horizontally. The frame is compressed
 * to JPEG at quality 85, decoded as RGB_565, and then cut and rotated in a single createBitmap
 * call.
 */
package com.weldetra.android.gongleyun.opkreader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import java.io.ByteArrayOutputStream

object BitmapUtils {
    fun getBitmapImageFromYUV(data: ByteArray, width: Int, height: Int, cropRatio: Float, sensorOrientation: Int): Bitmap {
        val yuvimage = YuvImage(
                data,
                ImageFormat.NV21,
                width,
                height,
                null)
        val baos = ByteArrayOutputStream()
        yuvimage.compressToJpeg(Rect(
                0,
                0,
                width,
                height), 85, baos)
        val jdata = baos.toByteArray()
        val bitmapFactoryOptions = BitmapFactory.Options()
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565

        val bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.size, bitmapFactoryOptions)

        val bitmap = rotateBitmap(bmp, cropRatio, width, height, sensorOrientation)
        baos.close()
        bmp.recycle()
        return bitmap
    }

    private fun rotateBitmap(bitmap: Bitmap, cropRatio: Float, width: Int, height: Int, sensorOrientation: Int): Bitmap {
        val matrix = Matrix()
        // The sensor orientation is applied as a rotation in degrees. On Lollipop or older devices
        // whose model contains SM-G900, the image is also mirrored horizontally.
        matrix.postRotate(sensorOrientation.toFloat())
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && DeviceUtils.deviceModel.contains(
                        "SM-G900")) {
            matrix.postScale(-1f, 1f)
        }

        // The crop keeps the central cropRatio of the width at full height. For example, with
        // width 1280 and cropRatio 0.5 it starts at x 320 and is 640 pixels wide.
        return Bitmap.createBitmap(bitmap, (width * (1-cropRatio) / 2).toInt(), 0,
                (width * cropRatio).toInt(),
                height,
                matrix, false)
    }
}
