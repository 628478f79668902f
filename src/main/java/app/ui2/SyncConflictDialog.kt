/*
 * Gives MainActivity its account sync actions and builds the dialog shown when the cloud copy is
 * newer than local data. The sync entry points hand off to CloudSyncHelper, CloudSyncResultHandler
 * and MergeDataCoroutine, passing this object or the activity. The conflict dialog offers three
 * buttons. "Keep cloud" and "overwrite cloud" both use SyncConflictResolveListener, with codes 0
 * and 1. "Merge" uses DialogClickHandler, which also receives the cloud record, with code 2. Each
 * listener is given the dialog and this object.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import com.dorberix.JAI.MainActivity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import views.DialogViews

/** The account's sync actions on the main screen: the conflict dialog is one of them. */
typealias AccountActions = SyncConflictDialog

class SyncConflictDialog(@JvmField val activity: MainActivity) {
    val mainActivity: MainActivity get() = activity
    /**
     * This is the Lazy object itself, not a delegated property, so callers read it through .value.
     * The restorer is created on first access.
     */
    val backupRestorer = lazy { BackupRestorer(activity) }

    /**
     * Converts dp to pixels through the activity, so every size below follows the screen density.
     */
    private val dpConverter: (Int) -> Int = { value -> activity.dp(value) }
    private val lifecycleHelper by lazy { activity }

    /** Sends the edited profile name with the account's data. */
    suspend fun syncProfile() {
        // Passes fullSync = false to the helper, rather than a full sync.
        CloudSyncHelper.performSync(activity, fullSync = false)
    }

    /** After a restore: syncs, or asks what to keep when the cloud copy is newer. */
    suspend fun syncAfterRestore() = com.dorberix.JAI.CloudSyncResultHandler(this).handle()

    /** Merges the cloud copy into the local data ("Merge both"). */
    suspend fun restoreCloudRecord(cloudRecord: JSONObject) {
        MergeDataCoroutine(this, cloudRecord, 1).run()
    }

    /**
     * Shows a dialog that lets the user keep the newer cloud data, merge both record sets,
     * or overwrite the cloud with the local data.
     */
    internal fun showSyncConflictDialog(localGeneratedAt: Long, cloudGeneratedAt: Long, cloudRecord: JSONObject) {
        // Android requires requestWindowFeature to be called before setContentView, so the
        // no-title flag is set first.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.background = activity.themeCoordinator.roundedDrawable(28f)
        card.setPadding(dpConverter(22), dpConverter(22), dpConverter(22), dpConverter(18))

        // Formats with a 12-hour clock and an AM/PM marker, using the device's default locale.
        val dateFormat: DateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())

        // A timestamp of zero or below means no real time is known. A fixed label is shown instead
        // of a date from the epoch.
        val lastLocalStr = if (localGeneratedAt > 0L) dateFormat.format(Date(localGeneratedAt)) else "Imported Backup"
        val lastCloudStr = if (cloudGeneratedAt > 0L) dateFormat.format(Date(cloudGeneratedAt)) else "Recent Cloud State"

        val headerBadge = DialogViews.createLabel(activity, "SYNC CONFLICT DETECTED")
        headerBadge.setTextColor(Color.parseColor("#EF4444"))
        headerBadge.textSize = 11f
        headerBadge.letterSpacing = 0.18f
        headerBadge.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        card.addView(headerBadge)

        val title = DialogViews.createLabel(activity, "Cloud Has Newer Data").also {
            DialogViews.styleTitle(it, activity.themeCoordinator.primaryTextColor, 18f, "sans-serif-medium", Typeface.BOLD)
            it.setPadding(0, dpConverter(6), 0, 0)
        }

        // The title is passed to addRow rather than added to the card here. The view that addRow
        // returns is used as the description text and is then added to the card.
        val desc = DialogViews.addRow(card, title, activity)
        desc.text = "Your Google/Cloud backup ($lastCloudStr) is newer than the imported data ($lastLocalStr).\n\nChoose how you want to resolve this:"
        DialogViews.styleBody(desc, activity.themeCoordinator.primaryTextColor, 0.75f, 13f)
        desc.setPadding(0, dpConverter(8), 0, dpConverter(14))
        card.addView(desc)

        // Buttons are stacked full width in order of preference: cloud, merge, then overwrite. The
        // first two are 44dp tall with an 8dp gap below.
        val cloudResolveBtn = Button(activity).apply {
            text = "Keep Newer Cloud Data (Recommended)"
            setTextColor(Color.WHITE)
            textSize = 12.5f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            val resBg = GradientDrawable()
            resBg.cornerRadius = dpConverter(12).toFloat()
            resBg.setColor(activity.themeCoordinator.accentColor)
            background = resBg
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpConverter(44))
            lp.setMargins(0, 0, 0, dpConverter(8))
            layoutParams = lp
            // Code 0 selects the keep-cloud path in the shared resolve listener.
            setOnClickListener(SyncConflictResolveListener(dialog, this@SyncConflictDialog, 0))
        }
        card.addView(cloudResolveBtn)

        val mergeResolveBtn = Button(activity).apply {
            text = "Merge Both (Combine Records)"
            setTextColor(activity.themeCoordinator.primaryTextColor)
            textSize = 12f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            // The merge button uses a tinted form of the accent colour, so it stands out less than
            // the solid recommended button.
            val resBg = activity.themeCoordinator.tintedBackground(activity.tintedColor(activity.themeCoordinator.accentColor, 90), 12f)
            background = resBg
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpConverter(44))
            lp.setMargins(0, 0, 0, dpConverter(8))
            layoutParams = lp
            // Merging needs the cloud record itself, so this button uses a separate handler that
            // carries it, with code 2.
            setOnClickListener(DialogClickHandler(dialog, this@SyncConflictDialog, cloudRecord, 2))
        }
        card.addView(mergeResolveBtn)

        val localResolveBtn = Button(activity).apply {
            text = "Overwrite Cloud with Local Data"
            setTextColor(Color.parseColor("#EF4444"))
            textSize = 11.5f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = activity.themeCoordinator.tintedBackground(Color.argb(51, 239, 68, 68), 12f)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpConverter(40))
            // Code 1 selects the overwrite path in the same listener. As the last button, it has
            // no bottom margin and is shorter at 40dp.
            setOnClickListener(SyncConflictResolveListener(dialog, this@SyncConflictDialog, 1))
        }
        card.addView(localResolveBtn)

        dialog.setContentView(card)
        // getWindow can return null, so the window style is applied only when a window exists.
        dialog.window?.let {
            DialogViews.applyWindowStyle(0, it)
        }
        // Width is 90% of the screen, so a 1080-pixel-wide display gives 972 pixels. Height wraps
        // the card's content.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9f).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
