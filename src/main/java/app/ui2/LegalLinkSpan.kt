/*
 * A clickable text span for the login screen that opens one of two web pages, chosen by variant,
 * through the activity, and draws itself underlined in a fixed color.
 */
package app.ui2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.dorberix.JAI.LoginActivity

class LegalLinkSpan(
    private val activity: LoginActivity,
    val variant: Int
) : ClickableSpan() {

    override fun onClick(view: View) {
        // Variants 0 and 2 open the terms page, while 1 and any other value open the privacy page.
        when (variant) {
            0 -> activity.openWebUrl("https://app-site.example/terms.html")
            1 -> activity.openWebUrl("https://app-site.example/privacy.html")
            2 -> activity.openWebUrl("https://app-site.example/terms.html")
            else -> activity.openWebUrl("https://app-site.example/privacy.html")
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color =
            Color.parseColor("#818CF8")
        ds.isUnderlineText = true
    }
}
