package com.dorberix.JAI

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.ui2.FocusTimeline
import app.ui2.LoginClickListener2

/**
 * The login screen: Google and email sign-in, or continue as a guest.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnGoogleSignIn).setOnClickListener(LoginClickListener2(this, 0))
        findViewById<Button>(R.id.btnEmailSignIn).setOnClickListener(LoginClickListener2(this, 1))
        findViewById<Button>(R.id.btnGuest).setOnClickListener(LoginClickListener2(this, 2))
    }

    /** Opens the main screen as the only activity of the task. */
    fun openMainScreen(uid: String) {
        FocusTimeline.authPrefs(this).edit().putBoolean("has_completed_onboarding", true).apply()
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        @JvmStatic
        fun onFirstButtonClick(activity: LoginActivity, view: View) {
        }

        @JvmStatic
        fun onSecondButtonClick(activity: LoginActivity, view: View) {
        }

        /** Continue as a guest: remembered so later launches go straight to the main screen. */
        @JvmStatic
        fun onThirdButtonClick(activity: LoginActivity, view: View) {
            FocusTimeline.authPrefs(activity).edit().putBoolean("is_guest", true).apply()
            activity.openMainScreen("")
        }
    }
}
