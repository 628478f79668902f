package app.ui2

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import app.regex.ActionRunner
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

/**
 * The subject presenter: the subject picker, the add and edit dialogs with their emoji and colour
 * pickers, the topics dialog and a subject's removal.
 */
class ActivityHolder(val activity: MainActivity) {
    /**
     * Read from the activity on every use, so each view built picks up the theme in force at that
     * moment.
     */
    private val theme get() = activity.themeCoordinator

    private fun text(value: String, size: Float = 15f) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(theme.textColor)
        setPadding(activity.dp(6), activity.dp(8), activity.dp(6), activity.dp(8))
    }

    /**
     * The title comes first, then [views] in order, inside a scrolling card; the window background
     * is cleared so only the card's rounded background shows.
     */
    private fun dialog(title: String, vararg views: View): Dialog {
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = theme.cardBackground(20f)
            setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16))
            addView(text(title, 17f))
            views.forEach { addView(it) }
        }
        dialog.setContentView(ScrollView(activity).apply { addView(root) })
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    private fun button(label: String, onClick: View.OnClickListener) = Button(activity).apply {
        text = label
        setOnClickListener(onClick)
    }

    private fun row(vararg views: View) = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    /**
     * The subjects to study: a tap picks one and asks for its topic, a long press opens its menu,
     * ✎ edits one and 🗑 deletes one (General stays), and a new subject can be added.
     */
    fun showSubjectPicker() {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val picker = dialog("Choose a subject", list)
        val current = SubjectStore.currentSubject(activity)
        SubjectStore.loadTags(activity).forEach { subject ->
            val name = text("${subject.label}${if (subject.id == current.id) "  ✓" else ""}").apply {
                // Zero width with weight 1 gives the name all spare width, which keeps ✎ and 🗑 at
                // the row's end.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                // The last argument picks the listener's action: 0 for a tap on the name, 1 for ✎,
                // 2 for 🗑.
                setOnClickListener(SubjectMenuClickListener(picker, this@ActivityHolder, subject, 0))
                setOnLongClickListener(SubjectLongClickListener(picker, this@ActivityHolder, subject))
            }
            val edit = text("✎").apply {
                contentDescription = "Edit ${subject.name}"
                setOnClickListener(SubjectMenuClickListener(picker, this@ActivityHolder, subject, 1))
            }
            val subjectRow = row(name, edit)
            // The subject with id "general" gets no 🗑, so it can't be deleted from this list.
            if (subject.id != "general") subjectRow.addView(text("🗑").apply {
                contentDescription = "Delete ${subject.name}"
                setOnClickListener(SubjectMenuClickListener(picker, this@ActivityHolder, subject, 2))
            })
            list.addView(subjectRow)
        }
        list.addView(button("+ New subject") {
            // The picker closes before the add dialog opens; a created subject becomes the current
            // one.
            picker.dismiss()
            showAddSubjectDialog { SubjectStore.selectSubject(activity, it.id) }
        })
        picker.show()
    }

    /** A new subject by name, emoji and colour (an existing name is reused). */
    fun showAddSubjectDialog(onCreated: ((SubjectTag) -> Unit)?) {
        val name = EditText(activity).apply { hint = "Subject name"; inputType = InputType.TYPE_CLASS_TEXT }
        // Both start unset, so no emoji chip is marked and the colour label reads "auto" until the
        // user picks.
        val emoji = Ref.ObjectRef<String>()
        val color = Ref.ObjectRef<String>()
        // A fresh list, so emoji added through "More emoji…" never change DEFAULT_EMOJIS.
        val emojis = arrayListOf(*DEFAULT_EMOJIS)
        val emojiRow = LinearLayout(activity)
        refreshEmojisAlt(emojiRow, emojis, emoji, this)
        val (swatchRow, preview) = colorPicker(color, 1)
        val more = button("More emoji…", ListItemClickListener(1, this, emojiRow, emojis, emoji))
        val dialog = dialog("New subject", name, HorizontalScrollView(activity).apply { addView(emojiRow) }, more, preview, swatchRow)
        val create = button("Create", SubjectDialogListener(name, this, emoji, color, dialog, onCreated))
        (preview.parent as LinearLayout).addView(create)
        dialog.show()
    }

    /** The colour swatches with their preview, label and hue bar; [mode] is the swatch listener's. */
    private fun colorPicker(color: Ref.ObjectRef<String>, mode: Int): Pair<View, View> {
        val circle = View(activity).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.GRAY) } }
        val colorLabel = text("Subject Color: ${color.element ?: "auto"}", 13f)
        val hueLabel = text("", 13f)
        // The hue bar runs from 0 to 360.
        val hue = SeekBar(activity).apply { max = 360 }
        val swatches = ArrayList<View>()
        val row = LinearLayout(activity)
        PRESET_COLORS.forEach { hex ->
            val swatch = View(activity).apply { contentDescription = hex }
            swatches.add(swatch)
            row.addView(swatch, LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)).apply { marginEnd = activity.dp(6) })
        }
        // Listeners are attached only once every swatch exists, because each one is handed the
        // whole list to re-ring.
        swatches.forEachIndexed { i, swatch ->
            swatch.setOnClickListener(SwatchColorClickListener(color, PRESET_COLORS[i], circle, colorLabel, hue, hueLabel, swatches, PRESET_COLORS, this, mode))
        }
        // Rings the preselected colour before the dialog is first shown.
        highlightSwatches(swatches, PRESET_COLORS, color, this)
        hue.setOnSeekBarChangeListener(ColorSliderListener(hueLabel, color, circle, colorLabel, swatches, PRESET_COLORS, this, mode))
        val preview = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(row(circle.also { it.layoutParams = LinearLayout.LayoutParams(activity.dp(22), activity.dp(22)) }, colorLabel))
            addView(row(hue.also { it.layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }, hueLabel))
        }
        return HorizontalScrollView(activity).apply { addView(row) } to preview
    }

    /**
     * The subject's chapters and sub-topics: a tap studies one, a dismiss without one studies all of
     * them, and topics are added and deleted here.
     */
    fun showSubjectTopics(subject: SubjectTag, onTopic: ((String) -> Unit)?) {
        // Set once a topic is chosen; the dismiss listener reads it to tell a pick from a plain
        // close.
        val picked = Ref.BooleanRef()
        // A mutable copy that the add and delete listeners change in place.
        val topics = ArrayList(SubjectStore.topics(activity, subject.id))
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val input = EditText(activity).apply { hint = "New topic"; inputType = InputType.TYPE_CLASS_TEXT }
        val add = Button(activity).apply { text = "Add" }
        val dialog = dialog("${subject.label}: topics", layout, row(input.also { it.layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }, add))
        // A null callback becomes a no-op, so the listeners can always call it.
        val callback = onTopic ?: {}
        val selected = SubjectStore.selectedTopic(activity, subject.id)
        add.setOnClickListener(TopicClickListener(input, this, subject, topics, layout, selected, emptyMap<String, String>(), picked, dialog, callback, 1))
        renderTopics(layout, this, topics, selected, emptyMap<String, String>(), subject, picked, dialog, callback)
        dialog.setOnDismissListener(SubjectDismissListener(picked, this, subject, null))
        dialog.show()
    }

    /** Edits the subject's name, emoji, colour and weekly target, and its chapters and sub-topics (a section opened by its heading). */
    fun editSubjectDetails(subject: SubjectTag, onUpdated: () -> Unit) {
        val name = EditText(activity).apply { setText(subject.name); inputType = InputType.TYPE_CLASS_TEXT }
        val target = EditText(activity).apply { hint = "Weekly target (hours)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        val emoji = Ref.ObjectRef<String>().apply { element = subject.iconEmoji }
        val color = Ref.ObjectRef<String>().apply { element = subject.colorHex }
        // An emoji that isn't among the defaults is put first, so the subject's own emoji still
        // shows and stays selectable.
        val emojis = arrayListOf(*DEFAULT_EMOJIS).apply { if (subject.iconEmoji !in this) add(0, subject.iconEmoji) }
        val emojiRow = LinearLayout(activity)
        refreshEmojis(emojiRow, emojis, emoji, this)
        val (swatchRow, preview) = colorPicker(color, 0)
        val more = button("More emoji…", ListItemClickListener(0, this, emojiRow, emojis, emoji))
        val subTopics = ArrayList(SubjectStore.topics(activity, subject.id))
        val subTopicRows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        renderSubTopicRows(subTopicRows, subTopics, this, subject)
        val subTopicInput = EditText(activity).apply { hint = "New sub-topic"; inputType = InputType.TYPE_CLASS_TEXT; layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        val section = CollapsibleSection(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The sub-topic section starts hidden; tapping the heading toggles it.
            visibility = View.GONE
            addView(subTopicRows)
            // MultiActionClickListener mode 14 sits on the add button; the ✕ rows use mode 15.
            addView(row(subTopicInput, button("Add sub-topic", MultiActionClickListener(subTopicInput, this@ActivityHolder, subject, subTopics, subTopicRows, 14))))
        }
        // The target state is computed on tap, as the opposite of the section's current
        // visibility, and applied in a post.
        val heading = text("📚 Chapters & Sub-Topics").apply { setOnClickListener { section.post(DelayedVisibilityRunnable(section, section.visibility != View.VISIBLE)) } }
        val dialog = dialog("Edit subject", name, target, HorizontalScrollView(activity).apply { addView(emojiRow) }, more, preview, swatchRow, heading, section)
        (preview.parent as LinearLayout).addView(button("Save", SubjectEditClickListener(name, this, target, subject, color, emoji, emojis, dialog, onUpdated)))
        dialog.show()
    }

    /** Asks, then removes the subject from the list (its recorded time moves to General). */
    fun confirmDeleteSubject(subject: SubjectTag) {
        // Nothing is removed until Delete is pressed; Cancel only closes the dialog.
        AlertDialog.Builder(activity).setTitle("Delete ${subject.name}?")
            .setMessage("The subject leaves your list; its recorded time moves to General.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                ActionRunner(this, 6, subject)()
            }.show()
    }

    /** Dims the panel shown while a subject change runs. */
    fun setLoading(loading: Boolean) {
        activity.panelContainer.alpha = if (loading) 0.5f else 1f
    }

    /** Any emoji: the common ones, or one typed in. */
    fun showEmojiPicker(current: String?, onPicked: (String) -> Unit) {
        val input = EditText(activity).apply { setText(current ?: ""); hint = "Type an emoji" }
        val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = dialog("Pick an emoji", grid, input)
        // Six emoji per row: the 18 in MORE_EMOJIS make 3 rows.
        MORE_EMOJIS.chunked(6).forEach { line ->
            grid.addView(row(*line.map { e -> text(e, 22f).apply { setOnClickListener { dialog.dismiss(); onPicked(e) } } }.toTypedArray()))
        }
        // The typed text is trimmed first; a blank entry leaves the dialog open and calls nothing.
        grid.addView(button("Use typed emoji") { input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { dialog.dismiss(); onPicked(it) } })
        dialog.show()
    }

    /** Shows the subject picker again. */
    fun refresh() = update(true)

    /** Rebuilds the panel shown, and with [showPicker] the subject picker too. */
    fun update(showPicker: Boolean) {
        // The panel is rebuilt before the picker opens over it.
        activity.buildCurrentPanel()
        if (showPicker) showSubjectPicker()
    }

    companion object {
        val DEFAULT_EMOJIS = arrayOf("📘", "📐", "🔬", "🗣️", "💻", "🎨", "🎵", "📜")
        val MORE_EMOJIS = listOf("📘", "📗", "📕", "📐", "🧮", "🔬", "🧪", "🧬", "🌍", "🗣️", "💻", "🎨", "🎵", "📜", "⚖️", "💼", "🏛️", "✍️")
        val PRESET_COLORS = listOf("#6366F1", "#10B981", "#F59E0B", "#EF4444", "#06B6D4", "#8B5CF6", "#EC4899", "#84CC16")

        /** Redraws the emoji chips, the selected one marked; a tap selects one. */
        fun refreshEmojis(row: LinearLayout, emojis: ArrayList<String>, selected: Ref.ObjectRef<String>, holder: ActivityHolder) {
            // All chips are cleared first, so each redraw never doubles them.
            row.removeAllViews()
            emojis.forEach { e ->
                row.addView(holder.text(e, 22f).apply {
                    // Only the chip equal to the selection gets the tinted background; every other
                    // chip gets none.
                    background = if (e == selected.element) holder.theme.roundedBackground(holder.activity.tintedColor(holder.theme.accentColor, 60), 10f) else null
                    setOnClickListener {
                        selected.element = e
                        // A full redraw moves the mark to the chip just tapped.
                        refreshEmojis(row, emojis, selected, holder)
                    }
                })
            }
        }

        fun refreshEmojisAlt(row: LinearLayout, emojis: ArrayList<String>, selected: Ref.ObjectRef<String>, holder: ActivityHolder) =
            refreshEmojis(row, emojis, selected, holder)

        /** Fills each swatch with its colour, the selected one ringed. */
        fun highlightSwatches(swatches: ArrayList<View>, colors: List<String>, selected: Ref.ObjectRef<String>, holder: ActivityHolder) {
            swatches.forEachIndexed { i, swatch ->
                swatch.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(colors[i]))
                    // Compared ignoring case, so "#6366f1" rings the same swatch as "#6366F1".
                    if (colors[i].equals(selected.element, ignoreCase = true)) setStroke(holder.activity.dp(3), holder.theme.textColor)
                }
            }
        }

        fun refreshSwatches(swatches: ArrayList<View>, colors: List<String>, selected: Ref.ObjectRef<String>, holder: ActivityHolder) =
            highlightSwatches(swatches, colors, selected, holder)

        /** The subject's topic rows, each with ✕ to delete it (MultiActionClickListener 15). */
        fun renderSubTopicRows(container: LinearLayout, subTopics: ArrayList<String>, host: ActivityHolder, subject: SubjectTag) {
            // Cleared before the rows are redrawn, so a redraw after an add or delete never
            // duplicates them.
            container.removeAllViews()
            subTopics.forEach { topic ->
                val delete = host.text("✕").apply { setOnClickListener(MultiActionClickListener(subTopics, topic, host, subject, container, 15)) }
                container.addView(host.row(host.text(topic).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }, delete))
            }
        }

        /** The topic rows: "All topics", then each topic (a tap studies it, ✕ deletes it). */
        fun renderTopics(
            layout: LinearLayout, holder: ActivityHolder, topics: ArrayList<String>, selectedTopic: String?, labels: Map<*, *>,
            subject: SubjectTag, picked: Ref.BooleanRef, dialog: Dialog, onTopic: (String) -> Unit
        ) {
            layout.removeAllViews()
            // With no topics a hint is shown, but "All topics" is still offered.
            if (topics.isEmpty()) layout.addView(holder.text("No topics yet: add one below, or close to study all topics", 13f))
            layout.addView(holder.text("📚 All topics").apply { setOnClickListener(MultiActionClickListener(dialog, picked, holder, subject, null, 13)) })
            topics.forEach { topic ->
                val name = holder.text("${if (topic.equals(selectedTopic, ignoreCase = true)) "▶ " else ""}$topic ${labels[topic] ?: ""}").apply {
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    setOnClickListener(SubjectDialogListener(picked, holder, subject, topic, dialog, onTopic, 2))
                }
                val delete = holder.text("✕").apply {
                    contentDescription = "Delete $topic"
                    setOnClickListener(TopicClickListener(holder, subject, topic, topics, selectedTopic, layout, labels, picked, dialog, onTopic, 2))
                }
                layout.addView(holder.row(name, delete))
            }
        }
    }
}
