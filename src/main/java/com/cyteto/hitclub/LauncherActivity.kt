/*
 * Splash screen that waits SPLASH_TIME ms on the main looper. It then opens MainActivity when the
 * session token is non-blank and not "123", the value that sign-out writes, and LoginActivity
 * otherwise. It finishes itself in both cases, so Back does not return to it.
 */
package com.cyteto.hitclub

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class LauncherActivity : AppCompatActivity() {
    private var SPLASH_TIME = 1500L
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        handler.postDelayed({
            val session = SessionUtil(applicationContext)
            if(session.getToken() != null && session.getToken().isNullOrBlank() == false && session.getToken() != "123") {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            }else{
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }

        }, SPLASH_TIME)
    }

    override fun onDestroy() {
        // Removing the pending callback stops a launcher that closes before the delay from opening
        // the next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
