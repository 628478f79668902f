/*
 * Builds and redraws the leaderboard inside a host container. show lays out a title, one chip per
 * Period and a list under pull-to-refresh, then draws loading rows and starts background syncs and
 * fetches. render(list) rebuilds the list from the shared state period, entries, placeholder and
 * isFullView, while refreshList and render(list, isSilent, force) start new fetches. Rows open
 * showProfileDialog, whose buttons lead to cheers and head-to-head, and addCheerButton posts a
 * cheer through StudyRoomStore. Every coroutine runs in the activity's lifecycleScope.
 */
package app.ui2

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorberix.JAI.LeaderboardEntry
import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * The leaderboard: period chips over the ranked list, compact (top five) in the rooms panel and
 * whole in the LEADERBOARD panel; pull to refresh, and a silent refresh every 15 s.
 */
class LeaderboardView(val activity: MainActivity) {
    /**
     * The period whose chip is highlighted and whose label the profile dialog shows.
     */
    var period: Period = Period.DAILY
    /**
     * The ranking as last drawn; render shows all of it in the full view and only its first five
     * otherwise.
     */
    var entries: List<LeaderboardEntry> = emptyList()
    /** True while the loading rows show, before the first answer. */
    var placeholder: Boolean = false
    /** Whether the rows have had their entry animation; a new period's rows play it again. */
    var animationPlayed: Boolean = false
    /**
     * The pulse started by the last loading render; each loading render replaces the reference.
     */
    var shimmerAnimator: Animator? = null
    /**
     * Loading rows faded together by the pulse's update listener; each loading render adds three.
     */
    val shimmerViews: MutableList<View> = mutableListOf()
    /**
     * Set by show; decides whether render trims the list to five rows and adds the link to the
     * LEADERBOARD panel.
     */
    private var isFullView = false

    fun dp(value: Int): Int = activity.dp(value)

    /**
     * Every label here starts in the theme's text colour; bold switches the face to
     * sans-serif-medium.
     */
    private fun text(value: String, sizeSp: Float, bold: Boolean = false): TextView = TextView(activity).apply {
        text = value
        textSize = sizeSp
        setTextColor(activity.themeCoordinator.textColor)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    /**
     * Adds the whole board to [container] and starts its fetches; the chips, list and refresh
     * layout made here belong to this call.
     */
    fun show(container: FrameLayout, isFullView: Boolean) {
        this.isFullView = isFullView
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        column.addView(text("🏆 Global Leaderboard", 18f, true))
        val chips = LinearLayout(activity).apply { setPadding(0, dp(8), 0, dp(8)) }
        // Chips are added in Period.values() order, and styleChips relies on this to match child i
        // with period i.
        Period.values().forEach { p ->
            chips.addView(text(p.label, 12.5f, true).apply {
                setPadding(dp(14), dp(6), dp(14), dp(6))
                // styleChips runs after the handler, so the highlight follows whatever period the
                // handler leaves set.
                setOnClickListener { v -> DialogClickHandler(this@LeaderboardView, p, list, 13).onClick(v); styleChips(chips) }
            })
        }
        // Styled before any click, so the current period shows as selected at once.
        styleChips(chips)
        column.addView(chips)
        column.addView(list)
        val swipe = SwipeRefreshLayout(activity)
        // SwipeRefreshLayout takes a single child, so the column sits inside a ScrollView that is
        // that child.
        swipe.addView(ScrollView(activity).apply { addView(column) })
        swipe.setOnRefreshListener(LeaderboardListener(this, list, swipe))
        container.addView(swipe, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Loading rows come first: render(list) draws three pulsing bars instead of stale or empty
        // entries.
        placeholder = true
        render(list)
        // The sync finishes before the forced, non-silent refresh starts, so the fetched list can
        // include this user's time.
        activity.lifecycleScope.launch {
            PeriodicLeaderboardSync(this@LeaderboardView, list).run()
            // Fresh from the backend, which now holds the user's own time.
            refreshList(list, false, true)
        }
        activity.lifecycleScope.launch { PeriodicLeaderboardSync(list, this@LeaderboardView).run() }
    }

    /**
     * The selected chip gets white text on an accent pill of radius 14; the others keep the theme
     * text colour and no background.
     */
    private fun styleChips(chips: LinearLayout) {
        val accent = activity.themeCoordinator.accentColor
        Period.values().forEachIndexed { i, p ->
            val chip = chips.getChildAt(i) as TextView
            val selected = p == period
            chip.setTextColor(if (selected) Color.WHITE else activity.themeCoordinator.textColor)
            chip.background = if (selected) activity.themeCoordinator.roundedBackground(accent, 14f) else null
        }
    }

    /** Runs one fetch (LeaderboardRefresher) and redraws [list] with it. */
    fun refreshList(list: LinearLayout, isSilent: Boolean, force: Boolean, onComplete: (() -> Unit)? = null) {
        // Launched in the activity's lifecycleScope, so the fetch is cancelled when the activity
        // is destroyed; the caller does not wait for it.
        activity.lifecycleScope.launch { LeaderboardRefresher(list, onComplete, this@LeaderboardView, isSilent, force).run() }
    }

    /** Runs one step of a pull to refresh. */
    fun launch(step: RefreshSuspendLambda) {
        // Each step runs as its own coroutine, so the refresh listener returns without waiting for
        // it.
        activity.lifecycleScope.launch { step() }
    }

    suspend fun fetchEntries(force: Boolean): Result<List<LeaderboardEntry>> = requestSession(force)

    /** Draws the list as it stands, then fetches it anew ([isSilent]: no loading rows, [force]: past the 15 s cache). */
    fun render(list: LinearLayout, isSilent: Boolean, force: Boolean) {
        // The current entries stay on screen while the new fetch runs.
        render(list)
        refreshList(list, isSilent, force)
    }

    /** Draws the entries, with the rows' entry animation the first time after a period switch. */
    fun showEntries(list: LinearLayout) {
        // Cleared before drawing, or render would draw the loading bars again.
        placeholder = false
        render(list)
        // The animation plays once until the flag is reset; later redraws appear without motion.
        if (animationPlayed) return
        animationPlayed = true
        // Every child is animated, the join card and link included. Child i waits i × 40 ms and
        // rises 12 dp over 220 ms, so the fifth child (i = 4) starts at 160 ms and settles at 380
        // ms.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            row.alpha = 0f
            row.translationY = dp(12).toFloat()
            row.animate().alpha(1f).translationY(0f).setStartDelay(i * 40L).setDuration(220L).start()
        }
    }

    fun render(list: LinearLayout) {
        // The list is rebuilt from scratch on every call, so each branch below only adds views.
        list.removeAllViews()
        val textColor = activity.themeCoordinator.textColor
        // When the user is not taking part, the join card sits above whatever follows, whether
        // loading bars or rows.
        if (!FeatureFlags.isLeaderboardParticipating(activity)) {
            list.addView(text("🏆 Join the leaderboard", 14f, true).apply {
                setTextColor(activity.themeCoordinator.accentColor)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setOnClickListener(GoalDialogClickListener2(this@LeaderboardView, 6, list))
            })
        }
        if (placeholder) {
            // Three 52 dp bars in a tint of the text colour.
            repeat(3) {
                val row = View(activity).apply { background = activity.themeCoordinator.tintedBackground(textColor, 12f) }
                list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { bottomMargin = dp(8) })
                shimmerViews.add(row)
            }
            // Alpha swings from 0.4 to 1 and back, 700 ms each way. repeatCount 10 gives 11
            // passes, about 7.7 s, after which the pulse stops on its own.
            shimmerAnimator = ValueAnimator.ofFloat(0.4f, 1f).apply {
                duration = 700L
                repeatCount = 10
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener { a -> shimmerViews.forEach { it.alpha = a.animatedValue as Float } }
                start()
            }
            // While loading, nothing else is drawn, not even the empty-state message.
            return
        }
        if (entries.isEmpty()) {
            list.addView(text("No study time on the board yet. Start a focus session to climb the ranks!", 13f).apply {
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(24), dp(12), dp(24))
            })
            return
        }
        // In the compact view with 12 entries, five rows are drawn and the link below is added.
        val shown = if (isFullView) entries else entries.take(5)
        shown.forEach { entry ->
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = activity.themeCoordinator.cardBackground(14f)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setOnClickListener(LeaderboardEntryClickListener(this@LeaderboardView, entry, 0))
            }
            // Ranks 1 to 3 get a medal and any other rank shows as #rank; the fixed 40 dp width
            // keeps the names aligned.
            row.addView(text(if (entry.rank in 1..3) listOf("🥇", "🥈", "🥉")[entry.rank - 1] else "#${entry.rank}", 14f, true),
                LinearLayout.LayoutParams(dp(40), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(photoAvatar(entry, dp(32)))
            // The user's own row is matched by device id and gets "(You)" and a bold name.
            val you = LeaderboardSession.isCurrentUser(entry, activity)
            // Weight 1 gives the name the leftover width, which pushes the time to the right edge.
            row.addView(text(entry.userName + if (you) " (You)" else "", 14f, you).apply { setPadding(dp(10), 0, 0, 0) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(text(LeaderboardSession.formatDuration(entry.totalSeconds), 13.5f, true))
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        // Only the compact view can leave entries out, so the link never appears in the full view.
        if (shown.size < entries.size) {
            list.addView(text("See full leaderboard →", 13f, true).apply {
                setTextColor(activity.themeCoordinator.accentColor)
                setPadding(dp(4), dp(8), dp(4), dp(8))
                setOnClickListener { activity.navigateToPanel(Screen.LEADERBOARD) }
            })
        }
    }

    /** The entry's avatar; the user's own shows their profile photo over the initial once it has loaded (LoadBitmapCoroutine). */
    fun photoAvatar(entry: LeaderboardEntry, sizePx: Int): View {
        // The initial is built first so it can be returned alone or sit beneath the photo.
        val initial = avatarView(entry, sizePx, activity.themeCoordinator.accentColor)
        val photo = File(activity.filesDir, SettingsScreen.AVATAR_FILE)
        // Only this user's row can have a photo, and only when the avatar file exists.
        if (!LeaderboardSession.isCurrentUser(entry, activity) || !photo.exists()) return initial
        val image = ImageView(activity).apply { visibility = View.GONE; scaleType = ImageView.ScaleType.CENTER_CROP }
        // Decoding runs on Dispatchers.IO. The ImageView starts out GONE, so the initial shows
        // until the photo has loaded.
        activity.lifecycleScope.launch(Dispatchers.IO) { LoadBitmapCoroutine(this@LeaderboardView, photo.absolutePath, sizePx, image, initial).run() }
        return FrameLayout(activity).apply {
            addView(initial, FrameLayout.LayoutParams(sizePx, sizePx))
            addView(image, FrameLayout.LayoutParams(sizePx, sizePx))
        }
    }

    /** A circle of [color] with the first letter of the entry's name (the user's own when null). */
    fun avatarView(entry: LeaderboardEntry?, sizePx: Int, color: Int): TextView {
        // A null entry means this user, whose name comes from the stored profile.
        val name = entry?.userName ?: loadUserProfile(activity).displayName
        return TextView(activity).apply {
            // An empty name gives "S", so the circle is never blank.
            text = name.take(1).uppercase().ifEmpty { "S" }
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        }
    }

    /** A row's profile: rank, name and time in the current period. */
    fun showProfileDialog(entry: LeaderboardEntry) {
        val dialog = Dialog(activity)
        // No title bar; the box below is the dialog's whole content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = activity.themeCoordinator.dialogBackground(20f)
            setPadding(dp(22), dp(22), dp(22), dp(18))
        }
        box.addView(avatarView(entry, dp(56), activity.themeCoordinator.accentColor))
        box.addView(text(entry.userName, 18f, true).apply { setPadding(0, dp(10), 0, dp(4)) })
        // The label comes from the current period, since an entry holds no period of its own; 3725
        // s reads "1h 02m".
        box.addView(text("Rank #${entry.rank} · ${period.label}: ${LeaderboardSession.formatDuration(entry.totalSeconds)}", 13.5f))
        // The subject line appears only when one was sent; fetchLeaderboard stores an empty string
        // otherwise.
        if (entry.subject.isNotEmpty()) box.addView(text("Studying ${entry.subject}", 12.5f))
        box.addView(text("👤 Profile & cheers", 14f, true).apply {
            setTextColor(activity.themeCoordinator.accentColor)
            setPadding(dp(16), dp(14), dp(16), 0)
            // Whole minutes are taken from the period's seconds, for example 3725 s → 62, and
            // isStudying is always false here.
            setOnClickListener(GoalDialogClickListener2(this@LeaderboardView, 2, PartnerEntry(entry.userId, entry.userName, entry.totalSeconds / 60,
                entry.subject, false, LeaderboardSession.isCurrentUser(entry, activity))))
        })
        box.addView(text("⚔ Head-to-head", 14f, true).apply {
            setTextColor(activity.themeCoordinator.accentColor)
            setPadding(dp(16), dp(14), dp(16), 0)
            setOnClickListener(DialogClickHandler(dialog, this@LeaderboardView, entry, 12))
        })
        box.addView(text("Close", 14f, true).apply {
            setTextColor(activity.themeCoordinator.accentColor)
            setPadding(dp(16), dp(14), dp(16), dp(4))
            setOnClickListener(CloseButtonClickListener(dialog, 22))
        })
        dialog.setContentView(box)
        dialog.show()
    }

    /** A circle with the first letter of the partner's name. */
    fun initialsAvatar(entry: PartnerEntry, sizePx: Int): TextView =
        avatarView(null, sizePx, activity.themeCoordinator.accentColor).apply { text = entry.displayName.take(1).uppercase().ifEmpty { "S" } }

    companion object {
        /** A cheer button in [row]: sends [message] to the partner, then closes the profile. */
        @JvmStatic
        fun addCheerButton(controller: LeaderboardView, row: LinearLayout, textColor: Int, accent: Int, dialog: Dialog, entry: PartnerEntry, label: String, message: String) {
            // @JvmStatic makes this callable from Java as a static method; everything it needs
            // comes through the parameters.
            val activity = controller.activity
            row.addView(TextView(activity).apply {
                text = label
                textSize = 11.5f
                setTextColor(textColor)
                gravity = Gravity.CENTER
                background = activity.themeCoordinator.roundedBackground(activity.tintedColor(accent, 40), 12f)
                setPadding(controller.dp(8), controller.dp(8), controller.dp(8), controller.dp(8))
                setOnClickListener {
                    // The profile closes at once, before the network call starts.
                    dialog.dismiss()
                    activity.lifecycleScope.launch {
                        // Any exception from the call counts as not sent; only the boolean is
                        // carried back out of the IO context.
                        val sent = withContext(Dispatchers.IO) {
                            runCatching {
                                // The sender is this device's id, and an empty display name goes
                                // out as "Student".
                                StudyRoomStore.callRpc("send_cheer", JSONObject().put("p_from_user_id", StudyRoomStore.getDeviceId(activity))
                                    .put("p_from_name", loadUserProfile(activity).displayName.ifEmpty { "Student" }).put("p_to_user_id", entry.userId).put("p_message", message))
                            }.isSuccess
                        }
                        // This line runs after withContext returns, back on the lifecycleScope's
                        // main dispatcher, so the toast is shown from the UI thread.
                        ToastHelper.show(activity, if (sent) "Cheer sent to ${entry.displayName}" else "Could not send cheer", Toast.LENGTH_SHORT)
                    }
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(controller.dp(3), 0, controller.dp(3), 0) })
        }
    }
}
