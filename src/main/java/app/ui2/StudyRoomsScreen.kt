/*
 * Builds the Study Rooms tab in code. It draws either a leaderboard view or a rooms screen, and
 * the rooms screen changes with three things: whether a room is active, whether the user chose to
 * browse while in one, and whether they are signed in with a non-guest account. Room data comes
 * from StudyRoomStore and a SharedPreferences entry. The screen keeps only the selected tab, the
 * category filter and the browse flag, plus one partner-polling Job held in the companion. Click
 * listeners defined elsewhere call back into showRoomsList, buildCategoryChips and the dialog
 * builders, so each of these rebuilds its whole container instead of patching single views.
 * renderTab is the entry point for a tab and clears the content area before either builder runs.
 */
package app.ui2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.regex.ActionRunner
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import org.json.JSONObject

/**
 * StudyRoomsScreen - The Study Rooms tab content (rooms list and leaderboard).
 */
class StudyRoomsScreen(@JvmField val activity: MainActivity) {

    /**
     * Pixel density is read once, when the screen is constructed. dpToPx and the avatar text size
     * both use it, so a density change while this object lives is not picked up.
     */
    private val density = activity.resources.displayMetrics.density

    /** When true the rooms list is shown even though a room is active. */
    var inJoinedRoom = false

    /**
     * The filter chips appear in this order. "All" comes first and matches the initial
     * selectedCategory. The create dialog drops it, which leaves five categories a room can have.
     */
    private val categories = listOf("All", "General", "Coding", "Exams", "Pomodoro", "Silent")
    /**
     * Holds the last container that showRoomsList drew into. A null container returns before this
     * assignment, so the previous value is kept.
     */
    var currentContainer: FrameLayout? = null
    /** Restyles the Rooms and Leaderboard tabs after a switch from inside the rooms content. */
    var actions: (() -> Unit)? = null
    var activeRoomHeaderRenderer: ActiveRoomHeaderRenderer? = null
    /**
     * This starting value makes the first renderTab draw the leaderboard and highlight its tab.
     * renderTab and updateTabStyles read this field on every call.
     */
    @JvmField var tab = RoomTab.LEADERBOARD
    /**
     * buildCategoryChips compares this string by equality with each entry of categories. It is a
     * field of the screen, so the chosen filter survives a rebuild of the rooms list.
     */
    var selectedCategory = "All"

    /**
     * Wraps a LeaderboardView in its own full-size frame with bottom padding and appends that
     * frame. It does not clear contentArea, so a caller that wants only the leaderboard must clear
     * it first, as renderTab does.
     */
    fun showLeaderboard(contentArea: FrameLayout) {
        // Adapt LeaderboardView to work in Study Rooms container
        val lbContainer = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setPadding(0, 0, 0, dpToPx(80))
        }

        val lbView = LeaderboardView(activity)
        // LeaderboardView is given lbContainer rather than contentArea, so whatever it adds sits
        // inside the padded frame.
        lbView.show(lbContainer, isFullView = false)
        contentArea.addView(lbContainer)
    }

    /**
     * Rebuilds the rooms screen from scratch and swaps it into contentArea. With an active room
     * and inJoinedRoom false, only the joined-room card and the timer panel are built, and the
     * method returns early. With an active room and inJoinedRoom true, a back badge heads the
     * normal browse layout. With no active room, the browse layout is built directly. That layout
     * then adds, in order: the co-study or sign-in card, an optional rejoin card, the category
     * chips and the room list.
     */
    fun showRoomsList(contentArea: FrameLayout?) {
        // With a null container nothing is built and currentContainer stays unchanged.
        if (contentArea == null) return
        currentContainer = contentArea
        val scroll = ScrollView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // isFillViewport stretches scrollContent to the visible height whenever it is shorter
            // than the screen, so the content never ends halfway up the area.
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }

        val scrollContent = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(84))
        }

        // Theme values are read once per rebuild, so a theme change shows only after the next call
        // to this method.
        val theme = activity.themeCoordinator
        val ctx = activity
        val accent = theme.accentColor
        val isDark = theme.isDark()
        val textColor = theme.textColor

        // Check if we are in an active joined room
        val activeRoom = StudyRoomStore.loadActiveRoom(ctx)
        // The joined-room card appears only while the user has not chosen to browse. The Browse
        // Rooms button below sets inJoinedRoom to true and calls this method again, which reaches
        // the branch with the back badge.
        if (activeRoom != null && !inJoinedRoom) {
            // Joined room card
            val roomCard = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = theme.cardBackground(24f)
                setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18))
                // LayoutParams(-1, -2) means MATCH_PARENT width and WRAP_CONTENT height, the
                // shorthand used throughout this file.
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }

            val rHeaderRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val roomNameText = TextView(activity).apply {
                text = activeRoom.name
                textSize = 21f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                // Zero width with weight 1 lets the room name take all the space the buttons
                // leave. This pushes Leave Room, and Delete Room when present, to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            rHeaderRow.addView(roomNameText)

            // Leave button
            val leaveBtn = TextView(activity).apply {
                text = "Leave Room"
                textSize = 12.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(if (isDark) 0xFFEF4444.toInt() else 0xFFDC2626.toInt())
                background = theme.tintedBackground(if (isDark) 0x22EF4444 else 0x1AEF4444, 10f)
                setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
                // Leaving (RoomCoroutine) cancels the poll, leaves on the backend and clears the
                // active room, so the rebuild takes the non-joined branch and starts no new poller.
                setOnClickListener(RoomJoinClickListener(this@StudyRoomsScreen, activeRoom, contentArea, 0))
            }
            rHeaderRow.addView(leaveBtn)
            // The room's creator may delete it (ActionRunner kind 2), after a confirmation.
            if (StudyRoomStore.isOwnRoom(ctx, activeRoom.code)) rHeaderRow.addView(TextView(activity).apply {
                text = "Delete Room"
                textSize = 12.5f
                setTextColor(if (isDark) 0xFFEF4444.toInt() else 0xFFDC2626.toInt())
                setPadding(dpToPx(12), dpToPx(6), 0, dpToPx(6))
                setOnClickListener {
                    // The positive button builds an ActionRunner and invokes it at once through
                    // its invoke operator. Cancel passes a null listener, which only closes the
                    // dialog.
                    AlertDialog.Builder(activity).setTitle("Delete ${activeRoom.name}?").setMessage("The room is deleted for every member.")
                        .setPositiveButton("Delete") { _, _ -> ActionRunner(this@StudyRoomsScreen, 2, activeRoom)() }
                        .setNegativeButton("Cancel", null).show()
                }
            })
            roomCard.addView(rHeaderRow)

            // Privacy, category and code chips
            val detailsRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dpToPx(6), 0, dpToPx(14))
            }

            // Only private rooms get this chip. The category chip and the code chip follow in
            // every case.
            if (activeRoom.isPrivate) {
                detailsRow.addView(TextView(activity).apply {
                    text = "Private"
                    textSize = 11.5f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(if (isDark) 0xFFA78BFA.toInt() else 0xFF7C3AED.toInt())
                    background = theme.tintedBackground(if (isDark) 0x338B5CF6 else 0x227C3AED, 8f)
                    setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                        rightMargin = dpToPx(6)
                    }
                })
            }

            detailsRow.addView(TextView(activity).apply {
                text = activeRoom.category
                textSize = 11.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                background = theme.tintedBackground(activity.tintedColor(accent, 35), 8f)
                setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    rightMargin = dpToPx(6)
                }
            })

            val codeText = TextView(activity).apply {
                text = "#${activeRoom.code} (Copy)"
                textSize = 11.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                alpha = 0.85f
                background = theme.tintedBackground(activity.tintedColor(textColor, 25), 8f)
                setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                // This chip and the Share Invite button both use RoomShareClickListener, but with
                // the arguments in opposite order, so each one goes through a different
                // constructor of that class.
                setOnClickListener(RoomShareClickListener(this@StudyRoomsScreen, activeRoom))
            }
            detailsRow.addView(codeText)
            roomCard.addView(detailsRow)

            // Share / browse actions
            val actionsLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(16)
                }
            }

            val shareInviteBtn = TextView(activity).apply {
                text = "Share Invite"
                textSize = 12.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setCornerRadius(dpToPx(12).toFloat())
                    setColor(accent)
                }
                setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
                gravity = Gravity.CENTER
                // The two action buttons each have zero width and weight 1, so they split the row
                // equally. Margins on their facing sides leave 12 dp between them.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    rightMargin = dpToPx(6)
                }
                setOnClickListener(RoomShareClickListener(activeRoom, this@StudyRoomsScreen))
            }
            actionsLayout.addView(shareInviteBtn)

            val browseRoomsButton = TextView(activity).apply {
                text = "Browse Rooms"
                textSize = 12.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                background = theme.tintedBackground(activity.tintedColor(textColor, 30), 12f)
                setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    leftMargin = dpToPx(6)
                }
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // Setting the flag before the rebuild sends the next showRoomsList into the
                    // browse branch. Nothing in that branch touches pendingJob, so the partner
                    // poll started below keeps running.
                    inJoinedRoom = true
                    showRoomsList(contentArea)
                }
            }
            actionsLayout.addView(browseRoomsButton)
            roomCard.addView(actionsLayout)

            // Study partners header
            val partnersHeader = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, dpToPx(10))
            }

            val partnersTitle = TextView(activity).apply {
                text = "Study Partners"
                textSize = 13.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            partnersHeader.addView(partnersTitle)

            // Status label, hidden until the partners are loaded
            val roomStatusLabel = TextView(activity).apply {
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(0xFF10B981.toInt())
                background = theme.tintedBackground(0x2610B981, 10f)
                setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4))
                visibility = View.GONE
            }

            val refreshPartnersBtn = TextView(activity).apply {
                text = "↻ Refresh"
                textSize = 11.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                background = theme.tintedBackground(activity.tintedColor(accent, 25), 8f)
                setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3))
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    rightMargin = dpToPx(8)
                }
            }
            partnersHeader.addView(refreshPartnersBtn)

            // The refresh button is added before the status label, so the label sits at the far
            // right of the header.
            partnersHeader.addView(roomStatusLabel)
            roomCard.addView(partnersHeader)

            val partnersListLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            roomCard.addView(partnersListLayout)
            refreshPartnersBtn.setOnClickListener(MultiActionClickListener(this, activeRoom, partnersListLayout, partnersTitle, roomStatusLabel, 1))
            scrollContent.addView(roomCard)

            // The check runs once per rebuild. While the app's timer is in the STUDYING state, the
            // panel below becomes a tinted row with theme-coloured text instead of a filled accent
            // button, and its caption changes too.
            val localSessionActive = activity.currentTimerState == TimerState.STUDYING

            // Focus panel leading to the timer
            val trackerRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = if (localSessionActive) {
                    theme.tintedBackground(activity.tintedColor(textColor, 24), 14f)
                } else {
                    GradientDrawable().apply {
                        setCornerRadius(dpToPx(14).toFloat())
                        setColor(accent)
                    }
                }
                setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dpToPx(14)
                }
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // Navigates by simulating a tap on the bottom navigation's timer item. If that
                    // view is not found, the ?. call does nothing.
                    activity.findViewById<View>(R.id.nav_timer)?.performClick()
                }
            }

            val trackingCaption = TextView(activity).apply {
                text = if (localSessionActive) "Focus session connected in room" else "Start Focusing in this Room"
                textSize = 13.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(if (localSessionActive) textColor else Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            trackerRow.addView(trackingCaption)

            val goTimerBtn = TextView(activity).apply {
                text = "Timer →"
                textSize = 12.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(if (localSessionActive) accent else Color.WHITE)
            }
            trackerRow.addView(goTimerBtn)
            scrollContent.addView(trackerRow)

            // A manual refresh is not silent. The list is cleared to a "Looking for peers"
            // placeholder before the members are fetched again.
            refreshPartnersBtn.setOnClickListener {
                UIUtils.vibrateTick(ctx)
                refreshStudyPartners(activeRoom, partnersListLayout, partnersTitle, roomStatusLabel, false)
            }

            // Initial partner list load
            refreshStudyPartners(activeRoom, partnersListLayout, partnersTitle, roomStatusLabel, false)

            // Replace any previous polling job for the partner list
            pendingJob?.cancel()
            // The loop runs in the activity's lifecycleScope, so it ends when the activity is
            // destroyed as well as when it is cancelled. The first silent refresh comes 5000 ms
            // after the visible one above, then one every 5000 ms: at 5 s, 10 s, 15 s and so on.
            // Because pendingJob lives in the companion, a rebuild through any StudyRoomsScreen
            // instance cancels the previous loop.
            pendingJob = activity.lifecycleScope.launch {
                while (true) {
                    delay(5000)
                    // Silent pings skip the placeholder, so the list does not flash every five
                    // seconds. The old cards stay until the new fetch returns.
                    refreshStudyPartners(activeRoom, partnersListLayout, partnersTitle, roomStatusLabel, true)
                }
            }

            scroll.addView(scrollContent)
            // Everything is built into scrollContent first and swapped in at the end, so the
            // previous screen is replaced in one step. The return keeps the explore sections out
            // of the joined-room view.
            contentArea.removeAllViews()
            contentArea.addView(scroll)
            return
        } else if (activeRoom != null && inJoinedRoom) {
            // Badge leading back to the joined room
            val backBadge = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = theme.tintedBackground(activity.tintedColor(accent, 40), 12f)
                setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(12)
                }
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // Clearing the flag and rebuilding returns to the joined-room card. That
                    // branch cancels the running partner poll and starts a fresh one.
                    inJoinedRoom = false
                    showRoomsList(contentArea)
                }
            }
            val badgeText = TextView(activity).apply {
                // The badge names the active room, so from the browse view the user can see which
                // room they are still in.
                text = "← Back to My Room: ${activeRoom.name}"
                textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            backBadge.addView(badgeText)
            backBadge.addView(TextView(activity).apply {
                text = "Open"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
            })
            scrollContent.addView(backBadge)
        }
        // Guests count as not signed in here. They get the sign-in prompt instead of the co-study
        // card and the leaderboard banner.
        if (FocusTimeline.isLoggedIn(ctx) && !FocusTimeline.isGuest(ctx)) {
            val proActionHero = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = theme.cardBackground(20f)
                setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(12)
                }
            }

            val actionHeaderRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            actionHeaderRow.addView(TextView(activity).apply {
                text = "1-TAP CO-STUDY"
                textSize = 10.5f
                letterSpacing = 0.12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            proActionHero.addView(actionHeaderRow)

            proActionHero.addView(TextView(activity).apply {
                text = "Study with Others Now"
                textSize = 17f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                setPadding(0, dpToPx(4), 0, dpToPx(2))
            })

            proActionHero.addView(TextView(activity).apply {
                text = "Jump directly into an active co-study room with silent peer accountability."
                textSize = 12f
                alpha = 0.75f
                setTextColor(textColor)
                setPadding(0, 0, 0, dpToPx(12))
            })

            val quickStudyBtn = TextView(activity).apply {
                text = "Quick Join Any Room"
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setCornerRadius(dpToPx(14).toFloat())
                    setColor(accent)
                }
                setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2)
                setOnClickListener(DialogClickHandler(this@StudyRoomsScreen, this, contentArea, 7))
            }
            proActionHero.addView(quickStudyBtn)

            val hostWrapper = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(12), 0, dpToPx(2))
            }

            val joinPrivateLink = TextView(activity).apply {
                text = "Have a Room Code?"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                background = theme.tintedBackground(activity.tintedColor(accent, 25), 10f)
                setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // RoomDialogAction is built with the container and invoked at once, the same
                    // way as the ActionRunner in the joined-room card.
                    RoomDialogAction(this@StudyRoomsScreen, contentArea, 3)()
                }
            }
            hostWrapper.addView(joinPrivateLink)

            hostWrapper.addView(View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(10), dpToPx(1))
            })

            val createPrivateLink = TextView(activity).apply {
                text = "+ Create Room"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                background = theme.tintedBackground(activity.tintedColor(textColor, 25), 10f)
                setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // This branch is only reached when signed in, so requireGoogleSignIn normally
                    // runs the callback immediately. After a room is created, the callback calls
                    // showRoomsList again on the same container.
                    requireGoogleSignIn("host your co-study space") {
                        showCreateRoomDialog(this@StudyRoomsScreen) { showRoomsList(contentArea) }
                    }
                }
            }
            hostWrapper.addView(createPrivateLink)

            proActionHero.addView(hostWrapper)
            scrollContent.addView(proActionHero)

            // Inline Leaderboard banner
            val lbBanner = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = theme.tintedBackground(activity.tintedColor(textColor, 20), 16f)
                setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(14)
                }
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // Uses the same simulated navigation as the timer panel, here to the
                    // leaderboard item of the bottom navigation.
                    activity.findViewById<View>(R.id.nav_leaderboard)?.performClick()
                }
            }
            lbBanner.addView(TextView(activity).apply {
                text = "🏆"
                textSize = 18f
                setPadding(0, 0, dpToPx(10), 0)
            })

            val lbTextCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            lbTextCol.addView(TextView(activity).apply {
                text = "Global Leaderboard"
                textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
            })
            lbTextCol.addView(TextView(activity).apply {
                text = "See daily rankings & focus streaks"
                textSize = 11f
                alpha = 0.65f
                setTextColor(textColor)
            })
            lbBanner.addView(lbTextCol)

            lbBanner.addView(TextView(activity).apply {
                text = "View Ranks →"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
            })
            scrollContent.addView(lbBanner)
        } else {
            // Sign in prompt
            val promptCard = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = theme.cardBackground(18f)
                setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(14)
                }
            }

            val promptRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            promptRow.addView(TextView(activity).apply {
                text = "👥"
                textSize = 20f
                setPadding(0, 0, dpToPx(10), 0)
            })
            val pmTextCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            pmTextCol.addView(TextView(activity).apply {
                text = "Sign In for Live Study Rooms"
                textSize = 15f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
            })
            pmTextCol.addView(TextView(activity).apply {
                text = "Real-time co-studying is synchronized for signed-in students. Sign in with Google to join rooms, share live status, and climb rankings."
                textSize = 12f
                alpha = 0.75f
                setTextColor(textColor)
                setPadding(0, dpToPx(2), 0, 0)
            })
            promptRow.addView(pmTextCol)
            promptCard.addView(promptRow)

            val signInBtn = TextView(activity).apply {
                text = "Sign in with Google"
                textSize = 13f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setCornerRadius(dpToPx(12).toFloat())
                    setColor(accent)
                }
                setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(10))
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dpToPx(12)
                }
                setOnClickListener {
                    UIUtils.vibrateTick(ctx)
                    // This button appears only when the user is not signed in, so the call
                    // normally opens the sign-in dialog. The empty callback matters only if the
                    // account state changed after this screen was built.
                    requireGoogleSignIn("access study room features") { }
                }
            }
            promptCard.addView(signInBtn)
            scrollContent.addView(promptCard)
        }

        // If there is a recent study room saved, feature a re-join card
        val storedPrefs = activity.getSharedPreferences("studytimer_study_rooms", Context.MODE_PRIVATE)
        val lastJoinedJson = storedPrefs.getString("last_joined_room_json", null)
        val recentRoom = if (lastJoinedJson != null) {
            // code and name are read with getString, which throws when either key is missing. The
            // catch then yields null, and no rejoin card is shown. The other fields fall back to
            // defaults: a missing memberCount becomes 1, a missing category "General", and a
            // missing createdAt the current time.
            try {
                val roomJson = JSONObject(lastJoinedJson)
                StudyRoom(
                    code = roomJson.getString("code"),
                    name = roomJson.getString("name"),
                    creatorName = roomJson.optString("creatorName", "Student"),
                    memberCount = roomJson.optInt("memberCount", 1),
                    category = roomJson.optString("category", "General"),
                    isPrivate = roomJson.optBoolean("isPrivate", false),
                    createdAt = roomJson.optLong("createdAt", System.currentTimeMillis())
                )
            } catch (e: Exception) { null }
        } else null

        // The rejoin card appears only when no room is active, so in browse mode, where a room is
        // active, it stays hidden.
        if (activeRoom == null && recentRoom != null) {
            val reJoinCard = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = theme.cardBackground(24f)
                setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = dpToPx(12)
                }
            }

            val rjTextCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            rjTextCol.addView(TextView(activity).apply {
                text = "RECENT STUDY ROOM"
                textSize = 10f
                letterSpacing = 0.12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
            })
            rjTextCol.addView(TextView(activity).apply {
                text = recentRoom.name
                textSize = 14.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
            })
            rjTextCol.addView(TextView(activity).apply {
                text = "#${recentRoom.code} • ${recentRoom.category}"
                textSize = 11.5f
                alpha = 0.7f
                setTextColor(textColor)
            })
            reJoinCard.addView(rjTextCol)

            reJoinCard.addView(TextView(activity).apply {
                text = "Rejoin"
                textSize = 12.5f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setCornerRadius(dpToPx(12).toFloat())
                    setColor(accent)
                }
                setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
                // Rejoining (RoomCoroutine) joins on the backend, makes the room active and rebuilds
                // the screen, which then opens the joined-room card and starts polling.
                setOnClickListener(RoomJoinClickListener(this@StudyRoomsScreen, recentRoom, contentArea, 1))
            })
            scrollContent.addView(reJoinCard)
        }

        // Category filter scroller
        val selectorLabel = TextView(activity).apply {
            text = "EXPLORE OPEN ROOMS"
            textSize = 12f
            letterSpacing = 0.14f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(accent)
            setPadding(dpToPx(4), dpToPx(4), 0, dpToPx(8))
        }
        scrollContent.addView(selectorLabel)

        // Category chips
        val chipsScroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dpToPx(12)
            }
        }
        val chipsLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        val roomListDiv = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Starts the chip build with row 0 and a columnCount of 6, the size of categories. Each
        // chip gets a CategoryClickListener holding roomListDiv, which links the chips to the list
        // below them.
        buildCategoryChips(chipsLayout, this, roomListDiv, 0, categories.size, activeRoom)
        chipsScroll.addView(chipsLayout)
        scrollContent.addView(chipsScroll)

        // Put list holder in
        scrollContent.addView(roomListDiv)

        // Initiate initial fetch with loading spinner
        showLoadingState(roomListDiv, activeRoom)

        // As in the joined-room branch, the finished scroll view replaces whatever contentArea
        // held before.
        scroll.addView(scrollContent)
        contentArea.removeAllViews()
        contentArea.addView(scroll)
    }

    /**
     * Clears the list holder, shows a centred spinner and starts StudyRoomListRenderer on a new
     * main-thread coroutine. The renderer receives the same container and the active room, so the
     * rest of the list comes from it.
     */
    fun showLoadingState(roomListDiv: LinearLayout, activeRoom: StudyRoom?) {
        roomListDiv.removeAllViews()
        val theme = activity.themeCoordinator
        val isDark = theme.isDark()
        val accent = theme.accentColor
        val textColor = theme.textColor

        // Show progress bar
        roomListDiv.addView(ProgressBar(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, dpToPx(24), 0, dpToPx(24))
            }
        })

        // This scope is not tied to any lifecycle. A fetch that finishes after the screen is gone
        // still writes into the detached roomListDiv. Quick chip taps can also run overlapping
        // fetches; only the one for the chip selected last fills the list.
        CoroutineScope(Dispatchers.Main).launch {
            StudyRoomListRenderer(this@StudyRoomsScreen, roomListDiv, activeRoom, accent, isDark, accent).render()
        }
    }

    /**
     * Loads a room's members and redraws them in listTarget, updating the title count and the
     * status chip as well. With isSilentPing false, the list first shows a placeholder. With true,
     * the old cards stay until the new ones are ready, which suits the five-second poll.
     */
    fun refreshStudyPartners(
        room: StudyRoom,
        listTarget: LinearLayout,
        titleLabel: TextView,
        statusLabel: TextView,
        isSilentPing: Boolean
    ) {
        val theme = activity.themeCoordinator
        val isDark = theme.isDark()
        val textColor = theme.textColor

        // Each call starts its own coroutine on Dispatchers.Main, outside any lifecycle.
        // Overlapping calls, such as a manual refresh during a poll, each clear and refill
        // listTarget, and the one whose fetch finishes last decides what is shown.
        CoroutineScope(Dispatchers.Main).launch {
            if (!isSilentPing) {
                listTarget.removeAllViews()
                listTarget.addView(TextView(activity).apply {
                    text = "🔍 Looking for peers..."
                    textSize = 11.5f
                    alpha = 0.6f
                    setTextColor(textColor)
                    setPadding(dpToPx(4), dpToPx(10), 0, dpToPx(4))
                })
            }

            // The user first, then members who are studying (MonthBucketComparator over SortComparator key 1).
            val participants = StudyRoomStore.fetchRoomMembers(activity, room.code).sortedWith(MonthBucketComparator(SortComparator(1)))
            // The list is cleared only after the fetch, so old cards are swapped for new ones in a
            // single main-thread pass.
            listTarget.removeAllViews()

            // With no members, the status chip is hidden and an empty-room prompt replaces the
            // list.
            if (participants.isEmpty()) {
                statusLabel.visibility = View.GONE
                listTarget.addView(TextView(activity).apply {
                    text = "Empty room! Start your session below to create a ping."
                    textSize = 11.5f
                    alpha = 0.55f
                    setTextColor(textColor)
                    setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(12))
                })
            } else {
                // Both labels use the same count. For example, three members give "Study Partners
                // (3)" and "3 online".
                titleLabel.text = "Study Partners (${participants.size})"
                statusLabel.text = "${participants.size} online"
                statusLabel.visibility = View.VISIBLE

                participants.forEach { partner ->
                    val partnerCard = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        // Dark themes get a slightly stronger tint on each card, 18 instead of 14.
                        background = theme.tintedBackground(activity.tintedColor(textColor, if (isDark) 18 else 14), 12f)
                        setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
                        layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                            bottomMargin = dpToPx(8)
                        }
                    }
                    // The user's own card gets no click listener, so the member dialog with its
                    // nudges cannot be opened for oneself.
                    if (!partner.isSelf) partnerCard.setOnClickListener { showMemberDialog(partner) }
                    partnerCard.addView(createAvatar(partner, dpToPx(28)))
                    partnerCard.addView(TextView(activity).apply {
                        text = partner.name
                        textSize = 12.5f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(textColor)
                        setPadding(dpToPx(10), 0, 0, 0)
                    })
                    listTarget.addView(partnerCard)
                }
            }
        }
    }

    /**
     * Makes a round avatar label for a member. The label is member.avatar if it is not blank;
     * otherwise it is the first character of the name, upper-cased with Locale.ROOT, so the result
     * does not depend on the device language. If the name is empty too, the label is "S". The
     * circle colour comes from AvatarLoader, keyed by the member's name.
     */
    fun createAvatar(member: RoomMember, sizePx: Int): TextView {
        var label = member.avatar
        if (label.isBlank()) {
            label = member.name.take(1).uppercase(Locale.ROOT)
            if (label.isEmpty()) {
                label = "S"
            }
        }
        val view = TextView(activity)
        view.text = label
        // Dividing by density turns the pixel size back into roughly dp, and 40% of that becomes
        // the text size in sp. At density 3, a 28 dp avatar is 84 px, giving 84 / 3 × 0.4 = 11.2
        // sp; a 48 dp one gives 19.2 sp. A 20 dp avatar would give 8 sp, which is below the floor,
        // so 11 sp is used.
        val textSp = sizePx / density * 0.4f
        view.textSize = if (textSp < 11f) 11f else textSp
        view.typeface = Typeface.DEFAULT_BOLD
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(AvatarLoader.getAvatarColor(member.name))
        view.background = circle
        // Width and height are both sizePx, so the oval drawable renders as a circle.
        view.layoutParams = FrameLayout.LayoutParams(sizePx, sizePx, Gravity.CENTER)
        return view
    }

    /** A room member's card: what they study, and nudges to send them (addDialogAction). */
    fun showMemberDialog(member: RoomMember) {
        // Shows an untitled dialog with the member's avatar, a status line and two nudge buttons.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val theme = activity.themeCoordinator
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = theme.dialogBackground(20f)
            setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(16))
        }
        box.addView(createAvatar(member, dpToPx(48)))
        box.addView(TextView(activity).apply {
            // A studying member gets two lines: the name, then "Studying" with currentSubject and
            // the minutes studied today, joined by a bullet. A member who is not studying shows
            // "Resting" in place of the subject.
            text = "${member.name}\n${if (member.isStudying) "Studying ${member.currentSubject}" else "Resting"} • ${member.elapsedMinutesToday} min today"
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(theme.textColor)
            setPadding(0, dpToPx(10), 0, dpToPx(14))
        })
        val row = LinearLayout(activity)
        // The two buttons share the row equally. Each one closes the dialog and sends its fixed
        // message to this member.
        addDialogAction(this, row, theme.textColor, theme.accentColor, dialog, member, "👋 Nudge", "Keep going, you've got this!")
        addDialogAction(this, row, theme.textColor, 0xFF10B981.toInt(), dialog, member, "📚 Study now", "Join me for a focus session?")
        box.addView(row, LinearLayout.LayoutParams(-1, -2))
        dialog.setContentView(box)
        // The transparent window background lets the rounded dialogBackground show its corners
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    // Runs the action right away for signed-in users, otherwise asks them to sign in
    fun requireGoogleSignIn(actionLabel: String, onSignedIn: () -> Unit) {
        // Signed-in users who are not guests skip the dialog entirely, and the callback runs
        // synchronously before this method returns.
        if (FocusTimeline.isLoggedIn(activity) && !FocusTimeline.isGuest(activity)) {
            onSignedIn()
            return
        }

        // In this path, the method itself never calls onSignedIn. The Profile and Sign in buttons
        // both go through SignInPromptClickListener, with kinds 1 and 0, and Cancel only dismisses
        // the dialog.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val theme = activity.themeCoordinator
        val isDark = theme.isDark()
        val accent = theme.accentColor
        val textColor = theme.textColor

        val rootBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = theme.cardBackground(20f)
            setPadding(dpToPx(22), dpToPx(24), dpToPx(22), dpToPx(20))
        }

        rootBox.addView(TextView(activity).apply {
            text = "Google Account Required"
            textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(textColor)
        })

        rootBox.addView(TextView(activity).apply {
            text = "Study Rooms are synchronized live for registered students. Sign in with Google to $actionLabel, co-study with friends, and appear on leaderboards."
            textSize = 13f
            setTextColor(if (isDark) 0xFF94A3B8.toInt() else 0xFF64748B.toInt())
            setLineSpacing(dpToPx(2).toFloat(), 1.15f)
            setPadding(0, dpToPx(8), 0, dpToPx(18))
        })

        val footerBtns = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        footerBtns.addView(TextView(activity).apply {
            text = "Cancel"
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(textColor)
            alpha = 0.7f
            setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
            setOnClickListener { dialog.dismiss() }
        })

        footerBtns.addView(TextView(activity).apply {
            text = "Profile"
            textSize = 13f
            setTextColor(accent)
            setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
            setOnClickListener(SignInPromptClickListener(dialog, this@StudyRoomsScreen, 1))
        })

        footerBtns.addView(TextView(activity).apply {
            text = "Sign in with Google"
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setCornerRadius(dpToPx(12).toFloat())
                setColor(accent)
            }
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
            setOnClickListener(SignInPromptClickListener(dialog, this@StudyRoomsScreen, 0))
        })

        rootBox.addView(footerBtns)
        dialog.setContentView(rootBox)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is fixed at 320 dp wide, for example 880 px at density 2.75, and its height
        // wraps the content.
        dialog.window?.setLayout(dpToPx(320), LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Truncates toward zero. For example, 12 dp at density 2.75 is 33 px, and 1 dp at density
     * 2.625 becomes 2 px.
     */
    fun dpToPx(dp: Int): Int = (dp * density).toInt()

    /**
     * Creates a room from the create dialog (DialogActionListener 1; [category] is its chosen category) and closes the dialog.
     * The listener sends a passcode only while its flag is set, so the flag is the dialog's private choice.
     */
    fun createRoom(name: String, category: Any?, isPrivate: Boolean, password: String?, dialog: Dialog, onCreated: () -> Unit, button: View) {
        // The cast takes the Ref element's value. A null category falls back to "General", and a
        // null password becomes an empty string. The dialog is dismissed as soon as
        // StudyRoomStore.createRoom returns.
        StudyRoomStore.createRoom(activity, name, category as String? ?: "General", isPrivate, password ?: "", onCreated)
        dialog.dismiss()
    }

    companion object {
        /** Job that periodically refreshes the partners of the active room. */
        @JvmField
        var pendingJob: Job? = null

        @JvmStatic
        fun showCreateRoomDialog(screen: StudyRoomsScreen, onCreated: () -> Unit) {
            val activity = screen.activity
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val theme = activity.themeCoordinator
            val isDark = theme.isDark()
            val accent = theme.accentColor
            val textColor = theme.textColor

            val layoutPanel = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = theme.dialogBackground(24f)
                setPadding(screen.dpToPx(22), screen.dpToPx(20), screen.dpToPx(22), screen.dpToPx(20))
            }

            layoutPanel.addView(TextView(activity).apply {
                text = "CREATE STUDY ROOM"
                textSize = 11.5f
                letterSpacing = 0.12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(accent)
                setPadding(0, 0, 0, screen.dpToPx(10))
            })

            // Name input
            val nameInput = EditText(activity).apply {
                hint = "e.g. Physics Finals Prep"
                setHintTextColor(if (isDark) 0xFF64748B.toInt() else 0xFF94A3B8.toInt())
                setTextColor(textColor)
                textSize = 15f
                background = GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(12).toFloat())
                    setColor(if (isDark) 0xFF1E293B.toInt() else 0xFFF1F5F9.toInt())
                    setStroke(screen.dpToPx(1), accent)
                }
                setPadding(screen.dpToPx(14), screen.dpToPx(12), screen.dpToPx(14), screen.dpToPx(12))
            }
            layoutPanel.addView(nameInput)

            layoutPanel.addView(TextView(activity).apply {
                text = "Select Category"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                setPadding(0, screen.dpToPx(12), 0, screen.dpToPx(6))
            })

            // Room creation starts as "General".
            val selectedRoomCategory = Ref.ObjectRef<String>().apply { element = "General" }
            // The chips get their own horizontal scroller, so all five fit even on narrow screens.
            val chipsScroll = HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
            }
            val categoryChips = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            // The chip builder receives the Ref cell itself, so each pick is visible to the Create
            // Room listener without any further callback.
            buildCategoryFilterChips(categoryChips, screen, selectedRoomCategory, textColor, accent)
            chipsScroll.addView(categoryChips)
            layoutPanel.addView(chipsScroll)

            // Public / Private Toggle
            layoutPanel.addView(TextView(activity).apply {
                text = "Room Visibility"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                setPadding(0, screen.dpToPx(12), 0, screen.dpToPx(6))
            })

            // The toggle starts as public. updateVisibilityOption must run once before the first show
            // so that the selected highlight and the helper text match this starting value.
            val isPrivate = Ref.BooleanRef()
            val visibilityToggleLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                background = theme.cardBackground(24f)
                setPadding(screen.dpToPx(3), screen.dpToPx(3), screen.dpToPx(3), screen.dpToPx(3))
            }

            val publicBtnText = TextView(activity).apply {
                text = "Public Room"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, screen.dpToPx(8), 0, screen.dpToPx(8))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            val privateBtnText = TextView(activity).apply {
                text = "Private Room"
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, screen.dpToPx(8), 0, screen.dpToPx(8))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            visibilityToggleLayout.addView(publicBtnText)
            visibilityToggleLayout.addView(privateBtnText)
            layoutPanel.addView(visibilityToggleLayout)

            val toggleTextHelper = TextView(activity).apply {
                // This starting text is replaced by updateVisibilityOption before the dialog is
                // shown.
                text = "Open to everyone in Explore. Anyone can join freely."
                textSize = 11.5f
                setTextColor(if (isDark) 0xFF94A3B8.toInt() else 0xFF64748B.toInt())
                setPadding(screen.dpToPx(2), screen.dpToPx(6), screen.dpToPx(2), screen.dpToPx(4))
            }
            layoutPanel.addView(toggleTextHelper)

            // Passcode section, only shown for private rooms
            val passcodeSection = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Starts hidden; updateVisibilityOption shows it only while the private option is
                // selected.
                visibility = View.GONE
                setPadding(0, screen.dpToPx(4), 0, 0)
            }

            val passcodeInput = EditText(activity).apply {
                hint = "Optional Passcode (e.g. 1234)"
                setHintTextColor(if (isDark) 0xFF64748B.toInt() else 0xFF94A3B8.toInt())
                setTextColor(textColor)
                textSize = 14f
                background = GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(12).toFloat())
                    setColor(if (isDark) 0xFF1E293B.toInt() else 0xFFF1F5F9.toInt())
                    setStroke(screen.dpToPx(1), activity.tintedColor(accent, 40))
                }
                setPadding(screen.dpToPx(14), screen.dpToPx(10), screen.dpToPx(14), screen.dpToPx(10))
                layoutParams = LinearLayout.LayoutParams(-1, -2)
            }
            passcodeSection.addView(passcodeInput)

            passcodeSection.addView(TextView(activity).apply {
                text = "Leave empty if anyone with the 6-character room code can enter. Your study time still counts toward the leaderboard!"
                textSize = 11f
                setTextColor(if (isDark) 0xFF94A3B8.toInt() else 0xFF64748B.toInt())
                setPadding(screen.dpToPx(2), screen.dpToPx(4), screen.dpToPx(2), 0)
            })
            layoutPanel.addView(passcodeSection)

            updateVisibilityOption(isPrivate, publicBtnText, privateBtnText, accent, toggleTextHelper, passcodeSection, screen, textColor, isDark)
            // Both buttons' listeners get the same Ref cell and the same views. They differ only
            // in the last argument: 0 on the public button, 1 on the private one.
            publicBtnText.setOnClickListener(FlagToggleListener(isPrivate, publicBtnText, privateBtnText, accent, toggleTextHelper, passcodeSection, screen, textColor, isDark, 0))
            privateBtnText.setOnClickListener(FlagToggleListener(isPrivate, publicBtnText, privateBtnText, accent, toggleTextHelper, passcodeSection, screen, textColor, isDark, 1))

            val footerActions = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, screen.dpToPx(18), 0, 0)
            }

            footerActions.addView(TextView(activity).apply {
                text = "Cancel"
                textSize = 14f
                setTextColor(textColor)
                alpha = 0.7f
                setPadding(screen.dpToPx(14), screen.dpToPx(10), screen.dpToPx(14), screen.dpToPx(10))
                setOnClickListener { dialog.dismiss() }
            })

            footerActions.addView(TextView(activity).apply {
                text = "Create Room"
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(12).toFloat())
                    setColor(accent)
                }
                setPadding(screen.dpToPx(18), screen.dpToPx(10), screen.dpToPx(18), screen.dpToPx(10))
                // A name is the only required field; the button stays disabled once a room is on its way.
                @Suppress("UNCHECKED_CAST")
                setOnClickListener(DialogActionListener(nameInput, screen, isPrivate, passcodeInput, selectedRoomCategory as Ref.ObjectRef<Any?>, dialog, onCreated))
            })

            layoutPanel.addView(footerActions)
            dialog.setContentView(layoutPanel)
            val window = dialog.window
            if (window != null) {
                // -1 is MATCH_PARENT, so this dialog spans the screen width, unlike the sign-in
                // dialog, which is fixed at 320 dp.
                window.setLayout(-1, LinearLayout.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.show()
        }

        /** Shows the public or private choice of the create dialog (FlagToggleListener sets it). */
        fun updateVisibilityOption(isPrivate: Ref.BooleanRef, publicBtnText: TextView, privateBtnText: TextView, accent: Int, toggleTextHelper: TextView,
                                   passcodeSection: LinearLayout, screen: StudyRoomsScreen, textColor: Int, isDark: Boolean) {
            // In the public state, the public button gets the accent pill and white text, the
            // private button loses its background, and the passcode field is hidden. The early
            // return means the private styling below runs only when the flag is true.
            if (!isPrivate.element) {
                publicBtnText.setTextColor(Color.WHITE)
                publicBtnText.background = GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(10).toFloat())
                    setColor(accent)
                }
                privateBtnText.setTextColor(textColor)
                privateBtnText.background = null
                toggleTextHelper.text = "Open to everyone in Explore. Anyone can join and study with you."
                passcodeSection.visibility = View.GONE
                return
            }
            publicBtnText.setTextColor(textColor)
            publicBtnText.background = null
            privateBtnText.setTextColor(Color.WHITE)
            privateBtnText.background = GradientDrawable().apply {
                setCornerRadius(screen.dpToPx(10).toFloat())
                setColor(if (isDark) 0xFF7C3AED.toInt() else 0xFF6D28D9.toInt())
            }
            toggleTextHelper.text = "Hidden from Explore. Only friends with your room code can join. Your study time counts on the leaderboard, but the room stays private."
            // Only the private state shows the passcode field. Switching back to public hides the
            // field without clearing what was typed.
            passcodeSection.visibility = View.VISIBLE
        }

        // Each click (CategoryClickListener) rebuilds every chip, so exactly one chip shows the
        // selected style. The chips sit in one scrolling row; rowIndex and columnCount are kept
        // for the click to hand back.
        @JvmStatic
        fun buildCategoryChips(categoryRow: LinearLayout, owner: StudyRoomsScreen, listContainer: LinearLayout, rowIndex: Int, columnCount: Int, activeRoom: StudyRoom?) {
            // Builds one chip per entry in categories, styled by comparing each with
            // owner.selectedCategory.
            val activity = owner.activity
            val theme = activity.themeCoordinator
            val accent = theme.accentColor
            val textColor = theme.textColor
            // Clearing the row first means a repeated call on the same row still leaves exactly
            // six chips.
            categoryRow.removeAllViews()
            owner.categories.forEach { cat ->
                val isSelected = owner.selectedCategory == cat
                val chip = TextView(activity).apply {
                    text = cat
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(if (isSelected) Color.WHITE else textColor)
                    background = if (isSelected) {
                        GradientDrawable().apply {
                            setCornerRadius(owner.dpToPx(14).toFloat())
                            setColor(accent)
                        }
                    } else {
                        theme.tintedBackground(activity.tintedColor(textColor, 25), 14f)
                    }
                    setPadding(owner.dpToPx(14), owner.dpToPx(7), owner.dpToPx(14), owner.dpToPx(7))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { rightMargin = owner.dpToPx(8) }

                    // Each chip's listener receives its category, the list holder, the active room
                    // and this row. rowIndex and columnCount are passed through unchanged.
                    setOnClickListener(CategoryClickListener(owner, cat, listContainer, activeRoom, categoryRow, rowIndex, columnCount))
                }
                categoryRow.addView(chip)
            }
        }

        // The create-room dialog's category chips; a tap (OptionClickListener) picks one and
        // rebuilds the row. "All" is a filter, not a category a room can have.
        @JvmStatic
        fun buildCategoryFilterChips(categoryChipRow: LinearLayout, screen: StudyRoomsScreen, selectedCategory: Ref.ObjectRef<String>, textColor: Int, accent: Int) {
            val activity = screen.activity
            val theme = activity.themeCoordinator
            categoryChipRow.removeAllViews()
            // Filtering out "All" leaves five chips. The one equal to the Ref's current element
            // gets the accent style, and the dialog starts with "General" selected.
            screen.categories.filter { it != "All" }.forEach { cat ->
                val isSelected = selectedCategory.element == cat
                categoryChipRow.addView(TextView(activity).apply {
                    text = cat
                    textSize = 11.5f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(if (isSelected) Color.WHITE else textColor)
                    background = if (isSelected) {
                        GradientDrawable().apply {
                            setCornerRadius(screen.dpToPx(12).toFloat())
                            setColor(accent)
                        }
                    } else {
                        theme.tintedBackground(activity.tintedColor(textColor, 25), 12f)
                    }
                    setPadding(screen.dpToPx(12), screen.dpToPx(6), screen.dpToPx(12), screen.dpToPx(6))
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = screen.dpToPx(6) }
                    // The listener receives the shared Ref and this row, so a tap can store the
                    // category and rebuild the row with the new highlight.
                    setOnClickListener(OptionClickListener(selectedCategory, cat, categoryChipRow, screen, textColor, accent))
                })
            }
        }

        @JvmStatic
        fun renderTab(contentArea: FrameLayout, screen: StudyRoomsScreen, roomsTab: TextView, leaderboardTab: TextView) {
            // Clears contentArea, restyles both tabs, then draws the tab named by screen.tab. Any
            // value other than ROOMS draws the leaderboard.
            contentArea.removeAllViews()
            updateTabStyles(screen, roomsTab, leaderboardTab)
            if (screen.tab == RoomTab.ROOMS) {
                screen.showRoomsList(contentArea)
                return
            }
            screen.showLeaderboard(contentArea)
        }

        @JvmStatic
        fun updateTabStyles(screen: StudyRoomsScreen, roomsTab: TextView, leaderboardTab: TextView) {
            val activity = screen.activity
            val accent = activity.themeCoordinator.accentColor
            // Only the selected tab gets the accent pill, white text and full opacity. The other
            // has no background, theme text colour and alpha 0.65. The leaderboard tab below
            // follows the same rule.
            roomsTab.background = if (screen.tab == RoomTab.ROOMS) {
                GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(16).toFloat())
                    setColor(accent)
                }
            } else null
            roomsTab.setTextColor(if (screen.tab == RoomTab.ROOMS) Color.WHITE else activity.themeCoordinator.textColor)
            roomsTab.alpha = if (screen.tab == RoomTab.ROOMS) 1f else 0.65f

            leaderboardTab.background = if (screen.tab == RoomTab.LEADERBOARD) {
                GradientDrawable().apply {
                    setCornerRadius(screen.dpToPx(16).toFloat())
                    setColor(accent)
                }
            } else null
            leaderboardTab.setTextColor(if (screen.tab == RoomTab.LEADERBOARD) Color.WHITE else activity.themeCoordinator.textColor)
            leaderboardTab.alpha = if (screen.tab == RoomTab.LEADERBOARD) 1f else 0.65f
        }

        // Adds one equally weighted action button for a room member to a dialog row
        @JvmStatic
        fun addDialogAction(
            screen: StudyRoomsScreen,
            row: LinearLayout,
            textColor: Int,
            tintColor: Int,
            dialog: Dialog,
            member: RoomMember,
            label: String,
            message: String
        ) {
            val activity = screen.activity
            // Each button has zero width and weight 1 with 3 dp side margins, so however many are
            // added, they share the row equally.
            val view = TextView(activity).apply {
                text = label
                textSize = 12f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(textColor)
                background = activity.themeCoordinator.tintedBackground(activity.tintedColor(tintColor, 30), 10f)
                setPadding(screen.dpToPx(10), screen.dpToPx(8), screen.dpToPx(10), screen.dpToPx(8))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(screen.dpToPx(3), 0, screen.dpToPx(3), 0)
                }
                gravity = Gravity.CENTER
                setOnClickListener {
                    // The dialog closes first, then the fixed message goes to
                    // StudyRoomStore.sendNudge for this member. The button changes nothing else on
                    // the screen.
                    dialog.dismiss()
                    StudyRoomStore.sendNudge(activity, member, message)
                }
            }
            row.addView(view)
        }
    }
}
