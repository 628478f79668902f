/*
 * Static helpers that each bundle a few Android view calls, some of which return a value unrelated
 * to their other work. applyCardStyle, setThemedBackground and setFont style something, then
 * return sizeDp converted to pixels by the activity's dp helper. createCell and addTextCell lay
 * out or add views, then return a new, unattached TextView. The rest build or style text, join
 * strings, save a long preference and name constraint constants.
 */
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

public abstract class ViewHelpers {
    /**
     * Styles the drawable, then returns sizeDp converted to pixels; the return has nothing to do with
     * the drawable.
     */
    public static int applyCardStyle(GradientDrawable gradientDrawable, float cornerRadiusPx, int argbColor, MainActivity mainActivity, int sizeDp) {
        gradientDrawable.setCornerRadius(cornerRadiusPx);
        gradientDrawable.setColor(argbColor);
        return mainActivity.dp$app_release(sizeDp);
    }

    public static int setThemedBackground(MainActivity mainActivity, float radiusDp, LinearLayout linearLayout, int sizeDp) {
        linearLayout.setBackground(mainActivity.getThemeCoordinator$app_release().cardBackground(radiusDp));
        return mainActivity.dp$app_release(sizeDp);
    }

    public static int setFont(String fontFamily, int fontStyle, TextView textView, MainActivity mainActivity, int sizeDp) {
        textView.setTypeface(Typeface.create(fontFamily, fontStyle));
        return mainActivity.dp$app_release(sizeDp);
    }

    /**
     * Changes the passed Calendar in place. Example: setting HOUR_OF_DAY 0 and MINUTE 0 on a
     * calendar at 14:37:20 gives the millis for 00:00:20 that day, since seconds are kept.
     */
    public static long calendarMillis(Calendar calendar, int firstField, int firstFieldValue, int secondField, int secondFieldValue) {
        calendar.set(firstField, firstFieldValue);
        calendar.set(secondField, secondFieldValue);
        return calendar.getTimeInMillis();
    }

    /**
     * childLayout is added to parentLayout before contentRoot becomes the dialog content.
     */
    public static Window addDialogContent(LinearLayout parentLayout, LinearLayout childLayout, Dialog dialog, LinearLayout contentRoot) {
        parentLayout.addView(childLayout);
        dialog.setContentView(contentRoot);
        return dialog.getWindow();
    }

    public static TextView createCell(int cellWidth, int cellHeight, float cellWeight, LinearLayout cellLayout, MainActivity mainActivity) {
        cellLayout.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, cellHeight, cellWeight));
        return new TextView(mainActivity);
    }

    /**
     * The two addView calls are separate steps; the returned TextView is new and not attached to
     * anything.
     */
    public static TextView addTextCell(LinearLayout cellLayout, TextView textView, LinearLayout parentLayout, LinearLayout childLayout, MainActivity mainActivity) {
        cellLayout.addView(textView);
        parentLayout.addView(childLayout);
        return new TextView(mainActivity);
    }

    /**
     * setTextSize(float) takes scaled pixels.
     */
    public static TextView createText(MainActivity mainActivity, String textValue, float textSizeSp) {
        TextView textView = new TextView(mainActivity);
        textView.setText(textValue);
        textView.setTextSize(textSizeSp);
        return textView;
    }

    public static String concatStrings(String headText, String tailText) {
        return headText + tailText;
    }

    /**
     * Appends into the caller's builder, so the result includes anything already in sb, and sb
     * keeps both pieces.
     */
    public static String appendPair(StringBuilder sb, String headText, String tailText) {
        sb.append(headText);
        sb.append(tailText);
        return sb.toString();
    }

    /**
     * apply saves asynchronously and reports no failure.
     */
    public static void putLongPref(SharedPreferences sharedPreferences, String keyName, long storedValue) {
        sharedPreferences.edit().putLong(keyName, storedValue).apply();
    }

    public static void styleText(TextView textView, int textColorInt, float textSizeSp, float letterSpacingEm) {
        textView.setTextColor(textColorInt);
        textView.setTextSize(textSizeSp);
        textView.setLetterSpacing(letterSpacingEm);
    }

    public static void setTextWithStyle(TextView textView, String textValue, float textSizeSp, String fontFamily, int fontStyle) {
        textView.setText(textValue);
        textView.setTextSize(textSizeSp);
        textView.setTypeface(Typeface.create(fontFamily, fontStyle));
    }

    public static String joinStrings(String headText, String tailText) {
        return new StringBuilder(headText).append(tailText).toString();
    }

    /**
     * Maps 1 through 9 to names; any other value throws a NullPointerException through throw null.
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
