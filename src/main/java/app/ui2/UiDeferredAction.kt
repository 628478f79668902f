package app.ui2

import android.app.Dialog
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.emoji2.text.PlannerStore
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.StatsSnapshot
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lambda that defers the actual work until [invoke] is called.
 *
 * **kind 0 — ExamCountdown removal:**
 *   target = MainActivity
 *   arg1   = ExamCountdown  to remove
 *   arg2   = Dialog  to dismiss
 *
 * **kind 1 — StudyRoomsScreen tab style update:**
 *   target = StudyRoomsScreen
 *   arg1   = TextView
 *   arg2   = TextView
 *
 * **kind 2 — StudyRoomsScreen find-active-room button:**
 *   target = TextView  the button that shows the progress text
 *   arg1   = StudyRoomsScreen
 *   arg2   = FrameLayout  overlay
 *
 * **kind 3 — StudyRoomsScreen room coroutine:**
 *   target = StudyRoomsScreen
 *   arg1   = StudyRoom
 *   arg2   = FrameLayout  overlay
 *
 * **kind 4 — PlannerFragment container:**
 *   target = PlannerFragment
 *   arg1   = String
 *   arg2   = LinearLayout
 *
 * **kind 5 — Leaderboard opt-out:**
 *   target = MainActivity
 *   arg1   = ObjectRef holding the opt-in switch
 *   arg2   = LinearLayout  hidden afterwards
 *
 * **other kinds — timeline stats tab:**
 *   target = PlannerFragment
 *   arg1   = FrameLayout
 *   arg2   = StatsSnapshot
 */
class UiDeferredAction(
    val target: Any,
    val arg1: Any,
    val arg2: Any,
    val kind: Int,
) : Lambda<Unit>(0), () -> Unit {

    /**
     * Runs the work selected by kind; every branch casts target, arg1 and arg2 unchecked, so a
     * mismatched triple for a kind throws ClassCastException here rather than at construction.
     */
    override operator fun invoke() {
        when (kind) {



                            //////////////////////////// REMOVE COUNTDOWN
            // Removal confirmed by user; delete from storage and refresh UI.
            // target=MainActivity, arg1=ExamCountdown to remove, arg2=Dialog to dismiss
            0 -> {
            val activity = target as MainActivity
            val itemId = (arg1 as ExamCountdown).id
           // Keeps every countdown whose id differs from the removed one; an id that is absent
           // leaves the list unchanged but it is still written back.
           val items = PlannerStore.loadExamCountdowns(activity).filter { !it.id.equals(itemId) }
            PlannerStore.saveExamCountdowns(activity, items)
           (arg2 as Dialog).dismiss()
            // Drops the cached timeline page so the stats refresh below rebuilds it without the
            // removed countdown.
            activity.tabPageCache.remove(activity.statsTabKey(StatsTab.TIMELINE))
            activity.refreshStatsPanel()
            // Navigates only after the cache is cleared and the panel refreshed, so the stats
            // screen shows the updated list.
            activity.navigateToPanel(Screen.STATS)
           ToastHelper.show(activity, "Exam countdown removed", Toast.LENGTH_SHORT)

           }




                                      ////////////////////////////UPDATE TAB STYLE
            // target=StudyRoomsScreen, arg1=TextView, arg2=TextView
            1 -> StudyRoomsScreen.updateTabStyles(target as StudyRoomsScreen, arg1 as TextView, arg2 as TextView)


                                                      ////////////////////////////FIND ACTIVE ROOM
            // Show progress on the button and search for the active room on the main dispatcher.
            // target=TextView button, arg1=StudyRoomsScreen, arg2=FrameLayout overlay
           2 -> {
            val button = target as TextView
            // The button is disabled before the coroutine starts so repeated taps cannot launch a
            // second search; re-enabling it is left to ActiveRoomCoroutine.
            button.text = "Finding active room..."
            button.isEnabled = false
            CoroutineScope(Dispatchers.Main).launch(block =
           ActiveRoomCoroutine(arg1 as StudyRoomsScreen, button, arg2 as FrameLayout, null))
            }




                     ////////////////////////ROOM COROUTINE
            // target=StudyRoomsScreen, arg1=StudyRoom, arg2=FrameLayout overlay
            3 -> CoroutineScope(Dispatchers.Main).launch {
            RoomCoroutine(
            target as StudyRoomsScreen,
            arg1    as StudyRoom,
arg2 as FrameLayout,
            1).execute() }




            // arg1 is passed as a String here, unlike the other kinds, which take view or model
            // objects.
            4 -> PlannerFragment.populateContainer(target as PlannerFragment, arg1 as String, arg2 as LinearLayout)




            //////////////////////////// TOGGLE LEADERBOARD OPTIN BUTTON
            // target=MainActivity, arg1=ObjectRef holding the opt-in switch, arg2=LinearLayout
            5 -> {
            val activity = target as MainActivity
            LeaderboardPrefs.setParticipating(activity, false)
            // The switch is read from the ref at call time, so it may still be null if the switch
            // was never built; the safe call then skips unchecking it.
            val optInSwitch = (arg1 as Ref.ObjectRef<*>).element as CompoundButton?
            optInSwitch?.setChecked(false)
            (arg2 as LinearLayout).visibility = View.GONE
            // Sync is launched on a different dispatcher from kinds 2 and 3, after the preference
            // is already written as not participating.
            CoroutineScope(Dispatchers.IO).launch(block = MainSyncTask(activity, null, 9))
            ToastHelper.show(activity, "Leaderboard participation paused", Toast.LENGTH_SHORT)
            }








             else -> {
            // Fallback for any kind other than 0–5, so an unexpected kind value still casts target
            // to PlannerFragment.
            val planner = target as PlannerFragment
            // The current tab is set before drawing so later refreshes keep showing the timeline.
            planner.mainActivity.currentStatsTab = StatsTab.TIMELINE
             planner.showStatsTab(arg1 as FrameLayout, arg2 as StatsSnapshot, StatsTab.TIMELINE)
            }






        }
    }
}
