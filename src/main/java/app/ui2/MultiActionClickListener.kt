/*
 * Single click listener shared by planner, study-room, subject and settings controls: actionId
 * picks the branch, and the five untyped slots arg1 to arg5 carry that branch's inputs. Each
 * constructor fills the slots in a fixed layout and onClick casts them back, so a slot holding the
 * wrong type surfaces as a cast failure at click time. Shared selections travel through Ref
 * holders, which branches update before calling PlannerFragment or ActivityHolder render helpers,
 * so redrawn chips and labels see the new value.
 */
package app.ui2

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

class MultiActionClickListener : View.OnClickListener {
    /**
     * Branch selector for onClick: 0 to 15 match explicit cases, and any other value, such as the
     * 16 set by the highlight constructor, runs the pinned-highlights branch.
     */
    private var actionId: Int = 0
    /**
     * Generic slots; most branches that take a Dialog read it from arg1, but branch 11 reads its
     * BottomSheetDialog from arg5.
     */
    private var arg1: Any? = null
    private var arg2: Any? = null
    private var arg3: Any? = null
    private var arg4: Any? = null
    private var arg5: Any? = null

    /**
     * Builds branch 9 (add a chapter): dialog in arg1, input in arg2, fragment in arg3, subject id
     * in arg4 and callback in arg5.
     */
    constructor(nameInput: EditText, owner: PlannerFragment, subjectId: String, onAdded: (String) -> Unit, dialog: Dialog) {
        actionId = 9
        arg2 = nameInput
        arg3 = owner
        arg4 = subjectId
        arg5 = onAdded
        arg1 = dialog
    }

    /**
     * Dialog-plus-callback layout: the dialog always goes to arg1 and the nullable callback to
     * arg5, with the other three values in arg2 to arg4 in order.
     */
    constructor(arg2: Any?, arg3: Any?, arg4: Any?, dialog: Dialog, callback: (() -> Unit)?, actionId: Int) {
        this.actionId = actionId
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
        this.arg1 = dialog
        this.arg5 = callback
    }

    /**
     * Raw layout that copies each argument to the slot of the same number.
     */
    constructor(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?, actionId: Int) {
        this.actionId = actionId
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
        this.arg5 = arg5
    }

    /**
     * Builds the pinned-highlights branch through actionId 16; prefs go to arg3 and the fragment
     * to arg4, matching what the else branch reads.
     */
    constructor(selectedIds: LinkedHashSet<*>, owner: PlannerFragment, highlightOptions: List<*>, prefs: SharedPreferences, dialog: Dialog) {
        actionId = 16
        arg2 = selectedIds
        arg4 = owner
        arg5 = highlightOptions
        arg3 = prefs
        arg1 = dialog
    }

    /**
     * Builds branch 6 (pick a subject), with the dialog in arg1.
     */
    constructor(selectedSubjectIdRef: Ref.ObjectRef<String>, subject: SubjectTag, dialog: Dialog, subjects: ArrayList<SubjectTag>, button: TextView) {
        actionId = 6
        arg2 = selectedSubjectIdRef
        arg3 = subject
        arg1 = dialog
        arg4 = subjects
        arg5 = button
    }

    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                val dialog = arg1 as Dialog
                val cbDoNotAskAgain = arg2 as CheckBox
                val prefs = arg3 as SharedPreferences
                val fragment = arg4 as PlannerFragment
                val onGranted = arg5 as (() -> Unit)?

                dialog.dismiss()
                if (cbDoNotAskAgain.isChecked) {
                    prefs.edit().putBoolean("notif_perm_do_not_ask_again", true).apply()
                }
                
                // The notification permission exists only from API 33 (Tiramisu), so older devices
                // skip the request; onGranted still runs on every level, right after the request
                // is issued.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    androidx.core.app.ActivityCompat.requestPermissions(fragment.activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
                }
                onGranted?.invoke()
            }
            1 -> {
                val roomsScreen = arg1 as StudyRoomsScreen
                val room = arg2 as StudyRoom
                val container = arg3 as LinearLayout
                val statusTextView = arg4 as TextView
                val countView = arg5 as TextView

                // Refreshes the room's partner list after a tick haptic, then confirms with a
                // toast.
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                roomsScreen.refreshStudyPartners(room, container, statusTextView, countView, true)
                ToastHelper.show(roomsScreen.activity, "Refreshed live study partners", 0)
            }
            2 -> {
                val codeInput = arg2 as EditText
                val passcodeInput = arg3 as EditText
                val roomsScreen = arg4 as StudyRoomsScreen
                val dialog = arg1 as Dialog
                val onComplete = arg5 as RoomDialogAction?

                var enteredCode = codeInput.text.toString().trim()
                val enteredPasscode = passcodeInput.text.toString().trim()
                // A blank passcode becomes null.
                val passcode = if (enteredPasscode.isEmpty()) null else enteredPasscode

                enteredCode = enteredCode.uppercase(Locale.ROOT)
                // The code is trimmed and upper-cased with Locale.ROOT, independent of device
                // locale, before the length check: " ab " becomes "AB" and is rejected, while
                // "abc" becomes "ABC" and passes.
                if (enteredCode.length < 3) {
                    ToastHelper.show(roomsScreen.activity, "Please enter a valid room code", 0)
                } else {
                    // Disabling and dimming the button before launching means further taps are
                    // ignored while the join runs; the button is passed to RoomJoinCoroutine along
                    // with the dialog and callback.
                    v.isEnabled = false
                    v.alpha = 0.5f
                    
                    // The coroutine runs on the main dispatcher in a fresh scope created for this
                    // click.
                    CoroutineScope(Dispatchers.Main).launch(
                        block = RoomJoinCoroutine(roomsScreen, enteredCode, passcode, dialog, onComplete, v)
                    )
                }
            }
            3 -> {
                val dialog = arg1 as Dialog
                val fragment = arg2 as PlannerFragment
                val dateKey = arg3 as String
                val dayNameFormat = arg4 as SimpleDateFormat
                val parsed = arg5 as Date

                dialog.dismiss()
                // The day label is formatted from the parsed date with the supplied formatter,
                // while dateKey is passed through unchanged.
                val dayLabel = dayNameFormat.format(parsed)
                fragment.showDayPlan(dateKey, dayLabel)
            }
            4 -> {
                val host = arg1 as MainActivity
                val themeCoordinator = arg2 as ThemeCoordinator
                val selectedSubjectRef = arg3 as Ref.ObjectRef<SubjectTag?>
                val button = arg4 as TextView
                val updateFnRef = arg5 as Ref.ObjectRef<() -> Unit>

                // Opens the subject picker; SubjectTagSelectedLambda receives the selected-subject
                // ref, the button and the update-function ref to act on the choice.
                AnimationUtils.showSubjectPicker(host, themeCoordinator, "Attribute to Subject", SubjectTagSelectedLambda(selectedSubjectRef, button, updateFnRef))
            }
            5 -> {
                val selectedCategory = arg1 as Ref.ObjectRef<String?>
                val category = arg2 as String
                val chipViews = arg3 as ArrayList<TextView>
                val categories = arg4 as List<*>
                val owner = arg5 as PlannerFragment

                // The ref is set before refreshing, so the chips redraw with this category
                // selected.
                selectedCategory.element = category
                PlannerFragment.refreshCategoryChips(chipViews, categories, selectedCategory, owner)
            }
            6 -> {
                val selectedSubjectIdRef = arg2 as Ref.ObjectRef<String>
                val subject = arg3 as SubjectTag
                val dialog = arg1 as Dialog
                val subjects = arg4 as ArrayList<SubjectTag>
                val button = arg5 as TextView

                // Same ordering: store the id, refresh the label from it, then close the dialog.
                selectedSubjectIdRef.element = subject.id
                PlannerFragment.updateSubjectLabel(subjects, button, selectedSubjectIdRef)
                dialog.dismiss()
            }
            7 -> {
                val dialog = arg1 as Dialog
                val owner = arg2 as PlannerFragment
                val subjects = arg3 as ArrayList<SubjectTag>
                val selectedSubjectIdRef = arg4 as Ref.ObjectRef<String>
                val button = arg5 as TextView

                // Closes the picker before opening the add-custom-subject dialog, whose
                // SubjectSelectCallback receives the same button, list and ref.
                dialog.dismiss()
                owner.activity.showAddCustomSubjectDialog(SubjectSelectCallback(1, button, subjects, selectedSubjectIdRef, owner))
            }
            8 -> {
                val selectedSubTopicRef = arg1 as Ref.ObjectRef<Any?>
                val selectedSubjectIdRef = arg2 as Ref.ObjectRef<Any?>
                val subTopicSection = arg3 as LinearLayout
                val subTopicChipRow = arg4 as LinearLayout
                val owner = arg5 as PlannerFragment

                // Clearing the sub-topic before re-rendering drops any previous sub-topic choice.
                selectedSubTopicRef.element = null
                PlannerFragment.renderSubTopicChips(subTopicSection, subTopicChipRow, selectedSubjectIdRef, selectedSubTopicRef, owner)
            }
            9 -> {
                val dialog = arg1 as Dialog
                val nameInput = arg2 as EditText
                val activity = (arg3 as PlannerFragment).activity
                val subjectId = arg4 as String
                val onAdded = arg5 as (String) -> Unit

                val name = nameInput.text.toString().trim()
                // An empty name does nothing and keeps the dialog open; a duplicate (addTopic
                // returns false) shows a toast and also keeps it open, so the callback runs only
                // for a newly added name.
                if (name.isNotEmpty()) {
                    if (SubjectStore.addTopic(activity, subjectId, name)) {
                        onAdded.invoke(name)
                        dialog.dismiss()
                    } else {
                        ToastHelper.show(activity, "Chapter already exists", 0)
                    }
                }
            }
            10 -> {
                val toggle = arg1 as androidx.appcompat.widget.SwitchCompat
                val owner = arg2 as PlannerFragment
                val host = arg3 as MainActivity
                val optInSwitchRef = arg4 as Ref.ObjectRef<Any?>
                val participationNote = arg5 as LinearLayout

                // The switch has already flipped when this runs: if it is now off, it is set back
                // on and a confirmation dialog is shown, so turning off goes through that dialog,
                // while turning on applies the opt-in at once.
                if (!toggle.isChecked) {
                    toggle.isChecked = true
                    AnimationUtils.showActionDialog(
                        owner.activity, 
                        host.themeCoordinator, 
                        "Pause Leaderboard Participation?", 
                        "Turning this off stops your focus sessions from syncing to global student rankings and removes your live study presence.\n\nYour personal statistics, study logs, and streaks remain completely safe on your device.\n\nAre you sure you want to stop participating?", 
                        "Pause Participation", 
                        true, 
                        androidx.lifecycle.DialogCallback(optInSwitchRef, 6), 
                        UiDeferredAction(host, optInSwitchRef, participationNote, 5)
                    )
                } else {
                    PlannerFragment.applyLeaderboardOptIn(host, optInSwitchRef, participationNote)
                }
            }
            11 -> {
                val owner = arg1 as PlannerFragment
                val font = arg2 as AppFontItem
                val host = arg3 as MainActivity
                val rowContainer = arg4 as LinearLayout
                val dialog = arg5 as com.google.android.material.bottomsheet.BottomSheetDialog

                // The settings scroll position is kept in savedSettingsScrollY, or null when there
                // is no scroll view.
                val scroll = owner.activity.settingsScrollViewRef
                PlannerFragment.savedSettingsScrollY = if (scroll != null) scroll.scrollY else null
                
                // The font id goes both to FontManager's cache and to the stored preference.
                FontManager.cachedFontId = font.id
                owner.activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
                    .edit().putString("app_custom_font_id", font.id).apply()
                
                host.performMicroHaptic(rowContainer)
                dialog.dismiss()
                
                // Clearing tabPageCache before navigating leaves no page cached from before the
                // font change when the settings panel opens.
                host.tabPageCache.clear()
                host.navigateToPanel(Screen.SETTINGS)
                ToastHelper.show(owner.activity, "${font.displayName} applied!", 0)
            }
            12 -> {
                val selectedFormat = arg1 as Ref.ObjectRef<Any?>
                val formatOption = arg2 as Pair<*, *>
                val formats = arg3 as List<*>
                val formatButtons = arg4 as ArrayList<TextView>
                val owner = arg5 as PlannerFragment

                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // Only the pair's first value is stored as the selected format.
                selectedFormat.element = formatOption.first
                PlannerFragment.refreshGroupButtons(formatButtons, formats, selectedFormat, owner)
            }
            13 -> {
                val isAllTopicsSelectedRef = arg2 as Ref.BooleanRef
                val host = arg3 as ActivityHolder
                val subject = arg4 as SubjectTag
                val dialog = arg1 as Dialog
                val onDismiss = arg5 as ((Any?) -> Unit)?

                isAllTopicsSelectedRef.element = true
                val activity = host.activity as MainActivity
                SubjectStore.selectSubject(activity, subject.id, null)
                dialog.dismiss()
                onDismiss?.invoke(null)
                activity.buildCurrentPanel()
                val name = subject.name
                ToastHelper.show(activity, "Studying: $name (All Topics)", 0)
            }
            14 -> {
                val subTopicInput = arg1 as EditText
                val host = arg2 as ActivityHolder
                val subject = arg3 as SubjectTag
                val subTopics = arg4 as ArrayList<String>
                val container = arg5 as LinearLayout

                val name = subTopicInput.text.toString().trim()
                if (name.isNotEmpty()) {
                    val activity = host.activity as MainActivity
                    // On success the local list, the cleared input and the redrawn rows all follow
                    // the store; on a duplicate nothing changes and no message is shown.
                    if (SubjectStore.addTopic(activity, subject.id, name)) {
                        subTopics.add(name)
                        subTopicInput.setText("")
                        ActivityHolder.renderSubTopicRows(container, subTopics, host, subject)
                    }
                }
            }
            15 -> {
                val subTopics = arg1 as ArrayList<String>
                val title = arg2 as String
                val host = arg3 as ActivityHolder
                val subject = arg4 as SubjectTag
                val container = arg5 as LinearLayout

                // The local list drops the first matching title, the store removal follows, and
                // the rows are redrawn from the local list.
                subTopics.remove(title)
                SubjectStore.removeTopic(host.activity as MainActivity, subject.id, title)
                ActivityHolder.renderSubTopicRows(container, subTopics, host, subject)
            }
            else -> {
                val selectedIds = arg2 as LinkedHashSet<*>
                val activity = (arg4 as PlannerFragment).activity
                val highlightOptions = arg5 as List<HighlightOption>
                val prefs = arg3 as SharedPreferences
                val dialog = arg1 as Dialog

                // Fewer than two selected keys only shows a toast and leaves the dialog open.
                if (selectedIds.size < 2) {
                    ToastHelper.show(activity, "Select at least 2 highlights", 0)
                } else {
                    val arr = JSONArray()
                    // Keys are saved in highlightOptions order, not selection order: with options
                    // a, b, c and c then a selected, the saved value is ["a","c"].
                    for (opt in highlightOptions) {
                        if (selectedIds.contains(opt.key)) {
                            arr.put(opt.key)
                        }
                    }
                    // apply updates the in-memory preferences at once, so the refreshed stats
                    // panel can read the new order before the dialog closes.
                    prefs.edit().putString("pinned_highlights_order", arr.toString()).apply()
                    activity.refreshStatsPanel()
                    dialog.dismiss()
                }
            }
        }
    }
}
