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
 * One click handler for several dialogs; kind picks the branch in onClick, and each branch casts
 * the untyped fields back to the types its constructor stored.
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
     * Builds the kind 3 listener, which falls to the else branch that saves a typed subject name.
     */
    constructor(
        primary: EditText,
        secondary: ActivityHolder,
        tertiary: Ref.ObjectRef<*>,
        quaternary: Ref.ObjectRef<*>,
        view: Dialog,
        payload: ((SubjectTag) -> Unit)?
    ) : this(3, primary, secondary, tertiary, quaternary, view, payload)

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
     * Builds the kind 1 listener, which selects a tab in the planner.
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
                val d = tertiary as Ref.ObjectRef<Any?>
                val e = primary as SubjectTagDialogHolder
                val f = secondary as Map<*, *>
                val b = quaternary as PlannerFragment
                val c = this.view as LinearLayout
                val g = payload as List<*>
                // The selection is cleared before the list is rebuilt, so the rebuilt list starts
                // with nothing selected.
                d.element = null
                PlannerFragment.rebuildList(c, d, b, g, e, f)
                val b1 = b.activity
                e.render(f, b1.themeCoordinator.primaryColor, b1.themeCoordinator.secondaryColor, PlannerRefreshCallback(b, 1))
                return
            }
            1 -> {
                val d = tertiary as SelectionItem
                val b = quaternary as PlannerFragment
                val e = primary as TextView
                val c = this.view as LinearLayout
                val f = secondary as LinearLayout
                val g = payload as String
                // Tapping the tab that is already selected does nothing: no animation and no
                // rebuild.
                if (PlannerFragment.selectedItem != d) {
                    AnimationUtils.animateTap(b.activity, e, 0.0F)
                    PlannerFragment.selectedItem = d
                    PlannerFragment.refreshTabs(f, b, c, g)
                    PlannerFragment.refreshContent(b, g, c)
                }
                return
            }
            2 -> {
                val d = tertiary as Ref.BooleanRef
                val e = primary as ActivityHolder
                val f = secondary as SubjectTag
                val b = quaternary as String
                val c = this.view as Dialog
                @Suppress("UNCHECKED_CAST")
                val g = payload as ((String) -> Unit)?
                d.element = true
                val b1 = e.activity as MainActivity
                SubjectStore.setSelectedTopic(b1, f.id, b)
                c.dismiss()
                (g?.invoke(b))
                b1.buildCurrentPanel()
                ToastHelper.show(b1, "Studying: " + f.name + " • " + b, 0)
                return
            }
            else -> {
                // Creates a new custom subject, or updates the existing one with the same name
                val e = primary as EditText
                val f = secondary as ActivityHolder
                val d = tertiary as Ref.ObjectRef<*>
                val b = quaternary as Ref.ObjectRef<*>
                val c = this.view as Dialog
                @Suppress("UNCHECKED_CAST")
                val g = payload as ((SubjectTag) -> Unit)?
                val s = e.text.toString().trim().toString()
                if (s.length == 0) {
                    ToastHelper.show(f.activity as MainActivity, "Please enter a subject name", 0)
                } else {
                    val d1 = NameFilter.check(s)
                    if (d1.allowed) {
                        val b1 = f.activity as MainActivity
                        val b2 = d1.name
                        val a2 = d.element as String? ?: "📘"
                        var a3 = b.element as String?
                        val d2 = NameFilter.check(b2)
                        val s1 = if (d2.allowed) d2.name else "Subject"
                        val preferences: SharedPreferences = SubjectStore.prefs(b1)
                        // A copy of the stored set is edited, so the set read from preferences is
                        // not changed in place.
                        val set = HashSet(SubjectStore.hiddenSubjects(preferences))
                        val list = SubjectStore.builtInSubjects(b1) + SubjectStore.customSubjects(b1)
                        var tag: SubjectTag? = null
                        // The first built-in or custom subject whose name matches, ignoring case,
                        // is reused. Built-ins are listed first, so "math" matches a built-in
                        // "Math" before any custom subject.
                        for (i in 0 until list.size) {
                            val o = list[i]
                            if (o.name.equals(s1, ignoreCase = true)) {
                                tag = o
                                break
                            }
                        }
                        val tag2: SubjectTag
                        if (tag != null) {
                            // Picking an existing subject that was hidden makes it visible again.
                            if (set.contains(tag.id)) {
                                set.remove(tag.id)
                                preferences.edit().remove("hidden_subjects_set").putStringSet("hidden_subjects_set", set).apply()
                            }
                            // A null or blank colour keeps the existing subject's colour.
                            if (a3 != null) {
                                if (a3.isBlank()) {
                                    a3 = null
                                }
                                if (a3 == null) {
                                    a3 = tag.colorHex
                                }
                            } else {
                                a3 = tag.colorHex
                            }
                            tag2 = tag.copy(iconEmoji = a2, colorHex = a3)
                            SubjectStore.updateSubject(b1, tag2)
                        } else {
                            // New custom subjects get the prefix "custom_" plus a random UUID, so
                            // the id never clashes with a name.
                            val s2 = "custom_" + UUID.randomUUID()
                            if (a3 != null) {
                                if (a3.isBlank()) {
                                    a3 = null
                                }
                                if (a3 == null) {
                                    // A null or blank colour takes the next colour from the
                                    // repository.
                                    a3 = SubjectStore.nextColor(b1)
                                }
                            } else {
                                a3 = SubjectStore.nextColor(b1)
                            }
                            tag2 = SubjectTag(s2, s1, a2, a3, true)
                            val string = preferences.getString("custom_subjects_json", "[]")
                            val s3 = string ?: "[]"
                            // A malformed stored JSON array throws here, and the new subject is
                            // then not saved. The dialog still closes and the callback still
                            // receives tag2.
                            try {
                                val array = JSONArray(s3)
                                val objectJson = JSONObject()
                                objectJson.put("id", tag2.id)
                                objectJson.put("name", tag2.name)
                                objectJson.put("iconEmoji", tag2.iconEmoji)
                                objectJson.put("colorHex", tag2.colorHex)
                                array.put(objectJson)
                                preferences.edit().putString("custom_subjects_json", array.toString()).apply()
                                // The cache is cleared so the next read picks up the newly added
                                // subject.
                                SubjectStore.cachedSubjects = null
                            } catch (e: Exception) {

                            }
                        }
                        c.dismiss()
                        (f.activity as MainActivity).navigateToPanel(Screen.FOCUS)
                        (g?.invoke(tag2))
                        return
                    }
                    // Reached only when the name is not allowed; the resolver's own message is
                    // preferred over the default text.
                    val b1 = f.activity as MainActivity
                    val c1 = d1.reason
                    ToastHelper.show(b1, c1 ?: "Subject name contains inappropriate words \uD83D\uDEE1️", 0)
                }
                return
            }
        }
    }
}
