/*
 * Routes a sign-in button tap to one of three LoginActivity handlers chosen by mode, passing the
 * tapped view along.
 */
package app.ui2;

import android.view.View;

import com.dorberix.JAI.LoginActivity;

public final class LoginButtonClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginButtonClickListener(LoginActivity loginActivity, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        // Mode 0 goes to the Google sign-in handler, 1 to the email handler, and any other value
        // to the guest handler.
        switch (this.mode) {
            case 0:
                LoginActivity.onGoogleSignInClick(this.activity, view);
                return;
            case 1:
                LoginActivity.onEmailSignInClick(this.activity, view);
                return;
            default:
                LoginActivity.onGuestClick(this.activity, view);
                return;
        }
    }
}
