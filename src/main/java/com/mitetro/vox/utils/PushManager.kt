/*
 * Registers this device's push token with the VOX backend through Firebase Cloud Messaging, Huawei
 * Mobile Services, or both. init starts a retry chain on the main looper. On each of up to four
 * attempts it resends any token saved as pending and asks each available provider for a token. HMS
 * tokens come back directly and go to registerToken. The FCM request here only starts registration
 * and hands no token to registerToken. registerToken stores the token as pending and posts it on
 * an IO coroutine once a user session exists. On success it records "userId:token" as registered
 * and clears the pending entry, while one lock guards the retry flag and the set of in-flight
 * registrations.
 */
package com.mitetro.vox.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.AGConnectInstance
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.ConnectionResult as HmsConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.common.ApiException
import com.mitetro.vox.network.VoxApiService
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PushManager {

    private const val TAG = "PushManager"
    private const val PREFS_NAME = "vox_push"
    /**
     * Pending keys hold a token not yet accepted by the server; registered keys hold
     * "userId:token" for the last one that was accepted.
     */
    private const val KEY_PENDING_FCM_TOKEN = "pending_fcm_token"
    private const val KEY_PENDING_HMS_TOKEN = "pending_hms_token"
    private const val KEY_REGISTERED_FCM_TOKEN = "registered_fcm_token"
    private const val KEY_REGISTERED_HMS_TOKEN = "registered_hms_token"
    private const val KEY_INSTALLATION_ID = "installation_id"
    /**
     * Counts the first call too, so init runs at most four times per chain.
     */
    private const val MAX_INIT_ATTEMPTS = 4

    /**
     * Retries are posted here, so every later attempt calls init again on the main thread after
     * its delay.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Holds "type:token" keys for network calls in flight, so a second call with the same token
     * returns while the first is still sending.
     */
    private val activeRegistrations = mutableSetOf<String>()

    /**
     * Set by attempt 1 and cleared after the last attempt; while set, any new call with attempt 1
     * returns at once, and it is only changed under lock.
     */
    @Volatile
    private var retryChainActive = false

    fun init(context: Context, attempt: Int = 1) {
        val appContext = context.applicationContext

        // Only the first attempt checks the flag; later attempts come from the posted retry and
        // must run even though the flag is set.
        if (attempt == 1) {
            synchronized(lock) {
                if (retryChainActive) {
                    Log.i(TAG, "VOX push retry chain is already active; immediate duplicate init skipped")
                    return
                }
                retryChainActive = true
            }
        }

        Log.i(
            TAG,
            "Initializing VOX push registration attempt=$attempt sessionReady=${PreferencesManager.getUserId(appContext).isNotBlank() && PreferencesManager.getToken(appContext).isNotBlank()} notificationsPermission=${PermissionHelper.hasNotificationPermission(appContext)}"
        )
        // Pending tokens go first, so a token saved before sign-in is posted on a later attempt
        // once the session is ready.
        registerPendingTokens(appContext)

        requestFirebaseToken(appContext, attempt)
        requestHuaweiToken(appContext, attempt)

        // The delay grows with the attempt: 5 s after attempt 1, 10 s after 2 and 15 s after 3, so
        // attempt 4 runs about 30 s after the first.
        if (attempt < MAX_INIT_ATTEMPTS) {
            mainHandler.postDelayed(
                { init(appContext, attempt + 1) },
                attempt * 5_000L
            )
        } else {
            // Clearing the flag after attempt 4 lets a later init start a new chain, even while
            // that attempt's provider coroutines may still be running.
            synchronized(lock) {
                retryChainActive = false
            }
        }
    }

    private fun requestFirebaseToken(context: Context, attempt: Int) {
        val googleAvailability = GoogleApiAvailability.getInstance()
        val googleStatus = googleAvailability.isGooglePlayServicesAvailable(context)
        Log.i(TAG, "Google Play Services availability code=$googleStatus")

        // Any code other than SUCCESS skips FCM for this attempt only; the next attempt checks
        // availability again.
        if (googleStatus != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play Services are not ready; FCM token request skipped")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Auto-init is switched on before registering; the listener below only logs the
                // task's outcome.
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                FirebaseMessaging.getInstance().register()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d(TAG, "FCM registration initiated successfully")
                        } else {
                            Log.e(TAG, "Failed to initiate FCM registration on attempt=$attempt", task.exception)
                        }
                    }
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to initiate FCM registration on attempt=$attempt", exception)
            }
        }
    }

    private fun requestHuaweiToken(context: Context, attempt: Int) {
        val huaweiAvailability = HuaweiApiAvailability.getInstance()
        val huaweiStatus = huaweiAvailability.isHuaweiMobileServicesAvailable(context)
        Log.i(TAG, "Huawei Mobile Services availability code=$huaweiStatus")

        if (huaweiStatus != HmsConnectionResult.SUCCESS) {
            Log.i(TAG, "Huawei Mobile Services are not available on this device (code=$huaweiStatus); skipping HMS token request")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns a failure to read the AGConnect options into null, which the blank
            // check then treats like a missing app_id.
            val appId = runCatching {
                AGConnectInstance.getInstance().options.getString("client/app_id")
            }.getOrNull()

            if (appId.isNullOrBlank()) {
                Log.e(TAG, "HMS app_id is missing in agconnect-services.json")
                return@launch
            }

            try {
                // Waits 0 ms on attempt 1, 500 ms on 2, 1000 ms on 3 and 1500 ms on 4;
                // coerceAtLeast keeps the delay from going negative.
                delay((attempt - 1).coerceAtLeast(0) * 500L)

                @Suppress("DEPRECATION")
                val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM").orEmpty()
                if (token.isBlank()) {
                    Log.w(TAG, "HMS token is blank on attempt=$attempt")
                } else {
                    Log.d(TAG, "HMS token received: ${maskToken(token)}")
                    // Type 2 marks HMS; every helper here treats any other type value as FCM.
                    registerToken(context, token, 2)
                }
            } catch (exception: ApiException) {
                Log.w(TAG, "HMS token request failed with ApiException code=${exception.statusCode} (${exception.message}). If running on a Huawei device, ensure Push Kit is enabled in AppGallery Connect and SHA-256 fingerprint is registered.")
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to get HMS token on attempt=$attempt", exception)
            }
        }
    }

    /**
     * Callers pass 1 for FCM and 2 for HMS; any value other than 2 selects the FCM keys and the
     * "FCM" label.
     */
    fun registerToken(context: Context, pushToken: String, type: Int) {
        val appContext = context.applicationContext
        val providerName = if (type == 2) "HMS" else "FCM"

        if (pushToken.isBlank()) {
            Log.w(TAG, "$providerName token is blank; registration skipped")
            return
        }

        // Only the last registered token per provider is compared, with the account it was sent
        // for, so a token that was replaced, or another account signed in here, sends it again.
        if (isAlreadyRegistered(appContext, pushToken, type)) {
            Log.i(TAG, "$providerName token is already registered; duplicate registration skipped")
            return
        }

        // The token is saved before the session check, so registerPendingTokens can resend it
        // later; it stays pending until a successful response.
        savePendingToken(appContext, pushToken, type)

        val userId = PreferencesManager.getUserId(appContext)
        val sessionToken = PreferencesManager.getToken(appContext)

        // With no user id or session token, nothing is sent and the pending token waits for a
        // later init attempt.
        if (userId.isBlank() || sessionToken.isBlank()) {
            Log.w(TAG, "$providerName token saved locally, but user session is not ready yet")
            return
        }

        // For example, an HMS token "abc" gives the key "2:abc", which keeps the same token for
        // the two providers apart.
        val registrationKey = "$type:$pushToken"
        synchronized(lock) {
            // add returns false when the key is already present, which means another coroutine is
            // sending this token now.
            if (!activeRegistrations.add(registrationKey)) {
                Log.i(TAG, "$providerName token registration is already in progress; duplicate skipped")
                return
            }
        }

        // The user id and session token read above are captured here, so the request uses them
        // even if the session changes while it runs.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = VoxApiService.savePushToken(
                    userId,
                    sessionToken,
                    pushToken,
                    type,
                    deviceIdentifier(appContext, providerName.lowercase(Locale.US)),
                    Locale.getDefault().toLanguageTag(),
                    appVersion(appContext)
                )

                // On a non-success response the pending token is kept, so the next init attempt
                // retries it.
                if (response.isSuccessful) {
                    Log.i(TAG, "$providerName push token registered")
                    // The user id is stored with the token, so isAlreadyRegistered matches only
                    // for the same account.
                    markRegistered(appContext, userId, pushToken, type)
                    clearPendingToken(appContext, type)
                } else {
                    Log.e(
                        TAG,
                        "$providerName push token registration failed: HTTP ${response.code}, body=${response.body}, transport=${response.transportError}"
                    )
                }
            } finally {
                // Freed in finally, so a failed call does not block later attempts with the same
                // token.
                synchronized(lock) {
                    activeRegistrations.remove(registrationKey)
                }
            }
        }
    }

    private fun registerPendingTokens(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Pending tokens are resent with the fixed types 1 and 2, so each one lands back under the
        // same pending key.
        prefs.getString(KEY_PENDING_FCM_TOKEN, null)?.let { registerToken(context, it, 1) }
        prefs.getString(KEY_PENDING_HMS_TOKEN, null)?.let { registerToken(context, it, 2) }
    }

    private fun savePendingToken(context: Context, pushToken: String, type: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(if (type == 2) KEY_PENDING_HMS_TOKEN else KEY_PENDING_FCM_TOKEN, pushToken)
            }
    }

    private fun clearPendingToken(context: Context, type: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                remove(if (type == 2) KEY_PENDING_HMS_TOKEN else KEY_PENDING_FCM_TOKEN)
            }
    }

    private fun isAlreadyRegistered(context: Context, pushToken: String, type: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = if (type == 2) KEY_REGISTERED_HMS_TOKEN else KEY_REGISTERED_FCM_TOKEN
        // For example, a stored "42:abc" matches only while the current user id is 42 and the
        // token is "abc".
        return prefs.getString(key, null) == "${PreferencesManager.getUserId(context)}:$pushToken"
    }

    private fun markRegistered(context: Context, userId: String, pushToken: String, type: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(
                    if (type == 2) KEY_REGISTERED_HMS_TOKEN else KEY_REGISTERED_FCM_TOKEN,
                    "$userId:$pushToken"
                )
            }
    }

    private fun deviceIdentifier(context: Context, provider: String): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The id is created once per install and reused, so both providers share it, as in
        // "android-fcm-<id>" and "android-hms-<id>"; commit = false writes it asynchronously.
        val installationId = prefs.getString(KEY_INSTALLATION_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                prefs.edit(commit = false) { putString(KEY_INSTALLATION_ID, it) }
            }
        return "android-$provider-$installationId"
    }

    private fun appVersion(context: Context): String =
        runCatching {
            // Returns "1.0" when versionName is null or the package lookup throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        }.getOrDefault("1.0")

    private fun maskToken(token: String): String =
        if (token.length <= 16) "***" else "${token.take(8)}...${token.takeLast(8)}"
}
