/*
 * Handles a click on a settings item and picks the action by the integer kind given at
 * construction. Kind 0 and kind 1 hand off to methods on the owner's activity, and any other value
 * builds and shows a font picker dialog. The picker has a header row with a title and a close
 * control, above a fixed-height scroll view. That view holds one row per entry of
 * FontManager.FONT_OPTIONS, each drawn in its own typeface, with a category header before each new
 * group. The row whose id matches FontManager.getSelectedFontId is tinted with the accent colour
 * and gets a check mark, and a tap on any row goes to MultiActionClickListener.
 */
package app.ui2

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.dialog.AppDialog

/**
 * Every view and theme call goes through owner's activity; kind is compared only with 0 and 1, so
 * every other value opens the font picker.
 */
internal class SettingsClickListener(
    private val owner: PlannerFragment,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> owner.activity.showSignOutConfirmDialog()

            1 -> owner.activity.pickProfileAvatar()

            else -> {
                val activity = owner.activity
                val dialog = AppDialog(activity)
                val container = UiKit.FormatUtils.linearLayout(1, activity)
                // The helper styles the container and returns its start padding.
                container.setPadding(
                    ViewHelpers.setThemedBackground(activity, 28f, container, 20),
                    activity.dp(18),
                    activity.dp(20),
                    activity.dp(24),
                )
                val header = UiKit.FormatUtils.rowLayout(activity, 0, Gravity.CENTER_VERTICAL)
                header.setPadding(0, 0, 0, activity.dp(12))
                val titleTv = ViewHelpers.createText(activity, "Choose Font Style (20+)", 17f).apply {
                    setTextColor(UiKit.FormatUtils.applyFont("sans-serif-medium", Typeface.BOLD, this, activity).textColor)
                    // A zero width with weight 1 lets the title take the spare space, which keeps
                    // the close glyph at the end of the row.
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                    )
                }
                val closeTv = ViewHelpers.createText(activity, "✕", 16f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(activity.themeCoordinator.textColor)
                    alpha = 0.6f
                    setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4))
                    // The close glyph dismisses the same dialog instance that each font row's
                    // listener receives.
                    setOnClickListener { dialog.dismiss() }
                }
                header.addView(titleTv)
                header.addView(closeTv)
                container.addView(header)
                val parent = activity.resources.displayMetrics.heightPixels
                // The list gets 55% of the screen height as a fixed height, not a cap, so 2400 px
                // gives 1320 px however many fonts there are.
                val maxListHeight = (parent * 0.55f).toInt()
                val scrollView = NestedScrollView(activity, null).apply {
                    // Fill-viewport stretches listContent to the scroll view's height when the
                    // fonts don't fill it.
                    isFillViewport = true
                    isVerticalScrollBarEnabled = true
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, maxListHeight,
                    )
                }
                val listContent = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                }
                // The selected id is read once before the loop, so every row is compared against
                // the same value.
                val currentFontId = FontManager.getSelectedFontId(activity)
                // A section header is added whenever the category changes along the list.
                var lastCategory = ""
                FontManager.FONT_OPTIONS.forEach { font ->
                    if (font.category != lastCategory) {
                        // Because lastCategory starts empty, the first font gets a header unless
                        // its own category is empty, and a category whose fonts are not adjacent
                        // in FONT_OPTIONS gets a header each time it reappears.
                        lastCategory = font.category
                        val section = TextView(activity).apply {
                            text = lastCategory.uppercase()
                            textSize = 11f
                            setTextColor(UiKit.FormatUtils.applyFont("sans-serif-medium", Typeface.BOLD, this, activity).accentColor)
                            letterSpacing = 0.08f
                            setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(4))
                        }
                        listContent.addView(section)
                    }
                    val isSelected = font.id == currentFontId
                    val row = UiKit.FormatUtils.rowLayout(activity, 0, Gravity.CENTER_VERTICAL).apply {
                        // The selected row is tinted from the accent colour with 45; other rows
                        // use the text colour with 12.
                        background = activity.themeCoordinator.roundedBackground(
                            activity.tintedColor(
                                if (isSelected) activity.themeCoordinator.accentColor
                                else activity.themeCoordinator.textColor,
                                if (isSelected) 45 else 12,
                            ),
                            14f,
                        )
                        setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10))
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { setMargins(0, activity.dp(4), 0, activity.dp(4)) }
                        isClickable = true
                        // The listener gets the font, this row and the dialog, so what happens on
                        // a pick is decided there.
                        setOnClickListener(MultiActionClickListener(owner, font, activity, this, dialog, 11))
                    }
                    val textCol = UiKit.FormatUtils.linearLayout(1, activity)
                    textCol.addView(
                        ViewHelpers.createCell(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, textCol, activity).apply {
                            text = font.displayName
                            textSize = 14f
                            // Name and sample both use the typeface for font.id, so each row
                            // previews its own font.
                            typeface = FontManager.getTypeface(activity, font.id)
                            setTextColor(if (isSelected) activity.themeCoordinator.accentColor else activity.themeCoordinator.textColor)
                        },
                    )
                    textCol.addView(
                        TextView(activity).apply {
                            text = font.sampleText
                            textSize = 12f
                            typeface = FontManager.getTypeface(activity, font.id)
                            setTextColor(activity.themeCoordinator.textColor)
                            alpha = if (isSelected) 0.85f else 0.5f
                            setPadding(0, activity.dp(2), 0, 0)
                        },
                    )
                    row.addView(textCol)
                    // The check mark depends on id equality, so each font sharing the selected id
                    // would get one.
                    if (isSelected) {
                        row.addView(
                            ViewHelpers.createText(activity, "✓", 16f).apply {
                                typeface = Typeface.DEFAULT_BOLD
                                setTextColor(activity.themeCoordinator.accentColor)
                                setPadding(activity.dp(8), 0, activity.dp(4), 0)
                            },
                        )
                    }
                    listContent.addView(row)
                }
                scrollView.addView(listContent)
                container.addView(scrollView)
                dialog.setContentView(container)
                dialog.show()
                // Sizing runs after show() and is skipped if the dialog has no window.
                dialog.window?.apply {
                    val screenW = activity.resources.displayMetrics.widthPixels
                    // The width is the smaller of 92% of the screen and activity.dp(420); a 1080
                    // px screen gives 993 px unless dp(420) is smaller.
                    val desiredW = (screenW * 0.92f).toInt()
                    val maxW = activity.dp(420)
                    setLayout(
                        if (desiredW > maxW) maxW else desiredW,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    // A transparent window background leaves the container's themed background as
                    // the only visible one.
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
            }
        }
    }
}
