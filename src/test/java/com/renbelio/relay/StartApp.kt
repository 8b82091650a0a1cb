package com.renbelio.relay

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, to start the app by hand (its name keeps it out of the default test run):
 *   mvn -B -q test -Dtest=StartApp [-Dlink='http://127.0.0.1:8080/enroll?t=TOKEN']
 * MainActivity is created as Android creates it, with the enrolment link as its intent data
 * when one is given (a scanned QR code), then the screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = System.getProperty("link")?.takeIf { it.isNotBlank() }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.statusText, R.id.statusPill, R.id.deviceInfoText, R.id.journalText)) {
            println(activity.findViewById<TextView>(id).text)
        }
    }
}
