/*
 * Routes clicks from many views through one listener and picks the behaviour from an integer
 * action code fixed at construction. Most codes forward to a MainActivity method or companion
 * helper, passing the clicked view where the helper takes one. The rest change navigation state,
 * open web pages, start background sync work or start document pickers through the activity's
 * launchers.
 */
package app.ui2

import android.content.Intent
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each instance serves one code, so a view's behaviour depends only on the action passed here; any
 * unlisted code, including a negative one, falls through to the wallpaper gallery.
 */
class ActivityClickListener(
	val action: Int,
	val activity: MainActivity,
) : View.OnClickListener {
	override fun onClick(view: View) {
		when (action) {
			0 -> {
				val now = Calendar.getInstance()
				// calendarMonth is written from Calendar.MONTH below, so both use its zero-based
				// months; if the current month of the current year is already shown, the click
				// does nothing, not even navigation.
				if (
					activity.calendarYear != now.get(Calendar.YEAR) ||
					activity.calendarMonth != now.get(Calendar.MONTH)
				) {
					// The cached timeline page is dropped before the month changes and before
					// navigating, so no page for the old month stays stored under that key.
					activity.tabPageCache.remove(activity.statsTabKey(StatsTab.TIMELINE))
					activity.calendarYear = now.get(Calendar.YEAR)
					activity.calendarMonth = now.get(Calendar.MONTH)
					activity.navigateToPanel(Screen.STATS)
				}
			}
			1 -> activity.handlePause()
			2 -> activity.showLectureScheduleManagerDialog()
			3 -> activity.handleStateToggle()
			4 -> MainActivity.showEmailAuthDialog(activity, view)
			5 -> MainActivity.signInWithGoogle(activity, view)
			6 -> MainActivity.handleSignOut(activity, view)
			7 -> MainActivity.handleResetPassword(activity, view)
			8 -> MainActivity.handleLinkGoogle(activity, view)
			9 -> MainActivity.handleUnlinkGoogle(activity, view)
			10 -> MainActivity.handleLinkEmail(activity, view)
			11 -> MainActivity.handleUnlinkEmail(activity, view)
			12 -> {
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
				// The tab is set before navigateToPanel runs, so that call already sees which
				// section to open.
				activity.currentSettingsTab = MainSection.CLOUD
				activity.navigateToPanel(Screen.SETTINGS)
			}
			13 -> activity.handleSettingsBack()
			14 -> activity.showDeleteAccountDialog()
			15 -> {
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
				activity.currentSettingsTab = MainSection.PROFILE
				activity.navigateToPanel(Screen.SETTINGS)
			}
			16 -> {
				try {
					// startActivity throws when no app can handle the view intent, and the catch
					// turns that or any other exception into a toast instead of a crash.
					activity.startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://docs-portal.example/privacy.html"),
						),
					)
				} catch (_: Exception) {
					ToastHelper.show(activity, "Opening privacy policy...", 0)
				}
			}
			17 -> activity.handleSettingsBack()
			18 -> {
				try {
					activity.startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://docs-portal.example/terms.html"),
						),
					)
				} catch (_: Exception) {
					ToastHelper.show(activity, "Opening terms of service...", 0)
				}
			}
			19 -> {
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
				activity.currentSettingsTab = MainSection.HUB
				activity.settingsOriginWasSubTab = false
				activity.navigateToPanel(Screen.SETTINGS)
			}
			20 -> {
				try {
					activity.startActivity(
						Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://docs-portal.example/delete-account.html"),
						),
					)
				} catch (_: Exception) {
					ToastHelper.show(activity, "Opening account deletion portal...", 0)
				}
			}
			21 -> activity.showPlannerMatrixDialog()
			22 -> activity.showEditYesterdayGoalsDialog()
			23 -> activity.showPlannerThemePickerDialog()
			// Each click creates a new scope with no parent job, so the sync runs on the IO pool
			// and is not cancelled along with the activity.
			24 -> CoroutineScope(Dispatchers.IO).launch(block = MainSyncTask(activity, null, 12))
			25 -> CoroutineScope(Dispatchers.IO).launch(block = MainSyncTask(activity, null, 11))
			26 -> {
				// The title is only a suggested name built from the day and short month name in
				// the default locale; the chosen document comes back through the export launcher's
				// callback.
				val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
					addCategory(Intent.CATEGORY_OPENABLE)
					type = "application/json"
					putExtra(
						Intent.EXTRA_TITLE,
						"backup_${SimpleDateFormat("dd_MMM", Locale.getDefault()).format(Date())}.json",
					)
				}
				activity.exportLauncher.launch(intent)
			}
			27 -> {
				val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
					type = "application/json"
					addCategory(Intent.CATEGORY_OPENABLE)
				}
				activity.importLauncher.launch(
					Intent.createChooser(intent, activity.getString(R.string.select_backup_file)),
				)
			}
			28 -> {
				activity.currentSettingsTab = MainSection.PROFILE
				activity.navigateToPanel(Screen.SETTINGS)
			}
			else -> {
				view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
				activity.showWallpaperGalleryDialog()
			}
		}
	}
}
