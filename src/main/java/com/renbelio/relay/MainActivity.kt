package com.renbelio.relay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.renbelio.relay.core.AgentSettings
import com.renbelio.relay.core.RelayApi
import com.renbelio.relay.core.UpdateChecker
import com.renbelio.relay.service.RelayForegroundService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var statusPill: TextView
    private lateinit var deviceInfoText: TextView
    private lateinit var journalText: TextView
    private lateinit var backendInput: EditText
    private lateinit var tokenInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var phoneInputLayout: TextInputLayout
    private lateinit var configContent: View
    private lateinit var toggleConfigButton: ImageButton
    private lateinit var batteryButton: Button
    private lateinit var enrollButton: Button
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var updateButton: Button
    private lateinit var settings: AgentSettings
    private var pendingUpdate: UpdateChecker.UpdateInfo? = null
    private val journal = ArrayDeque<String>()

    /** Phone-number picker (Google hint). */
    private val phoneHintLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val intent = result.data ?: return@registerForActivityResult
        try {
            val raw = Identity.getSignInClient(this).getPhoneNumberFromIntent(intent)
            val local = toLocalFormat(raw)
            if (local.isNotBlank()) {
                phoneInput.setText(local)
                settings.phoneNumber = local
                appendJournal(getString(R.string.log_number_detected, local))
                refreshDeviceInfo()
            }
        } catch (_: Exception) {
            // no number returned by the picker — ignore
        }
    }

    /** Battery-exemption system dialog (ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
     *  on return the app details page is opened. */
    private val batteryExemptionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { openAppDetailsForSleep() }

    /** Returned from the app-details settings screen, where the user flips "SMS" to
     *  allowed. Re-check the permission : if granted, finish the pending start. */
    private val smsSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The settings screen returns no useful result code, so the permission itself is
        // re-checked. A grant resumes the start that was interrupted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            appendJournal(getString(R.string.log_perm_granted_settings))
            startRelay()
        } else {
            refreshStatus(getString(R.string.sms_perm_still_missing))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        settings = AgentSettings(this)

        statusText = findViewById(R.id.statusText)
        statusPill = findViewById(R.id.statusPill)
        deviceInfoText = findViewById(R.id.deviceInfoText)
        journalText = findViewById(R.id.journalText)
        backendInput = findViewById(R.id.backendInput)
        tokenInput = findViewById(R.id.tokenInput)
        phoneInput = findViewById(R.id.phoneInput)
        phoneInputLayout = findViewById(R.id.phoneInputLayout)
        configContent = findViewById(R.id.configContent)
        toggleConfigButton = findViewById(R.id.toggleConfigButton)
        batteryButton = findViewById(R.id.batteryButton)
        batteryButton.setOnClickListener { optimizeForAlwaysOn() }
        backendInput.setText(settings.backendUrl)
        phoneInput.setText(settings.phoneNumber)
        enrollButton = findViewById(R.id.enrollButton)
        startButton = findViewById(R.id.startButton)
        stopButton = findViewById(R.id.stopButton)

        enrollButton.setOnClickListener {
            enroll(backendInput.text.toString(), tokenInput.text.toString())
        }
        startButton.setOnClickListener { startRelay() }
        stopButton.setOnClickListener {
            // The flag is cleared before stopping, so the buttons refreshed below show the stopped
            // state.
            settings.shouldBeRunning = false
            RelayForegroundService.stop(this)
            appendJournal(getString(R.string.log_service_stopped))
            refreshStatus(getString(R.string.log_service_stopped))
        }
        toggleConfigButton.setOnClickListener {
            setConfigCollapsed(!settings.configCollapsed)
        }

        // Phone number = the SIM's own number, chosen through the Google Phone
        // Number Hint picker or read from the active SIMs. The field stays
        // EDITABLE for a manual override.
        phoneInputLayout.setEndIconOnClickListener { requestPhoneNumberHint() }
        // The update button must be bound before checkForUpdate, whose coroutine writes to it.
        updateButton = findViewById(R.id.updateButton)
        updateButton.setOnClickListener { applyPendingUpdate() }
        setupLanguagePicker()

        // The SIM read below runs at once with whatever is already granted. It runs again from
        // onRequestPermissionsResult once the user answers.
        requestStartupPermissions()
        applyConfigCollapsed()
        detectSimNumber()
        // Capture the Firebase FCM token when available.
        captureFcmToken()
        // Look for a newer APK on the backend.
        checkForUpdate()
        // This runs after detectSimNumber, so a phone number carried by the link replaces a
        // detected one in the field. A recreated screen (rotation, language) has handled it before.
        if (savedInstanceState == null) handleDeepLink(intent)
        refreshStatus(null)
    }

    private fun captureFcmToken() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) settings.fcmToken = token
                }
        } catch (_: Throwable) {
            // Firebase unavailable — skip.
        }
    }

    /** Handles a deep link delivered to the already running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-check battery exemption whenever the activity (re)gains focus — the user
        // may have just granted it from the OS dialog / Settings page.
        refreshBatteryHint()
        refreshStatus(null)
    }

    override fun onPause() {
        super.onPause()
        // Before enrolment, edits are not saved on pause. enroll and startRelay persist the field
        // themselves.
        if (settings.isEnrolled) {
            settings.phoneNumber = phoneInput.text.toString().trim()
        }
    }

    /** Reads the SIM itself when permission + support allow it (non-blocking convenience —
     *  the number field stays editable for a manual override). Result is shown in
     *  Local convention: `0XXXXXXXXX`. */
    private fun detectSimNumber() {
        // The field may already hold a saved, picked or typed number. In that case the SIM read is
        // skipped entirely.
        if (phoneInput.text?.isNotBlank() == true) return // never clobber a saved number
        val canReadNumbers = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_NUMBERS,
        ) == PackageManager.PERMISSION_GRANTED
        val canReadState = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough to attempt the read. A SecurityException from the
        // subscription calls is still caught below.
        if (!canReadNumbers && !canReadState) return
        try {
            val subManager = getSystemService(SubscriptionManager::class.java) ?: return
            val activeInfos = subManager.activeSubscriptionInfoList ?: return
            // The first subscription with a non-blank number wins. SIMs that report none or an
            // empty number are skipped.
            for (info in activeInfos) {
                val number = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        subManager.getPhoneNumber(info.subscriptionId)
                    }
                    else -> @Suppress("DEPRECATION") info.number
                }?.let(::toLocalFormat).orEmpty()
                if (number.isNotBlank()) {
                    phoneInput.setText(number)
                    settings.phoneNumber = number
                    appendJournal(getString(R.string.log_sim_detected, number))
                    refreshDeviceInfo()
                    return
                }
            }
        } catch (_: SecurityException) {
            // Permission refused — leave the field as it is.
        }
    }

    /** Opens the system phone-number picker (Google hint) — the number chosen here
     *  is handed back by phoneHintLauncher. */
    private fun requestPhoneNumberHint() {
        val request = GetPhoneNumberHintIntentRequest.builder().build()
        Identity.getSignInClient(this)
            .getPhoneNumberHintIntent(request)
            .addOnSuccessListener { pendingIntent ->
                try {
                    phoneHintLauncher.launch(
                        IntentSenderRequest.Builder(pendingIntent.intentSender).build(),
                    )
                } catch (_: Exception) {
                    appendJournal(getString(R.string.log_picker_unavailable))
                }
            }
            .addOnFailureListener {
                appendJournal(getString(R.string.log_no_number_offered))
            }
    }

    /** Converts the hint picker's E.164 number (+213669… / 00213669…) to the local
     *  `0XXXXXXXXX` convention used by the rest of the app. Non-Algerian numbers
     *  are left untouched. */
    private fun toLocalFormat(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            // The 00 form is eight local digits or more after "00213": "00213669123456" (14
            // digits) becomes "0669123456". Shorter inputs fall through unchanged.
            digits.startsWith("00213") && digits.length >= 13 -> "0" + digits.substring(5)
            // "+213669123456" filters to "213669123456" (12 digits, at least 11), so it becomes
            // "0669123456". The fallback returns the trimmed raw text, not the filtered digits, so
            // separators survive.
            digits.startsWith("213") && digits.length >= 11 -> "0" + digits.substring(3)
            else -> raw.trim()
        }
    }

    /** Collapses/expands the "Enrolment" card; the choice is persisted in the settings. */
    private fun setConfigCollapsed(collapsed: Boolean) {
        settings.configCollapsed = collapsed
        applyConfigCollapsed()
    }

    private fun applyConfigCollapsed() {
        val collapsed = settings.configCollapsed
        configContent.visibility = if (collapsed) View.GONE else View.VISIBLE
        toggleConfigButton.rotation = if (collapsed) -90f else 0f
        toggleConfigButton.contentDescription = getString(
            if (collapsed) R.string.config_show else R.string.config_hide,
        )
    }

    /** Fills the backend + token (+ phone when prefilled) from the enrolment QR
     *  deep link, then enrols once the user confirms the backend. Recognised links:
     *   • winalcorelay://enroll?u=<backend>&t=<token>&p=<phone>   (app scheme)
     *   • https://<backend>/enroll?t=<token>&p=<phone>            (web link) */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val isWebLink = (uri.scheme == "https" || uri.scheme == "http") &&
            uri.path?.startsWith("/enroll") == true
        val backend: String?
        val token: String?
        val phone: String?
        when {
            isWebLink -> {
                // The backend is the link's own origin (scheme + host + port).
                val port = if (uri.port > 0) ":${uri.port}" else ""
                // uri.port is -1 when the link carries no port, so none is appended. A link on
                // port 8443 keeps ":8443", because the backend is the link's own origin.
                backend = "${uri.scheme}://${uri.host}$port"
                token = uri.getQueryParameter("t")
                phone = uri.getQueryParameter("p")
            }
            uri.scheme == "winalcorelay" && uri.host == "enroll" -> {
                backend = uri.getQueryParameter("u")
                    ?.let { if ("://" in it) it else "https://$it" }
                token = uri.getQueryParameter("t")
                phone = uri.getQueryParameter("p")
            }
            else -> return
        }
        // The fields are filled even without confirmation. Enrolment itself only runs from the
        // dialog's OK button, and only when both backend and token are present.
        if (!phone.isNullOrBlank()) phoneInput.setText(phone)
        if (!backend.isNullOrBlank()) backendInput.setText(backend)
        if (!token.isNullOrBlank()) tokenInput.setText(token)
        if (!backend.isNullOrBlank() && !token.isNullOrBlank()) {
            appendJournal(getString(R.string.log_qr_received))
            AlertDialog.Builder(this)
                .setMessage("Enroler ce telephone sur le backend :\n$backend ?")
                .setPositiveButton(android.R.string.ok) { _, _ -> enroll(backend, token) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun enroll(backendUrl: String, token: String) {
        if (backendUrl.isBlank() || token.isBlank()) {
            refreshStatus(getString(R.string.status_backend_and_token_required))
            return
        }
        refreshStatus(getString(R.string.status_enrolling))
        lifecycleScope.launch {
            try {
                val response = RelayApi(settings).enroll(
                    backendUrl = backendUrl,
                    token = token.trim(),
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                    phoneNumber = phoneInput.text.toString().takeIf { it.isNotBlank() },
                    // Stable device id sent along with the enrolment.
                    deviceId = Settings.Secure.getString(
                        contentResolver, Settings.Secure.ANDROID_ID
                    )?.takeIf { it.isNotBlank() },
                )
                // Nothing is persisted until the backend answers. A failed attempt keeps the
                // previous key, id and backend, and leaves the token in the form for a retry.
                settings.backendUrl = backendUrl
                settings.relayKey = response.relayKey
                settings.relayId = response.relayId
                settings.relayName = response.relayName
                settings.phoneNumber = phoneInput.text.toString()
                // This clears the rejected state, so refreshStatus and refreshButtons treat the
                // relay as enrolled again.
                settings.authInvalid = false // fresh key → clear any previous rejection
                // Clear the consumed enrolment token from the form.
                tokenInput.setText("")
                setConfigCollapsed(true)
                appendJournal(getString(R.string.log_enrolled_as, response.relayName))
                refreshStatus(getString(R.string.status_enrolled_start))
            } catch (error: Exception) {
                val motif = error.message.orEmpty()
                appendJournal(getString(R.string.status_enroll_failed, motif))
                refreshStatus(getString(R.string.status_enroll_failed, motif))
            }
        }
    }

    private fun startRelay() {
        if (!settings.isEnrolled) {
            refreshStatus(getString(R.string.status_enroll_first))
            return
        }
        // Always keep the number the user sees (auto-detected or edited) before starting.
        settings.phoneNumber = phoneInput.text.toString().trim()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Si la fenêtre système a déjà été répondue et ne peut plus s'afficher,
            // on ouvre directement les réglages de l'app ; sinon on la demande.
            val canStillInteract =
                shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
            // The flag is needed because shouldShowRequestPermissionRationale is false both before
            // the first request and after a permanent refusal. Only once the dialog has been
            // answered does a false rationale mean the system dialog will no longer appear, so
            // settings are opened instead of a request that would silently fail.
            if (settings.smsPermissionAsked && !canStillInteract) {
                openSmsPermissionSettings()
            } else {
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
            }
            return
        }
        // The flag is set before the service starts, so refreshButtons marks the relay as running
        // immediately.
        settings.shouldBeRunning = true
        RelayForegroundService.start(this)
        appendJournal(getString(R.string.log_service_started))
        refreshStatus(getString(R.string.log_service_started))
    }

    /** Ouvre les réglages de l'app avec un guidage pour la permission SMS (texte
     *  dédié sur Xiaomi/MIUI) ; le résultat est rapporté par smsSettingsLauncher au retour. */
    private fun openSmsPermissionSettings() {
        val hintRes =
            if (isMiuiFamily()) R.string.sms_perm_hint_xiaomi else R.string.sms_perm_hint
        Toast.makeText(this, hintRes, Toast.LENGTH_LONG).show()
        appendJournal(getString(R.string.log_perm_blocked_opening_settings))
        refreshStatus(getString(R.string.sms_perm_open_settings))
        runCatching {
            smsSettingsLauncher.launch(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName")),
            )
        }
    }

    private fun isMiuiFamily(): Boolean {
        // This matches by substring on the lowercased manufacturer and brand, for example "xiaomi
        // redmi".
        val id = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return listOf("xiaomi", "redmi", "poco").any { it in id }
    }

    /** Checks the relay backend for a newer APK and, when found, reveals the
     *  update button. No-op without a backend URL or when no update is found. */
    private fun checkForUpdate() {
        // This is checked only from onCreate. A backend stored by a later enrolment is first
        // checked on the next activity creation.
        val backend = settings.backendUrl
        if (backend.isBlank()) return
        lifecycleScope.launch {
            val info = UpdateChecker.checkForUpdate(this@MainActivity, backend)
            if (info != null) {
                pendingUpdate = info
                updateButton.text = getString(R.string.btn_update_versioned, info.versionName)
                updateButton.visibility = View.VISIBLE
                appendJournal(getString(R.string.log_update_available, info.versionName))
            }
        }
    }

    /** Downloads the pending APK then opens the system installer. */
    private fun applyPendingUpdate() {
        val info = pendingUpdate ?: return
        // Disabling the button prevents a second download while one is running. pendingUpdate is
        // kept, so a failed download can be retried with the same info.
        updateButton.isEnabled = false
        updateButton.text = getString(R.string.btn_update_downloading)
        lifecycleScope.launch {
            // The download goes through the enrolled backend.
            val ok = UpdateChecker.downloadAndInstall(this@MainActivity, info, settings.backendUrl)
            updateButton.isEnabled = true
            updateButton.text = getString(R.string.btn_update_versioned, info.versionName)
            if (ok) {
                appendJournal(getString(R.string.log_download_done))
            } else {
                appendJournal(getString(R.string.log_download_failed))
                Toast.makeText(this@MainActivity, R.string.update_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Language selector: per-app locale through AppCompatDelegate. The active locale
     *  is highlighted; FR/EN/AR. */
    private fun setupLanguagePicker() {
        val langButtons = mapOf(
            findViewById<TextView>(R.id.langFr) to "fr",
            findViewById<TextView>(R.id.langEn) to "en",
            findViewById<TextView>(R.id.langAr) to "ar",
        )
        val current = AppCompatDelegate.getApplicationLocales()
            .toLanguageTags().split(',').firstOrNull()?.take(2)?.lowercase()?.ifEmpty { null }
            ?: resources.configuration.locales[0].language
        langButtons.forEach { (view, code) ->
            view.alpha = if (code == current) 1f else 0.55f
            view.setOnClickListener {
                // AppCompat applies the new locale by recreating the activity, which recomputes
                // the highlighted button.
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(code)
                )
            }
        }
    }

    /** Grant the startup permissions: notifications and the phone-state / phone-number
     *  permissions used by the SIM number auto-read. */
    private fun requestStartupPermissions() {
        val missing = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.READ_PHONE_STATE
        }
        // READ_PHONE_NUMBERS exists from API 26 and POST_NOTIFICATIONS from API 33, hence the
        // version guards. All missing permissions go out in one request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            missing += Manifest.permission.READ_PHONE_NUMBERS
        }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), REQUEST_STARTUP)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_SMS -> {
                // La fenêtre système a été répondue : shouldShowRequestPermissionRationale
                // dit désormais la vérité sur la suite (définitif ou simple refus).
                settings.smsPermissionAsked = true
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    startRelay()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    // Refus définitif : rediriger droit vers les réglages.
                    appendJournal(getString(R.string.log_perm_denied_permanently))
                    openSmsPermissionSettings()
                } else {
                    appendJournal(getString(R.string.log_perm_denied))
                    refreshStatus(getString(R.string.sms_perm_retry))
                }
            }
            // This re-runs regardless of which permissions were granted. detectSimNumber re-checks
            // them itself and keeps a number already in the field.
            REQUEST_STARTUP -> detectSimNumber()
        }
    }

    /** "Battery exemption" button label tracks whether we're already exempt. */
    private fun refreshBatteryHint() {
        val pm = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as exempt for the label only. optimizeForAlwaysOn still
        // tries the dialog in that case.
        val exempt = pm?.isIgnoringBatteryOptimizations(packageName) ?: true
        batteryButton.text = getString(
            if (exempt) R.string.btn_battery_done else R.string.btn_battery
        )
    }

    /** Ask the OS for the battery-exemption system dialog when not yet exempt; when
     *  already exempt or the dialog is unavailable, open the app details page. */
    private fun optimizeForAlwaysOn() {
        val pm = getSystemService(PowerManager::class.java)
        if (pm?.isIgnoringBatteryOptimizations(packageName) != true) {
            try {
                batteryExemptionLauncher.launch(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:$packageName"))
                )
                // This returns only after a successful launch. A launch that throws falls through
                // to the app details page.
                return
            } catch (_: Exception) {
                // Dialog action unavailable — fall through to the app page.
            }
        }
        openAppDetailsForSleep()
    }

    private fun openAppDetailsForSleep() {
        Toast.makeText(this, R.string.samsung_hint, Toast.LENGTH_LONG).show()
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
            )
        }
    }

    private fun refreshDeviceInfo() {
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val sim = phoneInput.text?.toString()?.takeIf { it.isNotBlank() }?.let { "SIM $it" }
            ?: "SIM a detecter"
        deviceInfoText.text = "$model - Android ${Build.VERSION.RELEASE} - $sim"
    }

    private fun refreshStatus(message: String?) {
        val enrollmentLabel = when {
            // A rejected key takes precedence over the enrolled label, even though isEnrolled is
            // still true.
            settings.authInvalid ->
                "Cle relais rejetee par le backend : re-enrole ce telephone."
            settings.isEnrolled ->
                "Enrole: ${settings.relayName.ifBlank { settings.relayId }}\n${settings.backendUrl}"
            else -> "Non enrole. Scanne le QR de la console ou saisis le jeton."
        }
        // listOfNotNull drops a null message, leaving only the enrolment label.
        statusText.text = listOfNotNull(enrollmentLabel, message).joinToString("\n")

        // Status pill: red = key rejected (re-enroll needed), green = enrolled, grey = not yet.
        val (pillText, pillBgRes, pillFgRes) = when {
            settings.authInvalid ->
                Triple(getString(R.string.pill_auth_invalid), R.color.pill_err_bg, R.color.pill_err_fg)
            settings.isEnrolled ->
                Triple(getString(R.string.pill_enrolled), R.color.pill_ok_bg, R.color.pill_ok_fg)
            else ->
                Triple(getString(R.string.pill_not_enrolled), R.color.pill_idle_bg, R.color.pill_idle_fg)
        }
        statusPill.text = pillText
        statusPill.background.setTint(ContextCompat.getColor(this, pillBgRes))
        statusPill.setTextColor(ContextCompat.getColor(this, pillFgRes))

        refreshDeviceInfo()
        refreshButtons()
    }

    /** Start/Stop handle the service; Enroll is enabled when not enrolled or the key was rejected. */
    private fun refreshButtons() {
        // "enrolled" here means holding a key the backend has not rejected. While the key is
        // rejected, Start and Stop are both disabled and only Enroll stays enabled.
        val enrolled = settings.isEnrolled && !settings.authInvalid
        // This reflects the persisted shouldBeRunning flag, not whether the service process is
        // alive.
        val running = enrolled && settings.shouldBeRunning
        enrollButton.isEnabled = !settings.isEnrolled || settings.authInvalid
        startButton.isEnabled = enrolled && !running
        stopButton.isEnabled = running
    }

    private fun appendJournal(line: String) {
        // Locale.ROOT keeps the stamp format independent of the per-app locale chosen in the
        // language picker.
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        // Newest lines come first, and the journal holds at most 12 entries. The oldest entries
        // are dropped from the end.
        journal.addFirst("$stamp  $line")
        while (journal.size > 12) journal.removeLast()
        journalText.text = journal.joinToString("\n")
    }

    private companion object {
        /**
         * These codes separate the SMS request from the startup batch in
         * onRequestPermissionsResult.
         */
        const val REQUEST_SMS = 1001
        const val REQUEST_STARTUP = 1002
    }
}
