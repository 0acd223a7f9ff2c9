package com.mitetro.vox

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.mitetro.vox.utils.PreferencesManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AuthTest : VoxTest() {
    @Test fun signsInWithPassword() {
        server.addAccount("bob@example.com", "password1", "Bob", "bob_1")
        val auth = login("bob@example.com", "password1")
        idleUntil { PreferencesManager.isUserLoggedIn(app) }
        assertEquals("bob_1", PreferencesManager.getUserId(app))
        next(auth, MainActivity::class.java)
    }

    @Test fun registrationOpensCodeDialog() {
        register()
        idleUntil { shown()?.findViewById<View>(R.id.verification_code_input) != null }
        server.outbox.single().let { assertEquals("new@example.com verify_email", "${it.to} ${it.kind}") }
        assertFalse(synchronized(server.lock) { server.accounts.getValue("new@example.com").verified })
    }

    @Test fun resentCodeVerifiesAndAsksUsername() {
        register()
        idleUntil { shown() != null }
        val first = shown()!!
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { shown().let { it != null && it !== first } }
        assertEquals(2, server.outbox.size)
        shown()!!.fields()[0].setText(server.outbox.last().code)
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shown()?.findViewById<View>(R.id.username_input) != null }
        assertTrue(synchronized(server.lock) { server.accounts.getValue("new@example.com").verified })
    }

    // Reached as password sign-in reaches it for an account without a username
    @Test fun chosenUsernameCompletesRegistration() {
        server.addAccount("carol@example.com", "password1", "Carol", null)
        val auth = login("carol@example.com", "password1")
        idleUntil { shown()?.findViewById<View>(R.id.username_input) != null }
        shown()!!.fields()[0].setText(" @Carol_01")
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { PreferencesManager.isUserLoggedIn(app) }
        assertEquals("carol_01", PreferencesManager.getUserId(app))
        assertEquals("carol_01", synchronized(server.lock) { server.accounts.getValue("carol@example.com").username })
        next(auth, MainActivity::class.java)
    }

    @Test fun recoveredPasswordSignsIn() {
        server.addAccount("rita@example.com", "password1", "Rita", "rita_1")
        val auth = recover("rita@example.com")
        idleUntil { shown()?.fields()?.size == 2 }
        shown()!!.fields().let { it[0].setText(server.outbox.single().code); it[1].setText("newpass99") }
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { message() == str(R.string.password_changed_login) }
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.block_login).visibility)
        auth.type(R.id.login_email_signip, "rita@example.com")
        auth.type(R.id.login_password_signin, "newpass99")
        auth.tap(R.id.btn_login)
        idleUntil { PreferencesManager.isUserLoggedIn(app) }
        assertEquals("rita_1", PreferencesManager.getUserId(app))
    }

    @Test fun mitetroIdSignsIn() {
        server.mitetroIdUser("mia@example.com", "mia_id", "Mia")
        val auth = launch(AuthActivity::class.java)
        val callback = callback(authorize(auth))
        idleUntil { PreferencesManager.isUserLoggedIn(app) }
        assertEquals("mia_id", PreferencesManager.getUserId(app))
        next(callback, MainActivity::class.java)
    }

    @Test fun storedSessionSkipsSignIn() {
        signIn("alice")
        val auth = launch(AuthActivity::class.java)
        assertTrue(auth.isFinishing)
        next(auth, MainActivity::class.java)
    }

    @Test fun loginMistakes() {
        server.addAccount("bob@example.com", "password1", "Bob", "bob_1")
        val auth = login("bob@example.com", "")
        assertEquals(str(R.string.invalid_login_or_password), ShadowToast.getTextOfLatestToast())
        assertNull(shown())
        auth.type(R.id.login_password_signin, "password2")
        auth.tap(R.id.btn_login)
        idleUntil { message() == str(R.string.invalid_login_or_password) }
        assertTrue(auth.findViewById<View>(R.id.btn_login).isEnabled)
        assertFalse(PreferencesManager.isUserLoggedIn(app))
    }

    @Test fun registrationMistakes() {
        val auth = launch(AuthActivity::class.java)
        auth.tap(R.id.buttonreg)
        auth.tap(R.id.btn_register)
        assertEquals(str(R.string.privacy_policy_required_message), message())
        shown()!!.dismiss()
        auth.tap(R.id.checkbox_privacy_policy)
        // All fields start empty: each fix must meet the next check, in order.
        fun expect(field: Int, error: Int) {
            auth.tap(R.id.btn_register)
            assertEquals(str(error), auth.findViewById<EditText>(field).error?.toString())
        }
        expect(R.id.reg_email_signup, R.string.registration_email_required)
        auth.type(R.id.reg_email_signup, "new@example")
        expect(R.id.reg_email_signup, R.string.registration_email_invalid)
        auth.type(R.id.reg_email_signup, "new@example.com")
        expect(R.id.reg_display_name, R.string.registration_name_required)
        auth.type(R.id.reg_display_name, "Nina")
        auth.type(R.id.reg_password, "short12")
        expect(R.id.reg_password, R.string.registration_password_short)
        assertNull(shown())
        assertTrue(server.accounts.isEmpty())
        server.addAccount("new@example.com", "password1", "Nina", "nina_1")
        auth.type(R.id.reg_password, "password1")
        auth.tap(R.id.btn_register)
        idleUntil { message() == str(R.string.account_already_registered) }
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.block_login).visibility)
        assertEquals(View.GONE, auth.findViewById<View>(R.id.block_reg).visibility)
    }

    @Test fun verificationMistakes() {
        register()
        idleUntil { shown() != null }
        val dialog = shown()!!
        val layout = dialog.findViewById<TextInputLayout>(R.id.verification_code_layout)!!
        dialog.fields()[0].setText("12345")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(str(R.string.verification_code_invalid_format), layout.error?.toString())
        val code = server.outbox.single().code
        dialog.fields()[0].setText("%06d".format((code.toInt() + 1) % 1_000_000))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { layout.error?.toString() == "The verification code is wrong" }
        assertTrue(dialog.isShowing)
        assertFalse(synchronized(server.lock) { server.accounts.getValue("new@example.com").verified })
    }

    @Test fun usernameMistakes() {
        server.addAccount("carol@example.com", "password1", "Carol", null)
        server.addAccount("dan@example.com", "password1", "Dan", "taken_1")
        login("carol@example.com", "password1")
        idleUntil { shown() != null }
        val dialog = shown()!!
        val layout = dialog.findViewById<TextInputLayout>(R.id.username_layout)!!
        for (name in listOf("abcd", "1abcde", "ab-cde")) {
            dialog.fields()[0].setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(name, str(R.string.username_invalid), layout.error?.toString())
        }
        dialog.fields()[0].setText("taken_1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { layout.error?.toString() == "This username is already taken" }
        assertTrue(dialog.isShowing)
        assertFalse(PreferencesManager.isUserLoggedIn(app))
        assertNull(synchronized(server.lock) { server.accounts.getValue("carol@example.com").username })
    }

    @Test fun recoveryMistakes() {
        server.addAccount("rita@example.com", "password1", "Rita", "rita_1")
        val auth = recover("rita@")
        assertEquals(str(R.string.registration_email_invalid), auth.findViewById<EditText>(R.id.onrecover_email).error?.toString())
        auth.type(R.id.onrecover_email, "nobody@example.com")
        auth.tap(R.id.btn_recover)
        idleUntil { message() == str(R.string.lang_usernotfound) }
        shown()!!.dismiss()
        auth.type(R.id.onrecover_email, "rita@example.com")
        auth.tap(R.id.btn_recover)
        idleUntil { shown()?.fields()?.size == 2 }
        val dialog = shown()!!
        val (code, password) = dialog.fields()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(str(R.string.password_reset_token_required), code.error?.toString())
        code.setText(server.outbox.single().code)
        password.setText("short12")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(str(R.string.registration_password_short), password.error?.toString())
        code.setText("WRONGCDE")
        password.setText("newpass99")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { password.error?.toString() == "The reset code is wrong or expired" }
        assertTrue(dialog.isShowing)
        assertEquals("password1", synchronized(server.lock) { server.accounts.getValue("rita@example.com").password })
    }

    @Test fun mitetroIdRejectsBadCallbacks() {
        val auth = launch(AuthActivity::class.java)
        // No provider user: the provider answers error=access_denied, as a cancelled sign-in does.
        val cancelled = callback(authorize(auth))
        assertEquals(str(R.string.mitetro_id_cancelled), message())
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { cancelled.isFinishing }

        server.mitetroIdUser("mia@example.com", "mia_id", "Mia")
        val location = authorize(auth)
        callback(location.replace(Regex("state=[^&]+"), "state=other"))
        assertEquals(str(R.string.mitetro_id_failed), message())
        // The wrong callback used up the pending authorization, so the right one fails too.
        val first = shown()
        callback(location)
        assertTrue(shown() !== first && message() == str(R.string.mitetro_id_failed))

        val valid = authorize(auth)
        val store = MitetroIdPendingAuthStore(app)
        store.save(store.consume()!!.copy(nonce = "other-nonce"))
        val second = shown()
        callback(valid)
        idleUntil { shown().let { it != null && it !== second } }
        assertEquals(str(R.string.mitetro_id_failed), message())
        assertFalse(PreferencesManager.isUserLoggedIn(app))
        assertFalse(synchronized(server.lock) { "mia@example.com" in server.accounts })
    }

    private fun str(id: Int) = app.getString(id)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun shown(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun message(): String? = shown()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun AlertDialog.fields(): List<EditText> = window!!.decorView.fields()

    private fun View.fields(): List<EditText> =
        if (this is EditText) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).fields() } }.orEmpty()

    private fun login(email: String, password: String) = launch(AuthActivity::class.java).apply {
        tap(R.id.buttonlogin)
        type(R.id.login_email_signip, email)
        type(R.id.login_password_signin, password)
        tap(R.id.btn_login)
    }

    private fun register() = launch(AuthActivity::class.java).apply {
        tap(R.id.buttonreg)
        tap(R.id.checkbox_privacy_policy)
        type(R.id.reg_email_signup, "new@example.com")
        type(R.id.reg_display_name, "Nina")
        type(R.id.reg_password, "password1")
        tap(R.id.btn_register)
    }

    private fun recover(email: String) = launch(AuthActivity::class.java).apply {
        tap(R.id.buttonpassrec)
        type(R.id.onrecover_email, email)
        tap(R.id.btn_recover)
    }

    /** Taps Mitetro ID and lets the provider answer the authorize URL; returns its redirect. */
    private fun authorize(auth: AuthActivity): String {
        auth.tap(R.id.mitetro_id_auth)
        val url = shadowOf(auth).nextStartedActivity.data.toString()
        val client = OkHttpClient.Builder().followRedirects(false).build()
        return client.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
    }

    /** Opens the redirect as the browser would: the component comes from the manifest's intent filter. */
    private fun callback(location: String): MitetroIdCallbackActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(MitetroIdCallbackActivity::class.java.name, info.name)
        return launch(MitetroIdCallbackActivity::class.java, intent.setClassName(info.packageName, info.name))
    }
}
