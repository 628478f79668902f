package app.ui2;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorberix.JAI.MainActivity;

import java.util.Calendar;

/**
 * Small view and text helpers that bundle a few calls and often return a dp size for the next
 * step.
 */
public abstract class ViewHelpers {
    /**
     * Styles the drawable, then returns i2 converted to pixels; the return has nothing to do with
     * the drawable.
     */
    public static int applyCardStyle(GradientDrawable gradientDrawable, float f, int i, MainActivity mainActivity, int i2) {
        gradientDrawable.setCornerRadius(f);
        gradientDrawable.setColor(i);
        return mainActivity.dp$app_release(i2);
    }

    public static int setThemedBackground(MainActivity mainActivity, float f, LinearLayout linearLayout, int i) {
        linearLayout.setBackground(mainActivity.getThemeCoordinator$app_release().cardBackground(f));
        return mainActivity.dp$app_release(i);
    }

    public static int setFont(String str, int i, TextView textView, MainActivity mainActivity, int i2) {
        Typeface create;
        create = Typeface.create(str, i);
        textView.setTypeface(create);
        return mainActivity.dp$app_release(i2);
    }

    /**
     * Sets two calendar fields in order, so the second wins where they overlap, then reads the
     * time.
     */
    public static long calendarMillis(Calendar calendar, int i, int i2, int i3, int i4) {
        calendar.set(i, i2);
        calendar.set(i3, i4);
        return calendar.getTimeInMillis();
    }

    /**
     * Order matters: the inner layout is added before the content is set, and the returned window
     * may be null if the dialog has none.
     */
    public static Window addDialogContent(LinearLayout linearLayout, LinearLayout linearLayout2, Dialog dialog, LinearLayout linearLayout3) {
        linearLayout.addView(linearLayout2);
        dialog.setContentView(linearLayout3);
        return dialog.getWindow();
    }

    /**
     * Applies width, height and weight to the given layout, not to the new TextView it returns.
     */
    public static TextView createCell(int i, int i2, float f, LinearLayout linearLayout, MainActivity mainActivity) {
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(i, i2, f));
        return new TextView(mainActivity);
    }

    public static TextView addTextCell(LinearLayout linearLayout, TextView textView, LinearLayout linearLayout2, LinearLayout linearLayout3, MainActivity mainActivity) {
        linearLayout.addView(textView);
        linearLayout2.addView(linearLayout3);
        return new TextView(mainActivity);
    }

    public static TextView createText(MainActivity mainActivity, String str, float f) {
        TextView textView = new TextView(mainActivity);
        textView.setText(str);
        textView.setTextSize(f);
        return textView;
    }

    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    public static String appendPair(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * apply() writes in the background, so a read right after may still see the old value on disk.
     */
    public static void putLongPref(SharedPreferences sharedPreferences, String str, long j) {
        sharedPreferences.edit().putLong(str, j).apply();
    }

    public static void styleText(TextView textView, int i, float f, float f2) {
        textView.setTextColor(i);
        textView.setTextSize(f);
        textView.setLetterSpacing(f2);
    }

    public static void setTextWithStyle(TextView textView, String str, float f, String str2, int i) {
        Typeface create;
        textView.setText(str);
        textView.setTextSize(f);
        create = Typeface.create(str2, i);
        textView.setTypeface(create);
    }

    public static String joinStrings(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }

    /**
     * Maps constants 1 to 9 to names; any other value throws a NullPointerException.
     */
    public static String constraintName(int constant) {
        return switch (constant) {
            case 1 -> "NONE";
            case 2 -> "LEFT";
            case 3 -> "TOP";
            case 4 -> "RIGHT";
            case 5 -> "BOTTOM";
            case 6 -> "BASELINE";
            case 7 -> "CENTER";
            case 8 -> "CENTER_X";
            case 9 -> "CENTER_Y";
            default -> throw null;
        };
    }
}
