/*
 * Stateless bitmap helpers in a companion object: they render a view, rotate or scale a bitmap,
 * stack three bitmaps vertically, center one bitmap over another, and save a bitmap as PNG in the
 * app cache directory. Each method returns a new bitmap or file, and only merge alters its inputs,
 * by recycling them. A typical chain is capture, rotate, merge, then save.
 */
package com.cyteto.hitclub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.View

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageUtil {
    companion object {
        /**
         * Encodes to PNG in memory first, then writes the bytes; FileOutputStream truncates on
         * open, so an earlier file with the same name is replaced.
         */
        fun bitmapToFile(activity: Activity, bitmap: Bitmap, fileNameToSave: String): File {
            val app = activity.application
            val dirfile = app.cacheDir
            val file = File(dirfile, fileNameToSave)
            if (!file.exists()) {
                file.createNewFile()
            }
            //Convert bitmap to byte array
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos)
            val bitmapdata = bos.toByteArray()

            //write the bytes in file
            val fos = FileOutputStream(file)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()
            return file
        }

        fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
            return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true)
        }

        /**
         * A 90 degree turn swaps the sides, so 300x200 becomes 200x300.
         */
        fun rotateBitmap(bitmap: Bitmap, r: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(r)
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * The bitmap takes the view's current size, so the view must already be laid out; a zero
         * width or height makes createBitmap throw.
         */
        fun getBitmapFromView(view: View): Bitmap {
            val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

            // Bind a canvas to it
            val canvas = Canvas(returnedBitmap)
            // Get the view's background
            val bgDrawable = view.background
            if (bgDrawable != null) {
                // has background drawable, then draw it on the canvas
                bgDrawable.draw(canvas)
            } else
            // does not have background drawable, then draw white background on the canvas
                canvas.drawColor(Color.WHITE)
            // draw the view on the canvas
            view.draw(canvas)
            //return the bitmap
            return returnedBitmap
        }

        /**
         * Stacks the bitmaps top to bottom with 5 px gaps: heights 100, 120 and 100 give a 330 px
         * canvas with bmp2 at y=105 and bmp3 at y=230. Width and config come from bmp1, and all
         * three inputs are recycled, so callers must not use them afterwards.
         */
        fun merge(bmp1: Bitmap, bmp2: Bitmap, bmp3: Bitmap): Bitmap {
            val w = bmp1.width
            val bmOverlay = Bitmap.createBitmap(w, bmp1.height + bmp2.height + bmp3.height + 10, bmp1.config)
            val canvas = Canvas(bmOverlay)
            canvas.drawBitmap(bmp1, Matrix(), null)
            canvas.drawBitmap(bmp2, 0f, bmp1.height + 5f, null)
            canvas.drawBitmap(bmp3, 0f, bmp1.height + bmp2.height + 10f, null)
            bmp1.recycle()
            bmp2.recycle()
            bmp3.recycle()
            return bmOverlay
        }

        fun bitmapOverlayToCenter(bitmap1: Bitmap, overlayBitmap: Bitmap): Bitmap {
            val bitmap1Width = bitmap1.width
            val bitmap1Height = bitmap1.height
            val bitmap2Width = overlayBitmap.width
            val bitmap2Height = overlayBitmap.height

            // Half the size difference centers the overlay: a 200x100 base and a 50x20 overlay
            // give left 75 and top 40.
            val marginLeft = (bitmap1Width * 0.5 - bitmap2Width * 0.5).toFloat()
            val marginTop = (bitmap1Height * 0.5 - bitmap2Height * 0.5).toFloat()
            val finalBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.config)
            val canvas = Canvas(finalBitmap)
            canvas.drawBitmap(bitmap1, Matrix(), null)
            canvas.drawBitmap(overlayBitmap, marginLeft, marginTop, null)
            return finalBitmap
        }
    }
}
