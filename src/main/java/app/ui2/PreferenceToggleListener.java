/*
 * Saves a switch's new checked state as a boolean under a preference key chosen by kind, using
 * apply so the disk write finishes in the background.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final SharedPreferences preferences;

    public PreferenceToggleListener(SharedPreferences sharedPreferences, int kind) {
        this.kind = kind;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Kinds 0 to 5 each have their own key. Any other kind falls through to
        // "auto_break_enabled", the same key as kind 3, so switches built with kind 3 and kind 6
        // write the same setting.
        switch (this.kind) {
            case 0:
                this.preferences.edit().putBoolean("study_room_sound_enabled", checked).apply();
                return;
            case 1:
                this.preferences.edit().putBoolean("study_room_auto_presence", checked).apply();
                return;
            case 2:
                this.preferences.edit().putBoolean("pomodoro_overtime_enabled", checked).apply();
                return;
            case 3:
                this.preferences.edit().putBoolean("auto_break_enabled", checked).apply();
                return;
            case 4:
                this.preferences.edit().putBoolean("pomo_auto_start_focus", checked).apply();
                return;
            case 5:
                this.preferences.edit().putBoolean("streak_uses_daily_goal", checked).apply();
                return;
            default:
                this.preferences.edit().putBoolean("auto_break_enabled", checked).apply();
                return;
        }
    }
}
