/*
 * Robolectric tests for the leaderboard and the study-rooms panel, run against a StubServer built
 * before each test. rpc() sends calls to that server through StudyRoomStore.callRpc, both to act
 * as other students and to read back what the app wrote. start() creates the server, initialises
 * StudyRoomStore, clears its static caches and signs in as a non-guest, so every test begins from
 * the same state. Results arrive after a tap returns, so waitFor() and click() poll for up to 10
 * s, idling the main looper, before they assert or tap. find() only matches views that are shown
 * and, by default, text that contains the wanted text, so hidden tabs never match.
 */
package com.dorberix.JAI

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.LeaderboardSession
import app.ui2.Period
import app.ui2.PresenceUpdater
import app.ui2.RoomMembersFetcher
import app.ui2.StudyRoom
import app.ui2.StudyRoomStore
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * The application context, used for preferences and by StudyRoomStore.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built in start() and stopped in stop(), so every test gets a new server.
     */
    private lateinit var server: StubServer
    /**
     * Same yyyy-MM-dd form as the "p_date" values sent to the server.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun start() {
        server = StubServer(context)
        // StudyRoomStore is initialised before its caches are cleared, so the clears apply to the
        // store this test uses.
        StudyRoomStore.init(context)
        StudyRoomStore.memberCache.clear()
        StudyRoomStore.leftRoomCodes.clear()
        StudyRoomStore.cachedRooms = null
        // Resetting the last write time lets the first presence post of a test go out without
        // being held back.
        StudyRoomStore.lastWriteTime = 0L
        signIn(guest = false)
    }

    @After
    fun stop() = server.stop()

    private fun signIn(guest: Boolean) {
        // commit() writes synchronously, so the sign-in flags are stored before any activity reads
        // them.
        context.getSharedPreferences("studytimer_auth_prefs", 0).edit()
            .putBoolean("is_logged_in", !guest).putBoolean("is_guest", guest).commit()
    }

    /** Calls the stand-in server as another student would. */
    private fun rpc(name: String, body: JSONObject): String = StudyRoomStore.callRpc(name, body)

    /**
     * A room is private exactly when `pass` is given; otherwise the pass code is "". Each member
     * is posted as studying Physics with 1200 s, under the ids "$code-m0", "$code-m1" and so on.
     */
    private fun seedRoom(code: String, category: String = "General", pass: String? = null, members: List<String> = emptyList()) {
        rpc("create_study_room", JSONObject().put("p_code", code).put("p_name", "Room $code").put("p_category", category)
            .put("p_creator_id", "host-$code").put("p_creator_name", "Host").put("p_is_private", pass != null)
            .put("p_pass_code", pass ?: ""))
        members.forEachIndexed { i, name ->
            rpc("update_room_presence", JSONObject().put("p_room_code", code).put("p_user_id", "$code-m$i").put("p_user_name", name)
                .put("p_is_studying", true).put("p_current_subject", "Physics").put("p_subject_color", "#ffffff").put("p_elapsed_seconds", 1200))
        }
    }

    /**
     * Reads the server's member list, so tests check membership on the server rather than on
     * screen.
     */
    private fun memberIds(code: String): List<String> {
        val array = JSONArray(rpc("get_room_members", JSONObject().put("p_room_code", code)))
        return (0 until array.length()).map { array.getJSONObject(it).getString("user_id") }
    }

    /**
     * Idles first, then checks, so work already posted runs before the first check. Throws with
     * the waited-for name once 10 s pass.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The first shown text that is [text] (or holds it, unless [exact]). */
    private fun find(root: View, text: String, exact: Boolean = false): View? {
        // Only TextViews have text to compare; other views are only searched through their
        // children.
        val shown = (root as? TextView)?.text?.toString()
        if (root.isShown && shown != null && (shown == text || !exact && shown.contains(text))) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, exact)?.let { return it }
        return null
    }

    private fun MainActivity.shows(text: String) = find(window.decorView, text) != null

    /** Taps the view showing [text] (exactly, else holding it), or its first clickable parent. */
    private fun click(root: () -> View?, text: String) {
        // Waits until some view contains the text, then prefers an exact match, so a short label
        // hits its own view rather than longer text that contains it.
        waitFor("\"$text\"") { root()?.let { find(it, text) } != null }
        var view: View? = find(root()!!, text, exact = true) ?: find(root()!!, text)
        // Climbs to the nearest view with a click listener, since labels inside rows and cards do
        // not take the tap themselves.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.tap(text: String) = click({ window.decorView }, text)

    /**
     * Null when no dialog has been shown or the text is not in the latest one.
     */
    private fun dialogView(text: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, text) }

    private fun tapInDialog(text: String) = click({ ShadowDialog.getLatestDialog()?.window?.decorView }, text)

    /**
     * Tree order gives the field indexes the tests use: [0] for the name or code and [1] for the
     * passcode.
     */
    private fun dialogInputs(): List<EditText> {
        val inputs = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText) inputs.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return inputs
    }

    /** MainActivity on the Rooms tab of the study-rooms panel. */
    private fun roomsTab(): MainActivity {
        // Builds a new activity each call; tab index 3 opens the panel on the leaderboard, and
        // "Rooms" switches to its rooms tab.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        main.tap("Rooms")
        return main
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test
    fun panelOpensOnTheLeaderboardAndItsTabsSwitch() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        assertTrue(main.shows("Global Leaderboard"))
        main.tap("Rooms")
        assertTrue(main.shows("EXPLORE OPEN ROOMS"))
        main.tap("Leaderboard")
        assertFalse(main.shows("EXPLORE OPEN ROOMS"))
        assertTrue(main.shows("Global Leaderboard"))
    }

    @Test
    fun leaderboardSendsTheUsersTimeRanksItAndOpensARowsProfile() {
        // The user has 1800 s today, shown as 30m, and the other user 3600 s, shown as 1h 00m, so
        // the other user ranks first.
        context.getSharedPreferences("StudyTimerPrefs", 0).edit()
            .putString("custom_display_name", "Lin")
            .putString("daily_subject_durations_json", JSONObject().put(today, JSONObject().put("math", 1800L)).toString()).commit()
        rpc("submit_leaderboard_time", JSONObject().put("p_user_id", "ada").put("p_user_name", "Ada").put("p_date", today).put("p_seconds", 3600))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        waitFor("ranked rows") { main.shows("Lin (You)") && main.shows("Ada") }
        assertTrue(main.shows("30m"))
        assertTrue(main.shows("1h 00m"))

        rpc("submit_profile", JSONObject().put("p_user_id", "ada").put("p_name", "Ada").put("p_bio", "Physics fan").put("p_exam_id", "JEE")
            .put("p_avatar_url", "").put("p_daily_goal_minutes", 60))
        main.tap("Ada")
        assertNotNull(dialogView("Rank #1 · Daily: 1h 00m"))
        // The profile loads after the tap, hence the waits for the bio and the exam.
        tapInDialog("👤 Profile & cheers")
        waitFor("Ada's bio and exam") { dialogView("\"Physics fan\"") != null && dialogView("JEE") != null }
        assertNotNull(dialogView("1h 0m"))
        tapInDialog("👏 High Five")
        waitFor("the cheer") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Cheer sent to Ada" }

        main.tap("Monthly")
        // Switching to Monthly fills that period's cache in LeaderboardSession.
        waitFor("monthly ranking") { LeaderboardSession.cachedEntries(Period.MONTHLY) != null && main.shows("Ada") }
    }

    @Test
    fun joiningTheLeaderboardSendsTodaysTimeAndListsTheUserAtOnce() {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)
        // The user starts out of the leaderboard, so the board is empty at first.
        prefs.edit().putString("custom_display_name", "Lin").putBoolean("leaderboard_participating", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        waitFor("empty board") { main.shows("No study time on the board yet") }
        // Today's time is written after the board has loaded; joining must send it and list the
        // user without a separate refresh.
        prefs.edit().putString("daily_subject_durations_json", JSONObject().put(today, JSONObject().put("math", 1800L)).toString()).commit()
        main.tap("🏆 Join the leaderboard")
        waitFor("ranked") { main.shows("Lin (You)") && !main.shows("🏆 Join the leaderboard") }
    }

    /**
     * The user id doubles as the display name.
     */
    private fun submit(user: String, seconds: Int, date: String = today) = rpc("submit_leaderboard_time",
        JSONObject().put("p_user_id", user).put("p_user_name", user).put("p_date", date).put("p_seconds", seconds))

    @Test
    fun theLeaderboardRefreshesEvery15SecondsAndOnPullAndSaysWhenItCannot() {
        submit("Ada", 3600)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        waitFor("first load") { main.shows("Ada") }

        submit("Bo", 1800)
        // Moving the looper clock on 15 s runs the periodic refresh, which picks up the row added
        // after the first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("periodic refresh") { main.shows("Bo") }

        submit("Cy", 900)
        fun swipeIn(v: View): SwipeRefreshLayout? = v as? SwipeRefreshLayout
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { swipeIn(g.getChildAt(it)) } }
        val swipe = swipeIn(main.window.decorView)!!
        // Reads the private listener by reflection so a refresh can be started without a swipe
        // gesture; isRefreshing is set first, as a swipe would set it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("pulled refresh") { main.shows("Cy") }
        assertTrue(swipe.isRefreshing)
        // The spinner is still on just after the data shows and is off 700 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertFalse(swipe.isRefreshing)

        // With the server stopped the refresh fails with a toast, and the rows already shown stay.
        server.stop()
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("failure toast") { toast() == "Could not refresh leaderboard. Check internet connection." }
        assertTrue(main.shows("Cy"))
    }

    @Test
    fun theRoomsPanelShowsTheTopFiveAndOpensTheFullLeaderboard() {
        (1..6).forEach { submit("user$it", it * 600) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(3).performClick()
        waitFor("top five") { main.shows("user6") && main.shows("user2") }
        assertFalse(main.shows("user1"))
        main.tap("See full leaderboard →")
        assertEquals(app.ui2.Screen.LEADERBOARD, main.currentPanel)
        waitFor("whole board") { main.shows("user1") }
    }

    @Test
    fun leaderboardPeriodsAddUpDaysAndADayIsReplacedNotAdded() {
        val longAgo = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 40L * 86_400_000))
        submit("a", 600)
        // 9000 s dated 40 days back falls outside both the month and the week.
        submit("b", 9000, longAgo)
        submit("b", 900)
        // A second post for the same day replaces the first, so b's day total is 60, not 960. The
        // month and week both add up to 600 + 60 = 660.
        submit("b", 60)
        val daily = LeaderboardSession.fetchLeaderboard(Period.DAILY, true).getOrThrow()
        assertEquals(listOf("a" to 600, "b" to 60), daily.map { it.userId to it.totalSeconds })
        assertEquals(listOf(1, 2), daily.map { it.rank })
        assertEquals(660, LeaderboardSession.fetchLeaderboard(Period.MONTHLY, true).getOrThrow().sumOf { it.totalSeconds })
        assertEquals(660, LeaderboardSession.fetchLeaderboard(Period.WEEKLY, true).getOrThrow().sumOf { it.totalSeconds })
        // Within 15 s an unforced fetch answers from what was kept.
        submit("c", 5000)
        // Within 15 s an unforced fetch still returns the two kept rows; forcing fetches the
        // third.
        assertEquals(2, LeaderboardSession.fetchLeaderboard(Period.DAILY, false).getOrThrow().size)
        assertEquals(3, LeaderboardSession.fetchLeaderboard(Period.DAILY, true).getOrThrow().size)
    }

    @Test
    fun createAPrivateRoomWithAPasscode() {
        val main = roomsTab()
        main.tap("+ Create Room")
        dialogInputs()[0].setText("Physics Finals")
        tapInDialog("Private Room")
        // The passcode field, index 1, exists only after "Private Room" is tapped.
        dialogInputs()[1].setText("4242")
        tapInDialog("Create Room")
        waitFor("joined card") { main.shows("Leave Room") && main.shows("Physics Finals") }
        val code = StudyRoomStore.loadActiveRoom(context)!!.code
        // The room code is six characters from capital letters and the digits 2–9, without I, O, 0
        // or 1.
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{6}")))
        assertTrue(main.shows("Private"))
        // Private rooms are not listed, but join by code with their passcode.
        assertEquals("[]", rpc("list_study_rooms", JSONObject().put("p_category", "All")).replace(" ", ""))
        // The code is sent in lowercase, and the join without a passcode is refused.
        val other = JSONObject().put("p_room_code", code.lowercase()).put("p_user_id", "x").put("p_user_name", "X")
        assertFalse(JSONObject(rpc("join_study_room", other)).getBoolean("success"))
        assertTrue(JSONObject(rpc("join_study_room", other.put("p_pass_code", "4242"))).getBoolean("success"))
    }

    @Test
    fun joinByCodeAsksForThePasscodeOfAPrivateRoom() {
        seedRoom("SILENT", pass = "1234")
        val main = roomsTab()
        main.tap("Have a Room Code?")
        // The keyboard opens on the code field.
        assertTrue(dialogInputs()[0].isFocused)
        // The code is typed in lowercase, and a wrong passcode is refused with the server's reason
        // in the toast.
        dialogInputs()[0].setText("silent")
        dialogInputs()[1].setText("0000")
        tapInDialog("Join Room")
        waitFor("refusal") { toast() == "Could not join: Wrong passcode" }
        dialogInputs()[1].setText("1234")
        tapInDialog("Join Room")
        waitFor("joined card") { main.shows("Room SILENT") && main.shows("Leave Room") }
        // Membership is checked on the server under this device's id.
        assertTrue(StudyRoomStore.getDeviceId(context) in memberIds("SILENT"))
        // A former member rejoins the private room without its passcode.
        main.tap("Leave Room")
        waitFor("recent room card") { main.shows("RECENT STUDY ROOM") }
        main.tap("Rejoin")
        waitFor("rejoined") { toast() == "Rejoined Room SILENT" }
    }

    @Test
    fun quickJoinShowsPartnersThenLeaveAndRejoinTheRecentRoom() {
        // One room has two members and the other none. Quick join is expected to pick the busy
        // room and show four partners, the joined user among them.
        seedRoom("BUSY22", members = listOf("Grace", "Student"))
        seedRoom("QUIET2")
        val main = roomsTab()
        main.tap("Quick Join Any Room")
        waitFor("partners") { main.shows("Study Partners (4)") }
        // A remote "Student" shows even though the local user is a "Student" too.
        assertTrue(main.shows("Grace"))
        assertTrue(main.shows("4 online"))
        val me = StudyRoomStore.getDeviceId(context)
        assertTrue(me in memberIds("BUSY22"))

        main.tap("Leave Room")
        waitFor("recent room card") { main.shows("RECENT STUDY ROOM") }
        // Leaving also removes the user from the server's member list and clears the saved active
        // room.
        assertEquals("Left study room", toast())
        assertNull(StudyRoomStore.loadActiveRoom(context))
        assertFalse(me in memberIds("BUSY22"))

        main.tap("Rejoin")
        waitFor("joined card") { main.shows("Leave Room") }
        assertEquals("Rejoined Room BUSY22", toast())
        assertTrue(me in memberIds("BUSY22"))
    }

    @Test
    fun categoryChipsFilterOpenRoomsAndATapEntersTheRoom() {
        seedRoom("CODE22", category = "Coding")
        seedRoom("EXAM22", category = "Exams")
        val main = roomsTab()
        waitFor("open rooms") { main.shows("#CODE22") && main.shows("#EXAM22") }
        // The chip filters the listed open rooms to its category.
        main.tap("Coding")
        waitFor("coding rooms") { main.shows("#CODE22") && !main.shows("#EXAM22") }
        // Each card's Enter button joins its room on the server.
        val card = find(main.window.decorView, "Room #CODE22")!!.parent.parent.parent as ViewGroup
        card.getChildAt(1).performClick()
        waitFor("joined card") { main.shows("Leave Room") && main.shows("Room CODE22") }
        assertEquals("Joined Room CODE22", toast())
        assertTrue(StudyRoomStore.getDeviceId(context) in memberIds("CODE22"))
    }

    @Test
    fun theJoinedRoomCopiesItsCodeSharesAnInviteAndNudgesAPartner() {
        seedRoom("NUDGE2", members = listOf("Grace"))
        // Saving the active room before the tab opens makes the panel show the joined-room card at
        // once.
        StudyRoomStore.saveActiveRoom(context, StudyRoom(1, "NUDGE2", "Room NUDGE2", "Host", "General", false))
        val main = roomsTab()
        main.tap("#NUDGE2 (Copy)")
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("NUDGE2", clip.getItemAt(0).text.toString())
        main.tap("Share Invite")
        // Share Invite starts a chooser whose wrapped intent carries the invite text, including
        // the room code.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Room Code: NUDGE2"))

        // Tapping a member opens their actions; the nudge is confirmed by a toast.
        main.tap("Grace")
        tapInDialog("👋 Nudge")
        waitFor("nudge sent") { toast() == "Nudge sent to Grace" }
    }

    @Test
    fun guestsAreAskedToSignInWithGoogle() {
        signIn(guest = true)
        val main = roomsTab()
        // Guests do not get quick join; the sign-in action starts LoginActivity with "auto_google"
        // set.
        assertFalse(main.shows("Quick Join Any Room"))
        main.tap("Sign in with Google")
        tapInDialog("Sign in with Google")
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("auto_google", false))
    }

    @Test
    fun theTimerServicePostsPresenceAndTodaysTimeThrottled() = runBlocking {
        seedRoom("FOCUS2")
        StudyRoomStore.saveActiveRoom(context, StudyRoom(1, "FOCUS2", "Room FOCUS2", "Host", "General", false))
        // A paused timer holding 600 s of study, with 600 s recorded today for the leaderboard.
        context.getSharedPreferences("StudyTimerPrefs", 0).edit()
            .putString("daily_subject_durations_json", JSONObject().put(today, JSONObject().put("math", 600L)).toString())
            .putString("timerState", "PAUSED").putLong("accumulatedStudy", 600L).commit()
        // Resuming the paused timer starts the timer service, which posts that the user studies now.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap("Resume")
        // Robolectric records the started service without running it, so the test builds
        // TimerService from that intent and runs its start command itself.
        Robolectric.buildService(TimerService::class.java, shadowOf(main.application).nextStartedService).create().startCommand(0, 1)
        val id = StudyRoomStore.getDeviceId(context)
        fun me() = JSONArray(rpc("get_room_members", JSONObject().put("p_room_code", "FOCUS2"))).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("user_id") == id }
        }
        waitFor("presence") { id in memberIds("FOCUS2") }
        assertEquals(600, me().getInt("elapsed_today_seconds"))
        assertTrue(me().getBoolean("is_studying"))
        // The same 600 s is also sent to today's leaderboard.
        assertEquals(600, LeaderboardSession.fetchLeaderboard(Period.DAILY, true).getOrThrow().single().totalSeconds)

        // The same state within 30 s is not posted again; a change of state is.
        PresenceUpdater(context, true, "Math", "#ff0000", 900).run()
        assertEquals(600, me().getInt("elapsed_today_seconds"))
        PresenceUpdater(context, false, null, null, 960).run()
        assertEquals(960, me().getInt("elapsed_today_seconds"))
        assertFalse(me().getBoolean("is_studying"))
        // "Show me as present in rooms" off, the timer posts no presence.
        context.getSharedPreferences("StudyTimerPrefs", 0).edit().putBoolean("study_room_auto_presence", false).commit()
        // The write time is reset so only the preference can stop this post; the sleep gives any
        // post time to arrive.
        StudyRoomStore.lastWriteTime = 0L
        StudyRoomStore.postRoomPresence(1200, context, "Math", null, true)
        Thread.sleep(300)
        assertEquals(960, me().getInt("elapsed_today_seconds"))
    }

    @Test
    fun membersAreCachedForFiveSecondsUnlessForced() = runBlocking {
        seedRoom("CACHE2", members = listOf("Grace"))
        val room = StudyRoom(1, "CACHE2", "Room CACHE2", "Host", "General", false)
        // The first fetch lists the user first, then the two others.
        assertEquals(listOf(true, false, false), RoomMembersFetcher(room, context, false)().getOrThrow().map { it.isSelf })
        rpc("update_room_presence", JSONObject().put("p_room_code", "CACHE2").put("p_user_id", "late").put("p_user_name", "Late")
            .put("p_is_studying", false).put("p_current_subject", "").put("p_subject_color", "#ffffff").put("p_elapsed_seconds", 0))
        // A member added on the server is missing from an unforced fetch within 5 s and shows up
        // when forced.
        assertEquals(3, RoomMembersFetcher(room, context, false)().getOrThrow().size)
        assertEquals(4, RoomMembersFetcher(room, context, true)().getOrThrow().size)
    }

    @Test
    fun offlineARoomIsCreatedHereAndOnlyKnownCodesJoin() = runBlocking {
        // With a blank backend URL no server config is built, so rooms work on this device only.
        context.getSharedPreferences("StudyTimerPrefs", 0).edit().putString("backend_url", "").commit()
        assertNull(StudyRoomStore.createSupabaseConfig())
        val main = roomsTab()
        main.tap("+ Create Room")
        dialogInputs()[0].setText("Night Owls")
        tapInDialog("Create Room")
        waitFor("joined card") { main.shows("Night Owls") && main.shows("Leave Room") }
        val room = StudyRoomStore.loadActiveRoom(context)!!
        // The room created offline lists only the user.
        assertEquals(listOf(true), RoomMembersFetcher(room, context, true)().getOrThrow().map { it.isSelf })

        StudyRoomStore.leaveRoom(context, room.code)
        // After leaving, a code known on this device still joins offline, even typed in lowercase;
        // an unknown code fails with a message asking for an internet connection.
        assertEquals("Night Owls", StudyRoomStore.joinRoom(context, room.code.lowercase(), null).getOrThrow().name)
        val unknown = StudyRoomStore.joinRoom(context, "ZZZZZZ", null)
        assertEquals("Internet connection required to join study room #ZZZZZZ", unknown.exceptionOrNull()!!.message)

        // As a guest, joining fails even for the known code.
        signIn(guest = true)
        assertTrue(StudyRoomStore.joinRoom(context, room.code, null).isFailure)
    }

    @Test
    fun anAdjustedFocusTotalIsSentToTheLeaderboard() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("⏱️ Adjust time")
        tapInDialog("🎯 Set Total")
        dialogInputs().first().setText("45")
        // The summary option is off until tapped; with it on, the 45-minute total is sent to the
        // leaderboard as 2700 s.
        tapInDialog("☐ Also update the leaderboard summary")
        tapInDialog("SET FOCUS TOTAL TO 45m")
        var own: JSONObject? = null
        waitFor("the adjusted total on the leaderboard") {
            val board = JSONArray(rpc("get_leaderboard", JSONObject().put("p_period", "daily").put("p_date", today)))
            own = (0 until board.length()).map { board.getJSONObject(it) }.firstOrNull { it.getString("user_id") == StudyRoomStore.getDeviceId(context) }
            own?.getInt("total_seconds") == 2700
        }
        // The entry is sent under the subject "General".
        assertEquals("General", own!!.getString("subject"))
    }
}
