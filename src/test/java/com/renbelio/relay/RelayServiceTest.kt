package com.renbelio.relay

import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.telephony.SmsManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.android.internal.telephony.ISms
import com.google.firebase.messaging.RemoteMessage
import com.renbelio.relay.core.AgentSettings
import com.renbelio.relay.core.DispatchRecord
import com.renbelio.relay.core.RelayDatabase
import com.renbelio.relay.fcm.RelayFcmService
import com.renbelio.relay.service.RelayForegroundService
import com.renbelio.relay.service.RelayWatchdogWorker
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AgentSettings(app)
    private val dao = RelayDatabase.get(app).dispatches()
    private val sms = shadowOf(app.getSystemService(SmsManager::class.java))
    private val server = MockWebServer()
    private val toClaim = ConcurrentLinkedQueue<String>()
    private val claims = ConcurrentLinkedQueue<RecordedRequest>()
    private val reports = ConcurrentLinkedQueue<String>()

    @Before
    fun setUp() {
        // The host has no SMS service, which SmsManager.divideMessage asks for the default SIM:
        // a stand-in answers its calls with defaults. ShadowSmsManager records what is sent.
        val radio = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                IBinder::class.java -> Binder()
                else -> null
            }
        }
        ShadowServiceManager.addBinderService("isms", ISms::class.java, radio as ISms)
        // Plays the backend: a known key, messages handed out once each, 204 when none.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    request.getHeader("X-Relay-Key") != "key-1" ->
                        MockResponse().setResponseCode(401).setBody("""{"message":"Cle inconnue"}""")
                    path.endsWith("/claim") -> {
                        claims += request
                        toClaim.poll()?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(204)
                    }
                    path.endsWith("/status") -> MockResponse().also { reports += "$path ${request.body.readUtf8()}" }
                    else -> MockResponse()
                }
            }
        }
        settings.backendUrl = server.url("/").toString()
        settings.relayKey = "key-1"
        settings.shouldBeRunning = true
    }

    @After
    fun tearDown() = server.shutdown()

    private fun message(id: String) = """{"id":"$id","destination":"0555123456","body":"Code $id","status":"claimed"}"""

    private fun serviceController() =
        Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)

    /** The radio's acknowledgement of the last SMS, as SmsManager would deliver it. */
    private fun acknowledge(resultCode: Int) {
        waitUntil { sms.lastSentTextMessageParams != null }
        val params = sms.lastSentTextMessageParams
        sms.clearLastSentTextMessageParams()
        params.sentIntent.send(app, resultCode, null)
    }

    @Test
    fun relaySendsClaimedMessagesRecordsThemAndReportsTheResults() {
        toClaim += message("m1")
        toClaim += message("m2")
        val service = serviceController().get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)

        acknowledge(Activity.RESULT_OK)
        acknowledge(SmsManager.RESULT_ERROR_RADIO_OFF)
        waitUntil { reports.size == 2 }
        assertEquals("/api/v1/relay/messages/m1/status {\"status\":\"sent\",\"errorCode\":null,\"errorMessage\":null,\"externalMessageId\":null,\"note\":null}", reports.poll())
        assertEquals("/api/v1/relay/messages/m2/status {\"status\":\"failed\",\"errorCode\":\"radio_off\",\"errorMessage\":\"Code radio 2\",\"externalMessageId\":null,\"note\":null}", reports.poll())
        waitUntil { runBlocking { dao.get("m2")?.reportedToBackend == true } }
        assertEquals("sent", runBlocking { dao.get("m1") }?.status)
    }

    @Test
    fun aRecordedMessageIsReportedFromItsRecordNotSentAgain() {
        runBlocking { dao.save(DispatchRecord("m3", "failed", "no_service", 1L, false)) }
        toClaim += message("m3")
        serviceController()
        waitUntil { reports.isNotEmpty() }
        assertTrue(reports.poll()!!.contains("\"status\":\"failed\",\"errorCode\":\"no_service\""))
        assertNull(sms.lastSentTextMessageParams)
        waitUntil { runBlocking { dao.get("m3")?.reportedToBackend == true } }
    }

    @Test
    fun aRefusedKeyMarksAuthInvalidAndStopsTheService() {
        settings.relayKey = "revoked"
        val service = serviceController().get()
        waitUntil { settings.authInvalid }
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun fcmStoresItsTokenAndWakesTheRunningRelayBehindTheGate() {
        val fcm = Robolectric.buildService(RelayFcmService::class.java).create().get()
        fcm.onNewToken("fcm-1")
        assertEquals("fcm-1", settings.fcmToken)

        val relay = serviceController()
        waitUntil { claims.isNotEmpty() }
        toClaim += message("m4")
        settings.authInvalid = true
        fcm.onMessageReceived(RemoteMessage(Bundle()))
        // The watchdog, which WorkManager runs too, starts the relay without the wake-up's action.
        assertNull(generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action != null })

        settings.authInvalid = false
        fcm.onMessageReceived(RemoteMessage(Bundle()))
        val wake = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }
        // The wake-up ends the relay's 30 s wait at once.
        relay.withIntent(wake).startCommand(0, 2)
        waitUntil { sms.lastSentTextMessageParams?.destinationAddress == "0555123456" }
        assertTrue(claims.size >= 2)
    }

    @Test
    fun watchdogIsScheduledAndRestartsTheRelayBehindTheGate() {
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RelayWatchdogWorker.UNIQUE_NAME).get()
        assertEquals(1, scheduled.size)
        val worker = TestListenableWorkerBuilder<RelayWatchdogWorker>(app).build()
        settings.shouldBeRunning = false
        runBlocking { worker.doWork() }
        assertNull(shadowOf(app).nextStartedService)

        settings.shouldBeRunning = true
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
