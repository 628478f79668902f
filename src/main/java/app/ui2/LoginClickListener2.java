package app.ui2;

import android.view.View;

import com.dorberix.JAI.LoginActivity;

/**
 * One listener class for three LoginActivity buttons; mode 0 and 1 select the first two handlers,
 * every other value falls to the third.
 */
public final class LoginClickListener2 implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginClickListener2(LoginActivity loginActivity, int i) {
        this.mode = i;
        this.activity = loginActivity;
    }

    public final int mode;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        LoginActivity loginActivity = this.activity;
        switch (i) {
            case 0:
                LoginActivity.onFirstButtonClick(loginActivity, view);
                return;
            case 1:
                LoginActivity.onSecondButtonClick(loginActivity, view);
                return;
            default:
                LoginActivity.onThirdButtonClick(loginActivity, view);
                return;
        }
    }
}
