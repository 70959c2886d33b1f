/*
 * Holds two network helpers. One checks connectivity by asking the system ConnectivityManager for
 * its active network. The other turns a failed Retrofit response into an error dialog through
 * DialogUtil.
 */
package com.cyteto.hitclub

import android.content.Context
import android.net.ConnectivityManager

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

object NetworkUtils {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the chain gives null, and comparing with true turns that null
        // into false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Shows an HTTP status that the caller does not handle itself, with the message from the
     * server's error body: its "message" field when the body is a JSON object, else the body text.
     */
    fun <T> throwsHttpError(context: Context, response: Response<T>) {
        val body = response.errorBody()?.string().orEmpty()
        val message = try {
            // A JSON object without a message field, such as {}, shows the whole body. Plain text
            // or an empty body throws JSONException and is shown as it is, as the 503 test
            // expects.
            JSONObject(body).optString("message", body)
        } catch (_: JSONException) {
            body
        }
        DialogUtil.showErrorDialog(context, "Erro ${response.code()}", message)
    }
}
