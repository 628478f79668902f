package com.dorberix.JAI

import app.ui2.DialogClickHandler
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.LocalSyncTimestamp
import app.ui2.BackupRestorer
import app.ui2.BottomSheetShowListener
import app.ui2.ClickActionListener
import app.ui2.FocusTimeline
import app.ui2.LegalLinkSpan
import app.ui2.LoginButtonClickListener
import app.ui2.ToastHelper
import app.ui2.postLoginSync
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import signin.SignInHelper

/**
 * The login screen: Google and email sign-in, or continue as a guest.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnGoogleSignIn).setOnClickListener(LoginButtonClickListener(this, 0))
        findViewById<Button>(R.id.btnEmailSignIn).setOnClickListener(LoginButtonClickListener(this, 1))
        findViewById<Button>(R.id.btnGuest).setOnClickListener(LoginButtonClickListener(this, 2))
        linkLegalText(findViewById(R.id.tvLegal), getString(R.string.legal_notice), 0)
        // Screens that need an account open this one to sign in with Google straight away.
        if (intent.getBooleanExtra("auto_google", false)) onGoogleSignInClick(this, findViewById(R.id.btnGoogleSignIn))
    }

    /** Shows [text] in [view] with its terms and privacy names as links (LegalLinkSpan [variant], [variant] + 1). */
    private fun linkLegalText(view: TextView, text: String, variant: Int) {
        val spannable = SpannableString(text)
        for ((name, linkVariant) in listOf(getString(R.string.legal_terms) to variant, getString(R.string.legal_privacy) to variant + 1)) {
            val start = text.indexOf(name)
            if (start >= 0) spannable.setSpan(LegalLinkSpan(this, linkVariant), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view.text = spannable
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    fun openWebUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            ToastHelper.show(this, url, Toast.LENGTH_LONG)
        }
    }

    /** Runs [request] (a call to the sign-in service) off the main thread, then completes the login. */
    private fun signIn(password: String, request: () -> SignInHelper.Account) {
        lifecycleScope.launch {
            val account = try {
                withContext(Dispatchers.IO) { request() }
            } catch (e: Exception) {
                ToastHelper.show(this@LoginActivity, e.message ?: "Sign-in failed", Toast.LENGTH_LONG)
                return@launch
            }
            FocusTimeline.signIn(this@LoginActivity, account)
            completeLoginAndSync(account.email, password, account.uid, account.photoUrl.orEmpty(), account.lastSyncAt.toString())
        }
    }

    /**
     * After the sign-in service accepted the account: [email] is its email, [uid] its user id,
     * [photoUrl] its photo address (may be empty) and [lastSyncAt] when its cloud copy last
     * changed (ms; "0" when it has none). Reconciles the data (postLoginSync), then opens the main screen.
     */
    fun completeLoginAndSync(email: String, password: String, uid: String, photoUrl: String, lastSyncAt: String) {
        val prefs = getSharedPreferences("StudyTimerPrefs", MODE_PRIVATE)
        val hasLocalData = prefs.all.any { (key, value) ->
            BackupRestorer.partOf(key) != "preferences" && value.toString().trim() !in setOf("", "{}", "[]")
        }
        val isRemoteNewer = (lastSyncAt.toLongOrNull() ?: 0L) > LocalSyncTimestamp(this).latest()
        lifecycleScope.launch { postLoginSync(email, password, uid, photoUrl, hasLocalData, isRemoteNewer) }
    }

    /** Opens the main screen as the only activity of the task. */
    fun openMainScreen(uid: String) {
        FocusTimeline.authPrefs(this).edit().putBoolean("has_completed_onboarding", true).apply()
        // The main screen welcomes a user who comes in through sign-in once (MainActivity.showOnboardingDialog).
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("show_onboarding", true))
        finish()
    }

    companion object {
        /** The version of the terms that the checkbox accepts. */
        const val TERMS_VERSION = "v1.0"

        /** Google sign-in: the account picker, then the sign-in service. */
        @JvmStatic
        fun onGoogleSignInClick(activity: LoginActivity, view: View) {
            SignInHelper.pickGoogleAccount(activity) { email ->
                activity.signIn("") { SignInHelper.signInWithGoogle(activity, email) }
            }
        }

        /** Email sign-in: a bottom sheet with the address, the password and the terms checkbox. */
        @JvmStatic
        fun onEmailSignInClick(activity: LoginActivity, view: View) {
            val sheet = BottomSheetDialog(activity)
            val pad = (20 * activity.resources.displayMetrics.density).toInt()
            val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
            form.addView(TextView(activity).apply { setText(R.string.sign_in_email_title); textSize = 20f })
            val email = EditText(activity).apply {
                id = R.id.sign_in_email
                setHint(R.string.email_hint)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            val password = EditText(activity).apply {
                setHint(R.string.password_hint)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            val terms = CheckBox(activity)
            activity.linkLegalText(terms, activity.getString(R.string.legal_accept), 2)
            val helper = SignInHelper(email, password)
            form.addView(email)
            form.addView(password)
            form.addView(terms)
            form.addView(Button(activity).apply {
                setText(R.string.sign_in)
                setOnClickListener(DialogClickHandler(terms, activity, helper, 14))
            })
            form.addView(TextView(activity).apply {
                setText(R.string.forgot_password)
                setPadding(0, pad / 2, 0, 0)
                setOnClickListener(ClickActionListener(sheet, 0))
            })
            form.addView(TextView(activity).apply {
                setText(R.string.cancel)
                setPadding(0, pad / 2, 0, 0)
                setOnClickListener(ClickActionListener(sheet, 1))
            })
            sheet.setContentView(form)
            sheet.setOnShowListener(BottomSheetShowListener(sheet, 0))
            sheet.show()
        }

        /** Continue as a guest: remembered so later launches go straight to the main screen. */
        @JvmStatic
        fun onGuestClick(activity: LoginActivity, view: View) {
            FocusTimeline.authPrefs(activity).edit().putBoolean("is_guest", true).apply()
            activity.openMainScreen("")
        }

        /** The sign-in sheet opens fully expanded. */
        @JvmStatic
        fun onSheetShown(sheet: BottomSheetDialog, dialog: DialogInterface) {
            sheet.behavior.skipCollapsed = true
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        /** Signs in with the sheet's address and password once the terms are accepted. */
        @JvmStatic
        fun onSignInClick(terms: CheckBox, activity: LoginActivity, helper: SignInHelper, view: View) {
            if (!terms.isChecked) {
                ToastHelper.show(activity, activity.getString(R.string.accept_terms_first), Toast.LENGTH_SHORT)
                return
            }
            FocusTimeline.authPrefs(activity).edit().putString("terms_version", TERMS_VERSION).apply()
            val email = helper.email
            val password = helper.password
            activity.signIn(password) { SignInHelper.signInWithEmail(activity, email, password) }
        }

        /** The sheet's "Forgot password?": sends a reset mail to the address typed above. */
        @JvmStatic
        fun onForgotPasswordClick(sheet: BottomSheetDialog, view: View) {
            var context = sheet.context
            while (context !is LoginActivity) context = (context as ContextWrapper).baseContext
            val email = sheet.findViewById<EditText>(R.id.sign_in_email)!!.text.toString().trim()
            context.lifecycleScope.launch {
                val message = try {
                    "Password reset mail sent to " + withContext(Dispatchers.IO) { SignInHelper.resetPassword(context, email) }
                } catch (e: Exception) {
                    e.message ?: "Could not send the reset mail"
                }
                ToastHelper.show(context, message, Toast.LENGTH_LONG)
            }
        }
    }
}
