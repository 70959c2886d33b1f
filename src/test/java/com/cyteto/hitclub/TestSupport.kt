/*
 * Shared helpers for the Robolectric tests. startHost brings up what tests need before any screen
 * opens, and waitFor polls the main looper until a condition holds. latestDialogTexts collects the
 * texts of the last dialog still showing.
 */
package com.cyteto.hitclub

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import clubserver.ClubServer
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.nio.file.Paths
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part, as a device does at the app's start: the SDKs' init providers, which
 * Robolectric does not start by itself, and the club server stand-in.
 */
fun startHost() {
    Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    standIn
}

/** The club server stand-in, started once in-process; hitclub.baseUrl points ApiClient at it. */
val standIn: ClubServer by lazy {
    // Port 0 lets the system pick a free port, read back by baseUrl. The lazy delegate runs this
    // block at first use only, so later tests share the server and its in-memory passwords,
    // sessions and push tokens.
    ClubServer(Paths.get("stubs/server/members.json"), 0).also {
        it.start()
        System.setProperty("hitclub.baseUrl", it.baseUrl())
    }
}

/** Runs the main looper until the condition holds, as answers from the stand-in arrive. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Polls for up to ten seconds in 20 ms steps. Each pass idles the main looper, so callbacks
    // posted from network threads run before the condition is checked.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * Collects TextView texts depth first. Buttons are TextViews, so their labels are included.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts shown by the dialog opened last, or none. */
fun latestDialogTexts(): List<String> =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { texts(it) } ?: emptyList()
