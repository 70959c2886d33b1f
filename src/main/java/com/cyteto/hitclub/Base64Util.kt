/*
 * Decodes the Base64 text to bytes with the platform decoder, then has BitmapFactory read all of
 * those bytes, from offset zero, as one image.
 */
package com.cyteto.hitclub

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object Base64Util {

    /**
     * Decodes image text in Base64 (the member's photo and QR code as the server sends them) into
     * a Bitmap.
     */
    fun convertString64ToImage(base64String: String): Bitmap {
        val bytes = Base64.decode(base64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
