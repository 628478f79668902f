/*
 * A single click listener class serves several subject and planner dialogs: kind selects the
 * branch, and six generic slots hold objects that each branch casts back to the types it needs.
 * Kind 0 clears the selected subject and redraws the subject list and summary. Kind 1 switches
 * planner tabs. Kind 2 stores a chosen topic and closes its dialog. Any other kind saves a typed
 * subject: it filters the name, reuses an existing subject whose name matches ignoring case or
 * appends a new entry to the custom subjects JSON, then closes the dialog and opens the focus
 * panel.
 */
package app.ui2

import android.app.Dialog
import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.io.Serializable
import java.util.HashSet
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each slot must hold the type that the kind's branch casts it to, or onClick throws
 * ClassCastException.
 */
class SubjectDialogListener private constructor(
    val kind: Int,
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Serializable,
    val quaternary: Any?,
    val view: KeyEvent.Callback,
    val payload: Any?
) : View.OnClickListener {

    /**
     * Subject creation form; kind 3 has no branch of its own, so it reaches the else branch.
     */
    constructor(
        primary: EditText,
        secondary: ActivityHolder,
        tertiary: Ref.ObjectRef<*>,
        quaternary: Ref.ObjectRef<*>,
        view: Dialog,
        payload: ((SubjectTag) -> Unit)?
    ) : this(3, primary, secondary, tertiary, quaternary, view, payload)

    /**
     * General form with an explicit kind; the caller has to match every slot to that kind's casts.
     */
    constructor(
        tertiary: Serializable,
        primary: Any?,
        secondary: Any?,
        quaternary: Any?,
        view: KeyEvent.Callback,
        payload: Any?,
        kind: Int
    ) : this(kind, primary, secondary, tertiary, quaternary, view, payload)

    /**
     * Planner tab form for kind 1; because SelectionItem is placed in the tertiary slot, it has to
     * be Serializable.
     */
    constructor(
        tertiary: SelectionItem,
        quaternary: PlannerFragment,
        primary: TextView,
        view: LinearLayout,
        secondary: LinearLayout,
        payload: String
    ) : this(1, primary, secondary, tertiary, quaternary, view, payload)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val selectedSubjectRef = tertiary as Ref.ObjectRef<Any?>
                val summaryHolder = primary as SubjectTagDialogHolder
                val secsBySubject = secondary as Map<*, *>
                val plannerScreen = quaternary as PlannerFragment
                val subjectListView = this.view as LinearLayout
                val subjectItems = payload as List<*>
                // Clearing the shared selection before the rebuild makes the list redraw with no
                // subject selected.
                selectedSubjectRef.element = null
                PlannerFragment.rebuildList(subjectListView, selectedSubjectRef, plannerScreen, subjectItems, summaryHolder, secsBySubject)
                val hostActivity = plannerScreen.activity
                // The summary is redrawn in the host's primary and secondary theme colours.
                summaryHolder.render(secsBySubject, hostActivity.themeCoordinator.primaryColor, hostActivity.themeCoordinator.secondaryColor, PlannerRefreshCallback(plannerScreen, 1))
                return
            }
            1 -> {
                val tabItem = tertiary as SelectionItem
                val plannerScreen = quaternary as PlannerFragment
                val tabLabel = primary as TextView
                val tabContent = this.view as LinearLayout
                val tabRow = secondary as LinearLayout
                val tabKey = payload as String
                // Uses equals, so tapping a tab equal to the current selection does nothing;
                // otherwise the static selection changes first, then the tab row and content are
                // rebuilt.
                if (PlannerFragment.selectedItem != tabItem) {
                    AnimationUtils.animateTap(plannerScreen.activity, tabLabel, 0.0F)
                    PlannerFragment.selectedItem = tabItem
                    PlannerFragment.refreshTabs(tabRow, plannerScreen, tabContent, tabKey)
                    PlannerFragment.refreshContent(plannerScreen, tabKey, tabContent)
                }
                return
            }
            2 -> {
                val topicPicked = tertiary as Ref.BooleanRef
                val topicHolder = primary as ActivityHolder
                val topicSubject = secondary as SubjectTag
                val topicName = quaternary as String
                val subjectDialog = this.view as Dialog
                @Suppress("UNCHECKED_CAST")
                val onTopicChosen = payload as ((String) -> Unit)?
                topicPicked.element = true
                val hostActivity = topicHolder.activity as MainActivity
                // Steps run in order: save the topic, close the dialog, pass the topic name to the
                // callback, rebuild the panel, then show a short toast (0 is LENGTH_SHORT), e.g.
                // "Studying: Physics • Optics".
                SubjectStore.setSelectedTopic(hostActivity, topicSubject.id, topicName)
                subjectDialog.dismiss()
                onTopicChosen?.invoke(topicName)
                hostActivity.buildCurrentPanel()
                ToastHelper.show(hostActivity, "Studying: " + topicSubject.name + " • " + topicName, 0)
                return
            }
            else -> {
                // Creates a new custom subject, or updates the existing one with the same name
                val subjectNameInput = primary as EditText
                val subjectHolder = secondary as ActivityHolder
                val emojiChoice = tertiary as Ref.ObjectRef<*>
                val colorChoice = quaternary as Ref.ObjectRef<*>
                val subjectDialog = this.view as Dialog
                @Suppress("UNCHECKED_CAST")
                val onSubjectSaved = payload as ((SubjectTag) -> Unit)?
                val typedName = subjectNameInput.text.toString().trim()
                // Because the input is trimmed, whitespace-only input also gets this toast, and
                // the dialog stays open.
                if (typedName.length == 0) {
                    ToastHelper.show(subjectHolder.activity as MainActivity, "Please enter a subject name", 0)
                } else {
                    // A rejected name falls through to the toast at the end of the branch and
                    // saves nothing.
                    val nameVerdict = NameFilter.check(typedName)
                    if (nameVerdict.allowed) {
                        val hostActivity = subjectHolder.activity as MainActivity
                        val cleanedName = nameVerdict.name
                        // With no emoji chosen, the icon defaults to 📘.
                        val iconEmoji = emojiChoice.element as String? ?: "📘"
                        var colorHex = colorChoice.element as String?
                        val cleanVerdict = NameFilter.check(cleanedName)
                        val subjectName = if (cleanVerdict.allowed) cleanVerdict.name else "Subject"
                        val preferences: SharedPreferences = SubjectStore.prefs(hostActivity)
                        // A mutable copy of the hidden IDs, so one can be removed and the set
                        // written back.
                        val set = HashSet(SubjectStore.hiddenSubjects(preferences))
                        // Built-in subjects come before custom ones, so when names clash the
                        // built-in subject is matched.
                        val list = SubjectStore.builtInSubjects(hostActivity) + SubjectStore.customSubjects(hostActivity)
                        var tag: SubjectTag? = null
                        // The first case-insensitive match wins; for example, typing "math" finds
                        // an existing "Math".
                        for (i in 0 until list.size) {
                            val listedTag = list[i]
                            if (listedTag.name.equals(subjectName, ignoreCase = true)) {
                                tag = listedTag
                                break
                            }
                        }
                        val savedTag: SubjectTag
                        if (tag != null) {
                            // Saving a name that matches a hidden subject unhides it.
                            if (set.contains(tag.id)) {
                                set.remove(tag.id)
                                preferences.edit().remove("hidden_subjects_set").putStringSet("hidden_subjects_set", set).apply()
                            }
                            // A null, empty or blank colour choice keeps the subject's existing
                            // colour; any other value replaces it.
                            if (colorHex != null) {
                                if (colorHex.isBlank()) {
                                    colorHex = null
                                }
                                if (colorHex == null) {
                                    colorHex = tag.colorHex
                                }
                            } else {
                                colorHex = tag.colorHex
                            }
                            // Only the icon and colour change; the id and stored name, with their
                            // original casing, stay as they were.
                            savedTag = tag.copy(iconEmoji = iconEmoji, colorHex = colorHex)
                            SubjectStore.updateSubject(hostActivity, savedTag)
                        } else {
                            // The new id is "custom_" followed by a random UUID string.
                            val newSubjectId = "custom_" + UUID.randomUUID()
                            // A null, empty or blank colour choice falls back to
                            // SubjectStore.nextColor.
                            if (colorHex != null) {
                                if (colorHex.isBlank()) {
                                    colorHex = null
                                }
                                if (colorHex == null) {
                                    colorHex = SubjectStore.nextColor(hostActivity)
                                }
                            } else {
                                colorHex = SubjectStore.nextColor(hostActivity)
                            }
                            savedTag = SubjectTag(newSubjectId, subjectName, iconEmoji, colorHex, true)
                            // A missing key and a stored null both read as an empty array.
                            val storedJson = preferences.getString("custom_subjects_json", "[]") ?: "[]"
                            // A malformed stored JSON array throws here, and the new subject is
                            // then not saved. The dialog still closes and the callback still
                            // receives savedTag.
                            try {
                                val array = JSONArray(storedJson)
                                val objectJson = JSONObject()
                                objectJson.put("id", savedTag.id)
                                objectJson.put("name", savedTag.name)
                                objectJson.put("iconEmoji", savedTag.iconEmoji)
                                objectJson.put("colorHex", savedTag.colorHex)
                                array.put(objectJson)
                                preferences.edit().putString("custom_subjects_json", array.toString()).apply()
                                // The cache is cleared only after a successful write, so later
                                // reads rebuild from the updated JSON.
                                SubjectStore.cachedSubjects = null
                            } catch (e: Exception) {

                            }
                        }
                        // Both paths, reuse and create, finish the same way: close the dialog,
                        // open the focus panel, then pass savedTag to the callback.
                        subjectDialog.dismiss()
                        (subjectHolder.activity as MainActivity).navigateToPanel(Screen.FOCUS)
                        onSubjectSaved?.invoke(savedTag)
                        return
                    }
                    val hostActivity = subjectHolder.activity as MainActivity
                    // The dialog stays open; the filter's own reason is shown, or a fixed message
                    // when it gives none.
                    ToastHelper.show(hostActivity, nameVerdict.reason ?: "Subject name contains inappropriate words \uD83D\uDEE1️", 0)
                }
                return
            }
        }
    }
}
