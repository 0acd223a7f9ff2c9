/*
 * Drives the sign-in screen: one of four card blocks (menu, login, registration, recovery) is
 * shown at a time, form input is checked locally, and each request is handed to a function
 * launched on an IO coroutine. Those functions receive this activity, and often the open dialog
 * and its input layout. Dialog prompts, setLoading, showError and authenticate are public so code
 * outside this class can drive the next step. authenticate turns a JSON reply into saved tokens,
 * push setup and a switch to MainActivity. The block fields are set in onCreate before any setup
 * method wires listeners.
 */
package com.mitetro.vox

import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class AuthActivity : AppCompatActivity() {
    private lateinit var blockButtons: CardView
    lateinit var blockLogin: CardView
    private lateinit var blockReg: CardView
    private lateinit var blockRecover: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so configureKeyboardInsets has to pad the root
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false) // Edge-to-edge layout for auth
        
        // Runs before setContentView, so a logged-in user never inflates this layout and the
        // lateinit blocks stay unset; nothing may call showBlock on that path.
        if (PreferencesManager.isUserLoggedIn(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_auth)

        configureKeyboardInsets()

        blockButtons = findViewById(R.id.block_buttons)
        blockLogin = findViewById(R.id.block_login)
        blockReg = findViewById(R.id.block_reg)
        blockRecover = findViewById(R.id.block_recover)

        setupMenu()
        setupLogin()
        setupRegistration()
        setupRecovery()
    }

    /**
     * Keeps the focused input visible above the on-screen keyboard, both when focus moves and when
     * the keyboard insets change.
     */
    private fun configureKeyboardInsets() {
        val root = findViewById<NestedScrollView>(R.id.main)
        val scrollFocusedFieldIntoView = {
            val focused = root.findFocus()
            if (focused != null) {
                // Posted so the request runs after the pending layout pass, when the view's size
                // and position reflect the new padding.
                focused.post {
                    // Asks for the field's own bounds plus 24 extra pixels below it, so a field's
                    // bottom edge and error text are not left flush against the keyboard.
                    val rect = Rect(0, 0, focused.width, focused.height + 24)
                    focused.requestRectangleOnScreen(rect, false)
                }
            }
        }

        // A null newFocus means focus was cleared, and there is nothing to scroll to.
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            newFocus?.let { scrollFocusedFieldIntoView() }
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

            // The bottom padding takes the larger of the navigation bar and the keyboard, e.g.
            // navigation bar 48 px and keyboard 800 px gives 800; with the keyboard closed the
            // keyboard inset is 0 and the 48 wins.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                kotlin.math.max(systemBars.bottom, ime.bottom)
            )

            // Scrolling only while the keyboard is open avoids jumping on every inset change, such
            // as a rotation.
            if (ime.bottom > 0) scrollFocusedFieldIntoView()
            // The insets are returned unconsumed, so child views can still react to them.
            windowInsets
        }
    }

    private fun setupMenu() {
        findViewById<ImageButton>(R.id.buttonlogin).setOnClickListener { showBlock(blockLogin) }
        findViewById<ImageButton>(R.id.buttonreg).setOnClickListener { showBlock(blockReg) }
        findViewById<ImageButton>(R.id.buttonpassrec).setOnClickListener { showBlock(blockRecover) }
        findViewById<ImageView>(R.id.mitetro_id_auth).setOnClickListener { openMitetroId() }

        // One listener is shared by all three back arrows; each returns to the menu block.
        val backAction = View.OnClickListener { showBlock(blockButtons) }
        findViewById<ImageView>(R.id.iv_back_login).setOnClickListener(backAction)
        findViewById<ImageView>(R.id.iv_back_reg).setOnClickListener(backAction)
        findViewById<ImageView>(R.id.iv_back_recover).setOnClickListener(backAction)
    }

    /**
     * Starts browser-based OAuth sign-in. With a blank client id the error dialog is shown and no
     * browser is opened.
     */
    private fun openMitetroId() {
        if (MitetroIdOAuth.clientId.isBlank()) {
            showError(getString(R.string.mitetro_id_not_configured))
            return
        }

        val pendingAuth = MitetroIdOAuth.start()
        // The pending authorization is saved before the browser is launched.
        MitetroIdPendingAuthStore(this).save(pendingAuth)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MitetroIdOAuth.authorizeUrl(pendingAuth)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        startActivity(intent)
    }

    /**
     * Hides all four blocks and then shows the one passed, so exactly one is visible afterwards;
     * passing blockButtons returns to the menu.
     */
    fun showBlock(blockToShow: CardView) {
        blockButtons.visibility = View.GONE
        blockLogin.visibility = View.GONE
        blockReg.visibility = View.GONE
        blockRecover.visibility = View.GONE
        blockToShow.visibility = View.VISIBLE
    }

    private fun setupLogin() {
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val email = findViewById<TextInputEditText>(R.id.login_email_signip).text.toString().trim()
            val pass = findViewById<TextInputEditText>(R.id.login_password_signin).text.toString()
            // Login only checks that both fields are non-empty, with no format check; either one
            // missing gives the same toast. The email is trimmed and the password is not.
            if (email.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, R.string.invalid_login_or_password, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disables all three submit buttons before the background request starts.
            setLoading(true)
            CoroutineScope(Dispatchers.IO).launch { loginWithCredentials(email, pass) }
        }
    }

    private fun setupRegistration() {
        findViewById<TextView>(R.id.link_privacy_policy).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
            }
        }

        // Checks run in a fixed order (consent, empty email, email format, name, password length),
        // and the first failure stops the click, so only one field shows an error at a time.
        findViewById<Button>(R.id.btn_register).setOnClickListener {
            val email = findViewById<TextInputEditText>(R.id.reg_email_signup).text.toString().trim()
            val pass = findViewById<TextInputEditText>(R.id.reg_password).text.toString()
            val name = findViewById<TextInputEditText>(R.id.reg_display_name).text.toString().trim()
            val privacyConsent = findViewById<CheckBox>(R.id.checkbox_privacy_policy).isChecked

            // A missing consent is reported in a dialog, because the checkbox has no error text to
            // set.
            if (!privacyConsent) {
                showError(getString(R.string.privacy_policy_required_message))
                return@setOnClickListener
            }

            if (email.isEmpty()) {
                findViewById<TextInputEditText>(R.id.reg_email_signup).error =
                    getString(R.string.registration_email_required)
                return@setOnClickListener
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                findViewById<TextInputEditText>(R.id.reg_email_signup).error =
                    getString(R.string.registration_email_invalid)
                return@setOnClickListener
            }

            if (name.isEmpty()) {
                findViewById<TextInputEditText>(R.id.reg_display_name).error =
                    getString(R.string.registration_name_required)
                return@setOnClickListener
            }

            // The password is not trimmed, so spaces count toward the minimum of 8; "abc 1234"
            // passes with 8 characters.
            if (pass.length < 8) {
                findViewById<TextInputEditText>(R.id.reg_password).error =
                    getString(R.string.registration_password_short)
                return@setOnClickListener
            }

            setLoading(true)
            CoroutineScope(Dispatchers.IO).launch { registerAccount(email, pass, name, this@AuthActivity) }
        }
    }

    /**
     * The dialog buttons get null listeners and are rewired in the show listener, because
     * getButton returns null before show and default listeners would dismiss the dialog on every
     * click.
     */
    fun promptVerification(email: String, password: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_verify_email, null)
        val codeInput = dialogView.findViewById<TextInputEditText>(R.id.verification_code_input)
        val codeLayout = dialogView.findViewById<TextInputLayout>(R.id.verification_code_layout)
        // Declared lateinit so the click lambdas can refer to the dialog that is being built.
        lateinit var dialog: AlertDialog

        dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.verification_code)
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.resend_verification_code, null)
            .setPositiveButton(R.string.lang_ok, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // Resend starts a new request and closes this dialog; the email and password are
                // passed on, so a later prompt can reuse them.
                resendVerificationAndPrompt(email, password)
                dialog.dismiss()
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Non-digits are dropped before matching, so "123 456" becomes "123456" and
                // passes, while "12-34-5" becomes "12345" and fails the six-digit check.
                val code = codeInput.text?.toString().orEmpty().filter { it.isDigit() }
                if (code.matches(Regex("\\d{6}"))) {
                    codeLayout.error = null
                    // The OK button is disabled while the request runs, so repeated taps cannot
                    // send duplicate verifications.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    CoroutineScope(Dispatchers.IO).launch {
                        verifyEmailRequest(email, code, dialog, this@AuthActivity, password, codeLayout)
                    }
                } else {
                    codeLayout.error = getString(R.string.verification_code_invalid_format)
                }
            }
        }

        dialog.show()
    }

    fun resendVerificationAndPrompt(email: String, password: String) {
        setLoading(true)
        CoroutineScope(Dispatchers.IO).launch { requestResendVerification(email, password) }
    }

    /**
     * Not cancelable and with no negative button, so the dialog stays open until the username step
     * is handled.
     */
    fun promptUsername(email: String, password: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_choose_username, null)
        val usernameInput = dialogView.findViewById<TextInputEditText>(R.id.username_input)
        val usernameLayout = dialogView.findViewById<TextInputLayout>(R.id.username_layout)
        lateinit var dialog: AlertDialog

        dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.username_title)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(R.string.lang_ok, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Input is normalized before matching: " @John_Doe" becomes "john_doe", which
                // passes because it starts with a letter and is 8 characters long.
                val username = usernameInput.text?.toString().orEmpty()
                    .trim()
                    .removePrefix("@")
                    .lowercase(Locale.ROOT)
                if (username.matches(USERNAME_PATTERN)) {
                    usernameLayout.error = null
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    CoroutineScope(Dispatchers.IO).launch {
                        completeRegistrationRequest(email, password, username, dialog, this@AuthActivity, usernameLayout)
                    }
                } else {
                    usernameLayout.error = getString(R.string.username_invalid)
                }
            }
        }

        dialog.show()
    }

    /**
     * Returns false on any thrown exception, including malformed JSON, because runCatching falls
     * back to false.
     */
    fun authenticate(body: String): Boolean {
        return runCatching {
            val json = JSONObject(body)
            val userId = json.optString("id").trim()
            val userName = json.optString("name").trim()
            val token = json.optString("token")
            val refreshToken = json.optString("refresh_token")
            // optInt returns 0 for a missing "error" field, so a reply without error 200 fails, as
            // does any blank id, token or refresh token.
            if (json.optInt("error") != 200 || userId.isBlank() || token.isBlank() || refreshToken.isBlank()) {
                return@runCatching false
            }
            // Expiry fields are optional; when a key is absent, optString yields an empty string
            // that is saved as is.
            val accessExpiresAt = json.optString("access_expires_at")
            val refreshExpiresAt = json.optString("refresh_expires_at")

            PreferencesManager.saveUser(
                context = this@AuthActivity,
                userId = userId,
                accessToken = token,
                refreshToken = refreshToken,
                userName = userName,
                accessExpiresAt = accessExpiresAt,
                refreshExpiresAt = refreshExpiresAt,
            )
            Log.d(TAG, "Authenticated user: username=$userId, name=$userName")

            // Push setup runs only after the user has been saved.
            PushManager.init(this@AuthActivity)

            startActivity(Intent(this@AuthActivity, MainActivity::class.java))
            // This activity is finished so back navigation from MainActivity does not return to
            // the auth screen.
            finish()
            true
        }.getOrDefault(false)
    }

    private fun setupRecovery() {
        findViewById<Button>(R.id.btn_recover).setOnClickListener {
            val email = findViewById<TextInputEditText>(R.id.onrecover_email).text.toString().trim()
            // An empty address fails the pattern as well, so both cases show the same
            // invalid-email error.
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                findViewById<TextInputEditText>(R.id.onrecover_email).error =
                    getString(R.string.registration_email_invalid)
                return@setOnClickListener
            }
            setLoading(true)
            CoroutineScope(Dispatchers.IO).launch { recoverPasswordRequest(email, this@AuthActivity) }
        }
    }

    /**
     * The dialog's views are built in code instead of being inflated from a layout.
     */
    fun promptPasswordReset(email: String) {
        // 24 dp is converted to pixels; at a density of 2.75 this gives (24 × 2.75).toInt() = 66
        // px of side padding.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, 0)
        }
        val tokenInput = TextInputEditText(this).apply {
            hint = getString(R.string.password_reset_token)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val passwordInput = TextInputEditText(this).apply {
            hint = getString(R.string.new_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(tokenInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        container.addView(passwordInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        lateinit var dialog: AlertDialog
        dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.lang_recovery)
            .setMessage(R.string.password_reset_instructions)
            .setView(container)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.change_password, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The token is trimmed but the new password is not, matching the registration rule
                // of at least 8 raw characters.
                val token = tokenInput.text?.toString().orEmpty().trim()
                val password = passwordInput.text?.toString().orEmpty()
                if (token.isEmpty()) {
                    tokenInput.error = getString(R.string.password_reset_token_required)
                    return@setOnClickListener
                }
                if (password.length < 8) {
                    passwordInput.error = getString(R.string.registration_password_short)
                    return@setOnClickListener
                }

                // Disabled to block duplicate submissions; the dialog and password field are
                // passed along with the request.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                CoroutineScope(Dispatchers.IO).launch {
                    resetPasswordRequest(email, token, password, dialog, this@AuthActivity, passwordInput)
                }
            }
        }

        dialog.show()
    }

    /**
     * All three submit buttons are toggled together, whichever block is visible, so one running
     * request blocks the other forms as well.
     */
    fun setLoading(isLoading: Boolean) {
        findViewById<Button>(R.id.btn_login).isEnabled = !isLoading
        findViewById<Button>(R.id.btn_register).isEnabled = !isLoading
        findViewById<Button>(R.id.btn_recover).isEnabled = !isLoading
    }

    fun showError(msg: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.lang_error)
            .setMessage(msg)
            .setPositiveButton(R.string.lang_ok, null)
            .show()
    }

    private companion object {
        private const val TAG = "VoxAuth"
        private const val PRIVACY_POLICY_URL = "https://policy.example/#privacy"
        /**
         * Requires a lowercase letter followed by 4 to 31 letters, digits or underscores, so
         * usernames are 5 to 32 characters long; "ab12" fails for being too short and "1abcd"
         * fails for its leading digit.
         */
        val USERNAME_PATTERN = Regex("^[a-z][a-z0-9_]{4,31}$")
    }
}
