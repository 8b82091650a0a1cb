package com.renbelio.relay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.textfield.TextInputLayout
import com.renbelio.relay.core.AgentSettings
import com.renbelio.relay.core.UpdateChecker
import com.renbelio.relay.service.RelayForegroundService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Idles the main looper until [condition] holds: the app's network calls run on other threads. */
internal fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AgentSettings(app)
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        server.shutdown()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The user answers the start-up permission dialog before anything else.
        if (shadowOf(activity).lastRequestedPermission != null) answerPermissions(grant = false)
        return activity
    }

    /** Answers the pending permission request as the system's dialog does. */
    private fun answerPermissions(grant: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            app.packageManager.buildRequestPermissionsIntent(asked),
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun enrolled() {
        settings.backendUrl = server.url("/").toString()
        settings.relayKey = "key-1"
        settings.relayName = "Relais 1"
    }

    private fun enrollResponse() = server.enqueue(
        MockResponse().setBody("""{"relayId":"r1","relayKey":"key-1","relayName":"Relais 1"}"""),
    )

    @Test
    fun mainScreenShowsStateAndKeepsTheNewestTwelveJournalLines() {
        enrolled()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        launch()
        assertEquals(app.getString(R.string.pill_enrolled), text(R.id.statusPill))
        assertEquals(app.getColor(R.color.pill_ok_fg), activity.findViewById<TextView>(R.id.statusPill).currentTextColor)
        assertTrue(text(R.id.statusText).contains("Relais 1"))
        assertTrue(text(R.id.deviceInfoText).contains("SIM a detecter"))
        repeat(7) {
            click(R.id.startButton)
            click(R.id.stopButton)
        }
        val journal = text(R.id.journalText).lines()
        assertEquals(12, journal.size)
        assertTrue(journal.first().endsWith(app.getString(R.string.log_service_stopped)))

        settings.authInvalid = true
        controller.pause().resume()
        assertEquals(app.getString(R.string.pill_auth_invalid), text(R.id.statusPill))
        assertEquals(app.getColor(R.color.pill_err_fg), activity.findViewById<TextView>(R.id.statusPill).currentTextColor)
        assertTrue(activity.findViewById<Button>(R.id.enrollButton).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.startButton).isEnabled)
    }

    @Test
    fun enrolByFormSavesTheRelayAndEnablesStart() {
        enrollResponse()
        launch()
        activity.findViewById<EditText>(R.id.backendInput).setText(server.url("/").toString())
        activity.findViewById<EditText>(R.id.tokenInput).setText(" tok-1 ")
        activity.findViewById<EditText>(R.id.phoneInput).setText("0555123456")
        click(R.id.enrollButton)
        waitUntil { settings.isEnrolled }

        val request = server.takeRequest()
        assertEquals("/api/v1/relay/enroll", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"enrollmentToken\":\"tok-1\"") && body.contains("\"phoneNumber\":\"0555123456\""))
        assertEquals(server.url("/").toString().trimEnd('/'), settings.backendUrl)
        assertEquals("key-1", settings.relayKey)
        assertEquals("r1", settings.relayId)
        assertEquals("0555123456", settings.phoneNumber)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.configContent).visibility)
        assertTrue(activity.findViewById<Button>(R.id.startButton).isEnabled)
        assertEquals(app.getString(R.string.pill_enrolled), text(R.id.statusPill))
    }

    @Test
    fun enrolmentNeedsBackendAndTokenAndShowsTheServersRefusal() {
        launch()
        activity.findViewById<EditText>(R.id.backendInput).setText(server.url("/").toString())
        click(R.id.enrollButton)
        assertTrue(text(R.id.statusText).contains(app.getString(R.string.status_backend_and_token_required)))
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"message":"Jeton expire"}"""))
        activity.findViewById<EditText>(R.id.tokenInput).setText("old")
        click(R.id.enrollButton)
        val failed = app.getString(R.string.status_enroll_failed, "Jeton expire")
        waitUntil { text(R.id.statusText).contains(failed) }
        assertFalse(settings.isEnrolled)
        assertEquals("old", text(R.id.tokenInput))
    }

    @Test
    fun enrolmentLinksFillTheFormAndEnrolOnConfirmation() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("winalcorelay://enroll?u=relay.example&t=tok-2&p=0555000111")))
        assertEquals("https://relay.example", text(R.id.backendInput))
        assertEquals("tok-2", text(R.id.tokenInput))
        assertEquals("0555000111", text(R.id.phoneInput))
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

        enrollResponse()
        val link = server.url("/enroll?t=tok-3&p=0555000222")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())))
        assertEquals("http://${link.host}:${link.port}", text(R.id.backendInput))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { settings.isEnrolled }
        assertTrue(server.takeRequest().body.readUtf8().contains("\"enrollmentToken\":\"tok-3\""))
        assertEquals("http://${link.host}:${link.port}", settings.backendUrl)
        // Rotation or a language change recreates the screen: the link is not handled again.
        controller.recreate()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun startWithSmsPermissionStartsTheRelayAndStopStopsIt() {
        enrolled()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        launch()
        click(R.id.startButton)
        assertTrue(settings.shouldBeRunning)
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(activity.findViewById<Button>(R.id.stopButton).isEnabled)

        click(R.id.stopButton)
        assertFalse(settings.shouldBeRunning)
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(activity.findViewById<Button>(R.id.startButton).isEnabled)
    }

    @Test
    fun refusedSmsPermissionAsksAgainThenOpensSettingsAndRechecksOnReturn() {
        enrolled()
        launch()
        val packageManager = shadowOf(app.packageManager)
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true)
        click(R.id.startButton)
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(grant = false)
        assertTrue(text(R.id.statusText).contains(app.getString(R.string.sms_perm_retry)))
        assertFalse(settings.shouldBeRunning)

        // Refused for good: the system dialog no longer shows, so the app's settings open.
        click(R.id.startButton)
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false)
        answerPermissions(grant = false)
        val opened = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null)
        assertTrue(text(R.id.statusText).contains(app.getString(R.string.sms_perm_still_missing)))

        // The next press goes straight to the settings; a grant there starts the relay on return.
        click(R.id.startButton)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, again.action)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        assertTrue(settings.shouldBeRunning)
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun simNumberIsReadInLocalFormAndThePickerIsOffered() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        val sim = SubscriptionInfo.Builder().setId(3).build()
        subscriptions.setActiveSubscriptionInfos(sim)
        subscriptions.setPhoneNumber(3, "+213 669 12 34 56")
        launch()
        assertEquals("0669123456", text(R.id.phoneInput))
        assertEquals("0669123456", settings.phoneNumber)
        assertTrue(text(R.id.journalText).contains(app.getString(R.string.log_sim_detected, "0669123456")))
        val layout = activity.findViewById<TextInputLayout>(R.id.phoneInputLayout)
        assertEquals(TextInputLayout.END_ICON_CUSTOM, layout.endIconMode)
        assertTrue(layout.isEndIconVisible)
    }

    @Test
    fun simNumberFormsAndASavedNumberIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(SubscriptionInfo.Builder().setId(1).build(), SubscriptionInfo.Builder().setId(2).build())
        subscriptions.setPhoneNumber(1, "")
        subscriptions.setPhoneNumber(2, "00213669123456")
        launch()
        assertEquals("0669123456", text(R.id.phoneInput))

        settings.phoneNumber = "0777000000"
        subscriptions.setPhoneNumber(2, "+33 6 12 34 56 78")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("0777000000", text(R.id.phoneInput))
        settings.phoneNumber = ""
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("+33 6 12 34 56 78", text(R.id.phoneInput))
    }

    @Test
    fun configCardCollapsesAndTheChoiceIsKept() {
        launch()
        click(R.id.toggleConfigButton)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.configContent).visibility)
        assertEquals(app.getString(R.string.config_show), activity.findViewById<View>(R.id.toggleConfigButton).contentDescription)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.configContent).visibility)
        click(R.id.toggleConfigButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.configContent).visibility)
        assertFalse(settings.configCollapsed)
    }

    @Test
    fun batteryButtonFollowsTheExemption() {
        launch()
        assertEquals(app.getString(R.string.btn_battery), text(R.id.batteryButton))
        click(R.id.batteryButton)
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.action)
        assertEquals("package:com.renbelio.relay", dialog.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertEquals(app.getString(R.string.btn_battery_done), text(R.id.batteryButton))
        click(R.id.batteryButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun languagePickerSetsThePerAppLocaleAndTheScreenFollowsIt() {
        launch()
        click(R.id.langAr)
        assertEquals(LocaleListCompat.forLanguageTags("ar"), AppCompatDelegate.getApplicationLocales())
        // Android 13+ applies the per-app locale to the configuration; Robolectric's host does not.
        RuntimeEnvironment.setQualifiers("+ar")
        controller.recreate()
        assertEquals("تشغيل", text(R.id.startButton))
        assertEquals(1f, activity.findViewById<View>(R.id.langAr).alpha)
        click(R.id.langFr)
        RuntimeEnvironment.setQualifiers("+fr")
        controller.recreate()
        assertEquals("Démarrer", text(R.id.startButton))
        assertEquals(0.55f, activity.findViewById<View>(R.id.langAr).alpha)
    }

    @Test
    fun newerApkShowsTheUpdateButtonWhichDownloadsAndOpensTheInstaller() {
        enrolled()
        server.enqueue(MockResponse().setBody("""{"versionCode":2,"versionName":"1.1"}"""))
        server.enqueue(MockResponse().setResponseCode(503).setHeadersDelay(1, TimeUnit.SECONDS))
        server.enqueue(MockResponse().setBody("APK"))
        launch()
        val button = activity.findViewById<Button>(R.id.updateButton)
        waitUntil { button.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.btn_update_versioned, "1.1"), button.text.toString())
        button.performClick()
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())

        button.performClick()
        waitUntil { button.isEnabled }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("APK", app.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
        assertEquals("/api/v1/relay/update", server.takeRequest().path)
        assertEquals("/api/v1/relay/update/apk", server.takeRequest().path)
    }

    @Test
    fun onlyAnApkNewerThanTheInstalledOneIsOffered() = runBlocking {
        val backend = server.url("/").toString()
        server.enqueue(MockResponse().setBody("""{"versionCode":1,"versionName":"1.0"}"""))
        assertNull(UpdateChecker.checkForUpdate(app, backend))
        server.enqueue(MockResponse().setResponseCode(204))
        assertNull(UpdateChecker.checkForUpdate(app, backend))
        server.shutdown()
        assertNull(UpdateChecker.checkForUpdate(app, backend))
    }
}
