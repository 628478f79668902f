/*
 * Fills a container with the study rooms of the screen's selected category, fetched through
 * StudyRoomStore inside a coroutine. After the fetch it checks that the category is still the one
 * requested, clears the container, and builds either a single empty-state card with a create
 * button or one card per room. Each room card shows the name, a category badge, the code, an
 * optional active-member pill and an enter button. That button's label and style depend on whether
 * the room's code matches the currently selected room. Colours come from the constructor and the
 * activity's theme coordinator; clicks are delegated to StudyRoomClickListener and
 * ViewClickListener.
 */
package app.ui2

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import app.helpers.StudyRoomViews

/**
 * Holds the per-render inputs. selectedRoom may be null, in which case no card is marked as
 * entered.
 */
class StudyRoomListRenderer(
    private val screen: StudyRoomsScreen,
    private val container: LinearLayout,
    private val selectedRoom: StudyRoom?,
    private val accentColor: Int,
    private val darkTheme: Boolean,
    private val buttonColor: Int
) {

    /**
     * Suspends for the fetch, so it must be called from a coroutine. All view changes happen after
     * the fetch returns, and only when the category did not change meanwhile.
     */
    suspend fun render() {
        val activity = screen.activity

        // A failed fetch is shown as an empty list
        val category = screen.selectedCategory
        val rooms = StudyRoomStore.fetchRooms(activity, category).getOrDefault(emptyList())
        // A chip tapped during the fetch started its own, which fills the list instead.
        if (category != screen.selectedCategory) return
        // Clearing waits until after the fetch and the category check, so the previous list stays
        // visible while loading and a stale result never wipes a newer one.
        container.removeAllViews()

        // An empty result, whether there are no rooms or the fetch failed, renders one card
        // instead of the list.
        if (rooms.isEmpty()) {
            val emptyLayout = StudyRoomViews.createLinearLayout(activity, 1, 17)
            val bg = activity.themeCoordinator.cardBackground(24.0f)
            emptyLayout.setBackground(bg)
            emptyLayout.setPadding(
                screen.dpToPx(24), screen.dpToPx(32),
                screen.dpToPx(24), screen.dpToPx(32)
            )
            // Full-width card with a small top margin; title, description and button are stacked
            // inside emptyLayout.
            val emptyLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            emptyLp.topMargin = screen.dpToPx(8)
            emptyLayout.setLayoutParams(emptyLp)

            val titleText = TextView(activity)
            titleText.setText("No Open Study Rooms")
            titleText.setTextSize(16.0f)
            titleText.setTypeface(Typeface.create("sans-serif-medium", 1))
            titleText.setTextColor(accentColor)
            titleText.setGravity(17)
            // addTextRow receives the title and returns the view used below for the description,
            // which is styled after creation.
            val descView = StudyRoomViews.addTextRow(emptyLayout, titleText, activity)

            // The message follows the category read from the screen at this point. "All" gets a
            // general text, while any other name is quoted, e.g. "Math" gives "No study rooms
            // found under Math. ...".
            val descText: String = if (screen.selectedCategory == "All") {
                "There are currently no active study rooms. Create an open room for your study group or join friends with a code."
            } else {
                "No study rooms found under ${screen.selectedCategory}. Create one or browse other categories."
            }
            descView.setText(descText)
            descView.setTextSize(13.0f)
            descView.setTextColor(if (darkTheme) -7035976 else -10193781)
            descView.setGravity(17)
            // Extra spacing is 2 dp converted to pixels, applied on top of a 1.15 multiplier.
            descView.setLineSpacing(screen.dpToPx(2).toFloat(), 1.15f)
            descView.setPadding(
                screen.dpToPx(8), screen.dpToPx(6),
                screen.dpToPx(8), screen.dpToPx(16)
            )

            val createBtn = StudyRoomViews.addButton(emptyLayout, descView, activity, "+ Create Study Room", 13.5f)
            createBtn.setTypeface(Typeface.create("sans-serif-medium", 1))
            createBtn.setTextColor(-1)
            val btnBg = GradientDrawable()
            // The fresh GradientDrawable is handed to StudyRoomViews.applyButtonStyle together
            // with a 12 dp radius in pixels and buttonColor.
            StudyRoomViews.applyButtonStyle(btnBg, screen.dpToPx(12), buttonColor, createBtn, btnBg)
            createBtn.setPadding(
                screen.dpToPx(20), screen.dpToPx(10),
                screen.dpToPx(20), screen.dpToPx(10)
            )
            createBtn.setGravity(17)
            // The create button routes its click through StudyRoomClickListener with the screen.
            createBtn.setOnClickListener(StudyRoomClickListener(screen, 3))
            emptyLayout.addView(createBtn)
            container.addView(emptyLayout)
        } else {
            for (room in rooms) {
                // Rooms are matched by code, not by object identity. A null selectedRoom yields
                // false for every room, so no card shows as entered.
                val isJoined = selectedRoom?.code == room.code

                val roomCard = StudyRoomViews.createLinearLayout(activity, 0, 16)
                roomCard.setBackground(
                    activity.themeCoordinator.cardBackground(24.0f)
                )
                roomCard.setPadding(
                    screen.dpToPx(16), screen.dpToPx(14),
                    screen.dpToPx(16), screen.dpToPx(14)
                )
                val cardLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // A bottom margin separates consecutive cards, whereas the empty card uses a top
                // margin instead.
                cardLp.bottomMargin = screen.dpToPx(8)
                roomCard.setLayoutParams(cardLp)

                val infoLayout = LinearLayout(activity)
                infoLayout.setOrientation(1)
                // Zero width with weight 1 asks the parent to give the info column whatever width
                // remains after its other children.
                val infoParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                infoLayout.setLayoutParams(infoParams)

                val nameRow = LinearLayout(activity)
                nameRow.setOrientation(0)
                nameRow.setGravity(16)
                val nameText = TextView(activity)
                ViewHelpers.setTextWithStyle(nameText, room.name, 14.5f, "sans-serif-medium", 1)
                // addBadge places the name in nameRow and returns the badge view, which is then
                // filled with the room's category and given a tint of accentColor as background.
                val catBadge = StudyRoomViews.addBadge(nameText, accentColor, nameRow, nameText, activity)

                ViewHelpers.setTextWithStyle(catBadge, room.category, 10.5f, "sans-serif-medium", 1)
                catBadge.setTextColor(if (darkTheme) -7035976 else -10193781)
                catBadge.setBackground(
                    activity.themeCoordinator.roundedBackground(
                        activity.tintedColor(accentColor, 18), 6.0f
                    )
                )
                catBadge.setPadding(
                    screen.dpToPx(6), screen.dpToPx(2),
                    screen.dpToPx(6), screen.dpToPx(2)
                )
                val catLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                catLp.leftMargin = screen.dpToPx(8)
                catBadge.setLayoutParams(catLp)
                nameRow.addView(catBadge)
                infoLayout.addView(nameRow)

                val detailsRow = LinearLayout(activity)
                detailsRow.setOrientation(0)
                detailsRow.setGravity(16)
                detailsRow.setPadding(0, screen.dpToPx(4), 0, 0)
                val codeText = TextView(activity)
                codeText.setText("Room #${room.code}")
                codeText.setTextSize(12.0f)
                codeText.setTextColor(if (darkTheme) -7035976 else -10193781)
                val codeLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                codeLp.rightMargin = screen.dpToPx(8)
                codeText.setLayoutParams(codeLp)
                detailsRow.addView(codeText)

                // The member pill appears only for a positive count; zero or a negative value
                // leaves just the room code in the details row.
                if (room.memberCount > 0) {
                    val memberCount = TextView(activity)
                    memberCount.setText("${room.memberCount} active")
                    memberCount.setTextSize(11.0f)
                    memberCount.setTypeface(Typeface.create("sans-serif-medium", 1))
                    memberCount.setTextColor(-15681151)
                    memberCount.setBackground(
                        activity.themeCoordinator.roundedBackground(571521409, 6.0f)
                    )
                    memberCount.setPadding(
                        screen.dpToPx(6), screen.dpToPx(1),
                        screen.dpToPx(6), screen.dpToPx(1)
                    )
                    detailsRow.addView(memberCount)
                }
                infoLayout.addView(detailsRow)
                roomCard.addView(infoLayout)

                val enterBtn = TextView(activity)
                // Joined rooms show a checkmarked "Entered" label in buttonColor; others show
                // "Enter" on a solid buttonColor fill.
                ViewHelpers.setTextWithStyle(enterBtn, if (isJoined) "Entered \u2713" else "Enter", 12.5f, "sans-serif-medium", 1)
                enterBtn.setTextColor(if (isJoined) buttonColor else -1)
                // The joined state uses the theme coordinator's rounded background with a tint of
                // buttonColor. The unjoined fill is built directly, with its radius converted from
                // 12 dp.
                val btnDrawable = if (isJoined) {
                    activity.themeCoordinator.roundedBackground(
                        activity.tintedColor(buttonColor, 40), 12.0f
                    )
                } else {
                    GradientDrawable().apply {
                        cornerRadius = screen.dpToPx(12).toFloat()
                        setColor(buttonColor)
                    }
                }
                enterBtn.setBackground(btnDrawable)
                enterBtn.setPadding(
                    screen.dpToPx(16), screen.dpToPx(8),
                    screen.dpToPx(16), screen.dpToPx(8)
                )
                // Click handling gets the joined flag along with the screen and room, so the same
                // listener class is attached in both states.
                enterBtn.setOnClickListener(ViewClickListener(isJoined, screen, room))
                roomCard.addView(enterBtn)
                // Cards are appended in the order the store returned the rooms.
                container.addView(roomCard)
            }
        }
    }
}
