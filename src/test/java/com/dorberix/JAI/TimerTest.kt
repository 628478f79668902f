/*
 * Robolectric tests that drive MainActivity the way a user would, through taps, held touches, fake
 * sensor readings and main-looper idling, then check timer state, stored preferences, dialogs,
 * toasts, alarms and started services. Each test builds a fresh activity with start() and finds
 * controls by their visible text through View.find. Time passes only through idle, which moves the
 * paused main looper, and with it the clock the app reads. The @Before step clears static caches
 * in app.ui2 objects so the state of one test cannot satisfy the assertions of the next. Results
 * are read back from the "StudyTimerPrefs" file, where daily totals are keyed by today's date.
 */
package com.dorberix.JAI

import android.app.Dialog
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui2.ConfettiView
import app.ui2.FlipToFocusSensor
import app.ui2.FocusTimeline
import app.ui2.ParticleView
import app.ui2.SubjectStore
import app.ui2.LiveWallpaperView
import app.ui2.ProgressDrawable
import app.ui2.SettingsTab
import app.ui2.MainSection
import app.ui2.Screen
import app.ui2.TimerState
import app.ui2.ToastHelper
import androidx.emoji2.text.PlannerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
// Instrumented, the app's clock reads follow the test's clock.
@Config(instrumentedPackages = ["com.dorberix.JAI", "app.ui2"])
class TimerTest {
    /**
     * A getter, so the application is fetched again on each use rather than captured when the test
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is Context.MODE_PRIVATE. This is the same file that DashboardControllerAccess reads,
     * so seeded values and the values the app stores meet here.
     */
    private val prefs get() = app.getSharedPreferences("StudyTimerPrefs", 0)

    /**
     * Runs before every test. The fields reset here live on objects, not on the activity, so they
     * outlast a single activity and must be cleared by hand.
     */
    @Before
    fun clearStatics() {
        // Null, so a toast message left by an earlier test can't pass the ToastHelper.lastMessage
        // checks in later tests.
        ToastHelper.lastMessage = null
        // The test clock starts near 0: the last flip lies long before it.
        FlipToFocusSensor.lastChangeTime = -60_000L
        // Dropping both caches makes the next read load from preferences, which several tests seed
        // directly before calling start().
        SubjectStore.cachedSubjects = null
        FocusTimeline.timelineCache = null
        // The user said "Don't ask again" to the notification rationale, so Start starts at once.
        prefs.edit().putBoolean("notif_perm_do_not_ask_again", true).apply()
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity has a
     * laid-out window whose views can be found and clicked.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs every runnable and delayed message due within ms on the paused main looper and advances
     * the clock by the same amount. For example, idle(65_000) lets a running session count about
     * 65 seconds.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The view showing [label], or the clickable view holding it. */
    private fun View.find(label: String): View? {
        // isShown is false when this view or any ancestor is not VISIBLE, so hidden copies of a
        // label never match. The text must equal label exactly.
        if (isShown && (this as? TextView)?.text?.toString() == label) {
            var view: View? = this
            // Climbs from the matching text, which may itself be clickable, to the nearest
            // clickable ancestor, so a label inside a row returns the row that owns the listener.
            while (view != null && !view.isClickable) view = view.parent as? View
            return view ?: this
        }
        // Depth first in child-index order. The first hit returns at once, so when a label appears
        // twice, the copy earliest in the tree wins.
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(label)?.let { return it }
        return null
    }

    /**
     * The !! makes a missing label fail the test at once. performClick runs the click listener
     * synchronously, so the effects can be asserted on the next line.
     */
    private fun MainActivity.tap(label: String) = window.decorView.find(label)!!.performClick()

    /**
     * Same as the activity version, but searches the dialog's own window, since dialogs are not
     * inside the activity's decor view.
     */
    private fun Dialog.tap(label: String) = window!!.decorView.find(label)!!.performClick()

    /**
     * Touches the view at (5, 5) in its own coordinates, stamped with the current uptime so
     * press-and-hold timing is measured on the test clock. Down and up are sent as separate calls
     * so a test can idle between them to hold a press.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0))

    /** The settings Timer page, from the focus panel. */
    private fun timerPage(main: MainActivity): View {
        // After this tap, the panel container holds the settings screen, so the container itself
        // serves as the page searched by the callers.
        main.tap("Timer settings")
        return main.panelContainer
    }

    /**
     * Locale.US keeps the digits Western, so the key matches the "<date>_focus_total" and
     * "<date>_break_total" names read back by the tests.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Test
    fun startWithoutNotificationsExplainsWhyThenStarts() {
        // Removing the flag set in @Before brings back the rationale, so the first Start tap only
        // shows the dialog and the timer stays IDLE.
        prefs.edit().remove("notif_perm_do_not_ask_again").apply()
        val main = start()
        main.tap("Start")
        assertEquals(TimerState.IDLE, main.currentTimerState)
        val rationale = ShadowDialog.getLatestDialog()
        // Ticking the box and then pressing Continue both stores the flag and makes the permission
        // request with code 101. The session then starts without another Start tap.
        rationale.tap("Don't ask again")
        rationale.tap("Continue")
        assertEquals(101, shadowOf(main).lastRequestedPermission.requestCode)
        assertTrue(prefs.getBoolean("notif_perm_do_not_ask_again", false))
        assertEquals(TimerState.STUDYING, main.currentTimerState)
    }

    @Test
    fun focusMenuOpensBreakdownHighlightsAndStats() {
        val main = start()
        // Opens the Menu dialog and taps one of its rows. Each check then reads the newest dialog
        // or the panel that the row opened.
        fun menu(row: String) {
            main.tap("Menu")
            ShadowDialog.getLatestDialog().tap(row)
        }
        menu("Subject breakdown")
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.find("Subjects, last 7 days"))
        menu("Customize highlights")
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.find("Pinned highlights"))
        menu("Stats")
        assertEquals(Screen.STATS, main.currentPanel)
    }

    @Test
    fun focusSessionStartsPausesResumesBreaksAndFinishesByHolding() {
        val main = start()
        main.tap("Start")
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        idle(65_000)
        // A range, because the count may fall one short depending on where a one-second tick lands
        // within the 65 s.
        assertTrue(main.accumulatedStudy in 64L..65L)
        // The clock shows mm:ss built from the accumulated seconds. For example, 65 s reads
        // "01:05".
        assertNotNull(main.window.decorView.find(String.format("%02d:%02d", main.accumulatedStudy / 60, main.accumulatedStudy % 60)))
        main.tap("Pause")
        assertEquals(TimerState.PAUSED, main.currentTimerState)
        val studied = main.accumulatedStudy
        idle(10_000)
        // Ten seconds of idling while PAUSED must add nothing to the study count.
        assertEquals(studied, main.accumulatedStudy)
        main.tap("Resume")
        main.tap("Break")
        assertEquals(TimerState.BREAK, main.currentTimerState)
        idle(30_000)
        // At least 29 rather than 30, for the same tick-boundary reason as the study count.
        assertTrue(main.currentBreakSeconds >= 29L)
        main.tap("Skip break")
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        // Skipping the break after the 30 s idled in BREAK adds exactly 30 s to today's break
        // total.
        assertEquals(30L, prefs.getLong("${today()}_break_total", 0L))

        // No ACTION_UP follows, so the press is still held when HOLD_TO_END_MS elapses. The extra
        // 100 ms lets the hold complete.
        touch(main.window.decorView.find("Finish")!!, MotionEvent.ACTION_DOWN)
        idle(MainActivity.HOLD_TO_END_MS + 100)
        assertEquals(TimerState.IDLE, main.currentTimerState)
        // At least 65, because the 64 to 65 s studied before the pause, plus the time after the
        // break, are all credited to today's focus total.
        assertTrue(prefs.getLong("${today()}_focus_total", 0L) >= 65L)
        assertEquals(0L, main.accumulatedStudy)
        // The completion text must sit directly inside a ConfettiView in the newest dialog.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.find("Session complete")!!.parent is ConfettiView)
    }

    @Test
    fun releasingFinishWithin500msOnlyWarns() {
        val main = start()
        main.tap("Start")
        // Robolectric runs the start animation to its end at the next idle, moving the clock on.
        idle(1000)
        // The press is released after 300 ms, inside the 500 ms window the test name refers to.
        val finish = main.window.decorView.find("Finish")!!
        touch(finish, MotionEvent.ACTION_DOWN)
        idle(300)
        touch(finish, MotionEvent.ACTION_UP)
        // A full HOLD_TO_END_MS after the release shows that the cancelled hold never ends the
        // session.
        idle(MainActivity.HOLD_TO_END_MS)
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        assertEquals("Press and hold to finish session", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doubleTapPausesAndResumesSingleTapTogglesFullScreenAndBackLeavesIt() {
        val main = start()
        main.tap("Start")
        // Robolectric runs the start animation to its end at the next idle, moving the clock on.
        idle(1000)
        // The focus panel's root view, which gets raw touch events so its gesture handling sees
        // them.
        val panel = main.panelContainer.getChildAt(0)
        // On the ring, which is no button.
        val ring = main.window.decorView.find("Focusing")!!
        // Adds the tops of the ring, its parent and its grandparent, plus 2 px, to get a point
        // just inside the ring's top edge. The tests use this point as the panel's y coordinate.
        val y = ring.top + (ring.parent as View).top + ((ring.parent as View).parent as View).top + 2f
        // A down and an up 40 ms apart at the panel's horizontal centre form one tap.
        fun tapPanel() {
            panel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, panel.width / 2f, y, 0))
            idle(40)
            panel.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, panel.width / 2f, y, 0))
        }
        tapPanel()
        idle(80)
        // A second tap 80 ms after the first counts as a double tap and pauses the timer.
        tapPanel()
        assertEquals(TimerState.PAUSED, main.currentTimerState)
        idle(1000)
        // A lone tap, with a full second idled on either side so it can't pair with another tap,
        // toggles full screen and hides the bottom tab bar.
        tapPanel()
        idle(1000)
        assertTrue(main.isPortraitFullscreenActive())
        assertEquals(View.GONE, main.bottomTabBar.visibility)
        // Back leaves full screen and brings the tab bar back, but the activity must not finish.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, main.bottomTabBar.visibility)
        assertTrue(!main.isFinishing)
    }

    @Test
    fun timeRunsOnWhileTheAppIsClosedWithTheServiceRunning() {
        // The controller is kept so the test can drive this activity through pause, stop and
        // destroy.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().tap("Start")
        // Start also starts TimerService. Robolectric records the intent instead of running the
        // service.
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        first.pause().stop().destroy()
        idle(120_000)
        val main = start()
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        // The second activity must report exactly 120 s after 120 s passed with no activity alive.
        // The elapsed time therefore comes from stored state, not from ticks counted while closed.
        assertEquals(120L, main.accumulatedStudy)
    }

    @Test
    fun modeCardSetsPomodoroCountdownAndIsRefusedWhileRunning() {
        val main = start()
        main.tap("Subject Wise \u25BE")
        ShadowDialog.getLatestDialog().tap("Pomodoro")
        assertEquals("COUNTDOWN", prefs.getString("timer_mode", null))
        assertEquals(false, prefs.getBoolean("lecture_mode_enabled", true))
        // 1500 s is 25 minutes, which is why the card then shows "25:00".
        assertEquals(1500L, prefs.getLong("focus_countdown_secs", 0L))
        assertNotNull(main.window.decorView.find("25:00"))
        main.tap("Start")
        // 1500.5 s covers the whole countdown plus half a second.
        idle(1500_500)
        // The countdown ends the session by itself.
        assertEquals(TimerState.IDLE, main.currentTimerState)
        // Exactly 1500 s is credited, the full countdown, no more.
        assertEquals(1500L, prefs.getLong("${today()}_focus_total", 0L))
        main.tap("Start")
        // During a new running session, the mode card, now labelled Pomodoro, refuses to switch
        // and shows a toast.
        main.tap("Pomodoro \u25BE")
        assertEquals("Stop or finish current session to switch timer mode", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timerSettingsPageSetsModesStepsAndSavesIntervals() {
        val main = start()
        val page = timerPage(main)
        assertEquals(Screen.SETTINGS, main.currentPanel)
        assertEquals(MainSection.TIMER, main.currentSettingsTab)
        page.find("Countdown")!!.performClick()
        assertEquals("COUNTDOWN", prefs.getString("timer_mode", null))
        page.find("Lecture / Classes")!!.performClick()
        assertEquals(true, prefs.getBoolean("lecture_mode_enabled", false))
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.find("Lecture timetable: no lectures yet"))

        // The fourth child of the row holding the "Study" label is taken as the plus stepper.
        val plus = (page.find("Study")!!.parent as ViewGroup).getChildAt(3)
        touch(plus, MotionEvent.ACTION_DOWN)
        idle(1000)
        touch(plus, MotionEvent.ACTION_UP)
        val minutes = prefs.getLong("study_interval_minutes", 0L)
        // One step on the press, then repeats while held, none after the release.
        assertTrue(minutes > 27L)
        // Two more seconds after the release must leave the stored minutes unchanged.
        idle(2000)
        assertEquals(minutes, prefs.getLong("study_interval_minutes", 0L))
        page.find("Save intervals")!!.performClick()
        // Saving converts minutes to seconds. For example, 30 minutes gives 1800, stored as the
        // countdown length and loaded as the live remaining time.
        assertEquals(minutes * 60L, prefs.getLong("focus_countdown_secs", 0L))
        assertEquals(minutes * 60L, main.focusRemainingSecs)
    }

    @Test
    fun theFocusPanelShowsTheModeChosenInTheTimerSettings() {
        val main = start()
        timerPage(main).find("Countdown")!!.performClick()
        // Tab 0 is the focus panel. It must now show the Pomodoro card and a 25:00 countdown.
        main.bottomTabBar.getChildAt(0).performClick()
        assertNotNull(main.window.decorView.find("Pomodoro \u25BE"))
        assertNotNull(main.window.decorView.find("25:00"))
    }

    @Test
    fun flipFaceDownStartsAndFaceUpPausesAfterTheDebounce() {
        // The shadow sensor manager lets the test register fake sensors and push readings to the
        // listeners.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Readings of 5 equal the maximum range. The test pairs 0 with face down and 5 with face
        // up.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        sensors.addSensor(accelerometer)
        sensors.addSensor(proximity)
        val main = start()
        main.tap("Subject Wise \u25BE")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        ((sheet.find("Flip-to-Focus Gesture")!!.parent.parent as ViewGroup).getChildAt(1) as android.widget.CompoundButton).isChecked = true
        assertTrue(sensors.hasListener(FlipToFocusSensor, accelerometer))

        // Sends one accelerometer reading with gravity z and one proximity reading. z = -9.8 means
        // the screen faces down, and +9.8 means it faces up.
        fun lie(z: Float, distance: Float) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build(), accelerometer)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(distance)).build(), proximity)
        }
        // Face down and covered starts a study session within a second.
        lie(-9.8f, 0f)
        idle(1000)
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        lie(9.8f, 5f)
        idle(800)
        // Within 1.5 s of the last change the flip is ignored.
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        lie(-9.8f, 0f)
        // After 2 s with no change, the next face-up flip is past the debounce and pauses the
        // session.
        idle(2000)
        lie(9.8f, 5f)
        idle(800)
        assertEquals(TimerState.PAUSED, main.currentTimerState)

        ((sheet.find("Flip-to-Focus Gesture")!!.parent.parent as ViewGroup).getChildAt(1) as android.widget.CompoundButton).isChecked = false
        // Unchecking the switch removes every FlipToFocusSensor listener.
        assertTrue(!sensors.hasListener(FlipToFocusSensor))
    }

    /** Lectures, then Add lecture: the lecture editor. */
    private fun openLectureEditor(main: MainActivity): Dialog {
        main.tap("Lectures")
        ShadowDialog.getLatestDialog().tap("Add lecture")
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun lecturesAreAddedStartedEndedAndDeletedWithTheirAlarms() {
        val main = start()
        val editor = openLectureEditor(main)
        val fields = mutableListOf<EditText>()
        fun collect(v: View) { if (v is EditText) fields.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(editor.window!!.decorView)
        // The fields are collected in tree order and filled as name, start hour, start minute, end
        // hour and end minute: Physics, 10:00 to 9:00.
        for ((field, value) in fields.zip(listOf("Physics", "10", "00", "9", "00"))) field.setText(value)
        editor.tap("Subject: 📖 General")
        ShadowDialog.getLatestDialog().tap("📐 Math")
        assertNotNull(editor.window!!.decorView.find("Subject: 📐 Math"))
        editor.tap("Save")
        // An end before the start is refused.
        assertEquals("End time must be after start time", ShadowToast.getTextOfLatestToast())
        // The end hour becomes 11, so 10:00 to 11:00 passes and is stored with start "10:00 AM".
        fields[3].setText("11")
        editor.tap("Save")
        val saved = DashboardControllerAccess.lectures(main)
        assertEquals(listOf("Physics" to "10:00 AM"), saved.map { it.name to it.start })
        // The 📐 Math choice is stored as the tag "math".
        assertEquals("math", saved.single().tag)
        // Saving schedules an alarm whose PendingIntent carries ACTION_LECTURE_REMIND.
        assertEquals(GoalReminderReceiver.ACTION_LECTURE_REMIND, shadowOf(shadowOf(main.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation).savedIntent.action)

        // The newest dialog here is the lecture list, whose Start row sends ACTION_START_LECTURE
        // with the title and the remaining seconds.
        ShadowDialog.getLatestDialog().tap("Start")
        val started = shadowOf(app).nextStartedService
        assertEquals(TimerService.ACTION_START_LECTURE, started.action)
        assertEquals("Physics", started.getStringExtra("LECTURE_TITLE"))
        // Builds the service from the recorded intent and delivers one start command, so the
        // service can put the activity into a LECTURE study session.
        Robolectric.buildService(TimerService::class.java, started).create().startCommand(0, 1)
        assertEquals(TimerState.STUDYING, main.currentTimerState)
        assertEquals("LECTURE", main.timerMode)
        // Idles through the lecture's remaining seconds plus one more, which carries it past its
        // end.
        idle(started.getLongExtra("LECTURE_REMAINING_SECS", 0L) * 1000L + 1000L)
        assertEquals(TimerState.LECTURE_ENDED, main.currentTimerState)
        assertNotNull(main.lectureEndDialog)
        // The lecture-end dialog closes by itself within the next 11 s.
        idle(11_000)
        assertNull(main.lectureEndDialog)

        main.tap("Lectures")
        ShadowDialog.getLatestDialog().tap("Delete")
        assertTrue(DashboardControllerAccess.lectures(main).isEmpty())
        // Deleting the only lecture also cancels its alarm, leaving none scheduled.
        assertTrue(shadowOf(main.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun aStartedLectureStudiesItsSubject() {
        // commit writes the seeded lecture synchronously, so it is stored before the activity
        // starts and reads it.
        prefs.edit().putString("lecture_schedules_json", """[{"id":"l1","name":"Biology","start":"10:00 AM","end":"11:00 AM","tag":"science"}]""").commit()
        val main = start()
        main.tap("Lectures")
        latest().tap("Start")
        Robolectric.buildService(TimerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Starting the science-tagged lecture switches the subject card to Science.
        assertNotNull(main.window.decorView.find("🔬 Science \u25BE"))
    }

    @Test
    fun aCustomSubjectMadeFromTheLectureEditorsSubjectButtonBecomesItsSubject() {
        val editor = openLectureEditor(start())
        editor.tap("Subject: 📖 General")
        ShadowDialog.getLatestDialog().tap("+ Custom subject")
        // Depth-first search for the first EditText, which here is the name field of the
        // custom-subject dialog.
        fun firstEdit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) } }
        firstEdit(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText("Robotics")
        ShadowDialog.getLatestDialog().tap("Create")
        // Finds the first text starting "Subject: " in the editor. After Create, it must end with
        // the new name.
        fun label(v: View): String? = (v as? TextView)?.text?.toString()?.takeIf { it.startsWith("Subject: ") }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { label(g.getChildAt(it)) } }
        assertTrue(label(editor.window!!.decorView)!!.endsWith("Robotics"))
    }

    @Test
    fun reminderTimeSchedulesTheDailyAlarmWhichNotifiesAndIsCancelledWhenOff() {
        val main = start()
        val page = timerPage(main)
        page.find("Remind me at")!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
        // 7:30 is confirmed with the positive button, which stores reminder_hour and
        // reminder_minute.
        picker.updateTime(7, 30)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(7, prefs.getInt("reminder_hour", 0))
        assertEquals(30, prefs.getInt("reminder_minute", 0))
        val alarms = shadowOf(main.getSystemService(android.app.AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The reminder repeats daily and uses request code 2001.
        assertEquals(android.app.AlarmManager.INTERVAL_DAY, alarm.interval)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(GoalReminderReceiver.ACTION_DAILY_REMIND, fired.action)
        assertEquals(2001, shadowOf(alarm.operation).requestCode)
        // Delivering the stored intent straight to the receiver must post exactly one
        // notification.
        GoalReminderReceiver().onReceive(app, fired)
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.size)

        prefs.edit().putBoolean("reminder_enabled", false).commit()
        // With reminder_enabled false, scheduling again leaves no alarm at all.
        PlannerStore.scheduleDailyReminder(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * The dialog shown most recently, which is where each step's result appears.
     */
    private fun latest() = ShadowDialog.getLatestDialog()

    @Test
    fun aFinishedSessionOffersABreakAndTheRecordsOpenEachMonth() {
        val main = start()
        main.tap("Start")
        // Sixty-one seconds, so the session passes one minute.
        idle(61_000)
        touch(main.window.decorView.find("Finish")!!, MotionEvent.ACTION_DOWN)
        idle(MainActivity.HOLD_TO_END_MS + 100)
        // One more second lets the post-session dialog appear.
        idle(1000)
        val secs = prefs.getLong("${today()}_focus_total", 0L)
        // The summary is built from today's total. For example, 61 s reads "1 min 1 s focused".
        assertNotNull(latest().window!!.decorView.find("${secs / 60} min ${secs % 60} s focused"))
        latest().tap("Take a break")
        assertEquals(TimerState.BREAK, main.currentTimerState)
        // Take a break starts a 300 s break.
        assertEquals(300L, main.breakRemainingSecs)

        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("🏆 Records")
        val month = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date())
        // The month row shows 61 s as "0h 1m". Its second child opens that month's focus, break
        // and total breakdown.
        latest().window!!.decorView.find("$month  0h 1m")!!.let { ((it.parent as ViewGroup).getChildAt(1)).performClick() }
        assertNotNull(latest().window!!.decorView.find("Focus: 0h 1m\nBreak: 0h 0m\nTotal: 0h 1m"))
    }

    @Test
    fun aFinishedSessionIsOnThePlannersTimelineAndItsSubjectAndAddedTimeAddsToIt() {
        // The clock is set to 10:00 of the day the dates are taken from.
        idle(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis - org.robolectric.shadows.ShadowSystem.currentTimeMillis())
        val main = start()
        // Planner and Stats, opened before the session, show it afterwards.
        main.bottomTabBar.getChildAt(2).performClick()
        main.bottomTabBar.getChildAt(1).performClick()
        main.bottomTabBar.getChildAt(0).performClick()
        main.tap("📖 General \u25BE")
        // Picks Math on the subject card. The picker is then dismissed and given 10 ms to close
        // before Start is tapped.
        latest().tap("📐 Math")
        latest().dismiss()
        idle(10)
        main.tap("Start")
        // 1,200,000 ms is 20 minutes, so the timeline row reads 10:00–10:20 and Stats shows 0h
        // 20m.
        idle(1_200_000)
        touch(main.window.decorView.find("Finish")!!, MotionEvent.ACTION_DOWN)
        idle(MainActivity.HOLD_TO_END_MS + 100)
        val secs = prefs.getLong("${today()}_focus_total", 0L)
        // Per-subject time is stored as JSON keyed by date, then subject id. All of today's focus
        // went to "math".
        assertEquals(secs, org.json.JSONObject(prefs.getString("daily_subject_durations_json", null)!!).getJSONObject(today()).getLong("math"))
        main.bottomTabBar.getChildAt(1).performClick()
        assertNotNull(main.window.decorView.find("10:00–10:20  Math"))
        main.bottomTabBar.getChildAt(2).performClick()
        assertNotNull(main.window.decorView.find("Last 28 days: 0h 20m"))
        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("⏱️ Adjust time")
        latest().tap("+30m")
        latest().tap("ADD 30m TO FOCUS")
        // +30m adds 1800 s to today's focus total.
        assertEquals(secs + 1800L, prefs.getLong("${today()}_focus_total", 0L))
    }

    @Test
    fun aSessionLeftRunningForHoursAsksOnceWhetherTheUserStillStudies() {
        // A STUDYING state whose last timestamp lies three hours back stands for a session left
        // running for hours.
        prefs.edit().putString("timerState", "STUDYING").putLong("lastTimestamp", org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 3 * 3600_000L).commit()
        start()
        val dialog = latest() as android.app.AlertDialog
        assertTrue(prefs.getBoolean("pending_inactivity_check", false))
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(10)
        // Answering No pauses the session: a fresh activity reads PAUSED, and the pending flag is
        // removed.
        assertEquals(TimerState.PAUSED, start().currentTimerState)
        assertTrue(!prefs.contains("pending_inactivity_check"))
    }

    @Test
    fun theAppGuideCountsAsSeenHoweverItCloses() {
        val main = start()
        main.showAppGuideDialog()
        // Cancelling, as with back or an outside tap, still marks the guide as seen.
        latest().cancel()
        idle(10)
        assertTrue(prefs.getBoolean("has_seen_app_guide", false))
    }

    @Test
    fun guestsAskedToSignInCanOpenTheirProfileSettings() {
        // Guest status lives in its own preferences file, not in StudyTimerPrefs.
        app.getSharedPreferences("studytimer_auth_prefs", 0).edit().putBoolean("is_guest", true).commit()
        val main = start()
        main.bottomTabBar.getChildAt(3).performClick()
        main.tap("Rooms")
        main.tap("Sign in with Google")
        latest().tap("Profile")
        assertEquals(Screen.SETTINGS, main.currentPanel)
        assertEquals(MainSection.PROFILE, main.currentSettingsTab)
    }

    @Test
    fun liveStatusSharingTogglesFromItsRowAndItsCheckbox() {
        val main = start()
        main.showSettingsTab(MainSection.COMMUNITY)
        main.tap("Share live study status")
        // Tapping the row turns sharing off from its default of true and shows a toast.
        assertTrue(!prefs.getBoolean("leaderboard_share_live_status", true))
        assertEquals("Live study status hidden", ToastHelper.lastMessage)
        // The checkbox is the second child of the row and must mirror the stored value. Clicking
        // it turns sharing back on.
        val box = main.window.decorView.find("Share live study status")!!.let { (it as ViewGroup).getChildAt(1) as android.widget.CheckBox }
        assertTrue(!box.isChecked)
        box.performClick()
        assertTrue(prefs.getBoolean("leaderboard_share_live_status", false))
        assertEquals("Live study status visible", ToastHelper.lastMessage)
    }

    @Test
    fun aGoalsReminderTimeIsPickedOnA12HourClock() {
        val main = start()
        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("+ Add Goal")
        val editor = latest()
        editor.tap("9:00 AM")
        val picker = latest() as android.app.TimePickerDialog
        // 19:05 on the 24-hour picker must show as "7:05 PM" in the editor.
        picker.updateTime(19, 5)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(editor.window!!.decorView.find("7:05 PM"))
    }

    @Test
    fun theSettingsKeepTheirScrollPositionOnceAndTheDailyGoalBarShowsTodaysShare() {
        val main = start()
        // A pending scroll is applied once: after the tab shows, scrollY is 120 and pendingScroll
        // is null.
        SettingsTab.pendingScroll = 120
        main.showSettingsTab(MainSection.TIMER)
        idle(50)
        assertEquals(120, main.settingsScrollViewRef!!.scrollY)
        assertNull(SettingsTab.pendingScroll)

        prefs.edit().putLong("${today()}_focus_total", 1800L).commit()
        // 1800 s is seeded straight into preferences. The stats cache is cleared so the dashboard
        // reads the new total.
        main.invalidateStatsCache()
        main.bottomTabBar.getChildAt(1).performClick()
        // The bar is the sibling right after the row that holds the "Daily goal" label.
        val bar = main.window.decorView.find("Daily goal")!!.let { it.parent as ViewGroup }.let { (it.parent as ViewGroup).getChildAt((it.parent as ViewGroup).indexOfChild(it) + 1) }
        assertTrue((bar.background as ProgressDrawable).progress > 0f)
    }

    @Test
    fun aLiveWallpaperPreviewStopsWhenItCloses() {
        val main = start()
        main.setLiveWallpaper("LIVE_AURORA")
        main.showSettingsTab(MainSection.AMBIENCE)
        main.tap("🖼 Choose wallpaper")
        latest().tap("👁 Preview")
        val live = findLive(latest().window!!.decorView)!!
        // The preview animates while shown and must stop once its dialog is dismissed.
        assertTrue(live.liveView.animating)
        latest().dismiss()
        idle(10)
        assertTrue(!live.liveView.animating)
    }

    private fun findLive(v: View): LiveWallpaperView? =
        v as? LiveWallpaperView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findLive(g.getChildAt(it)) } }

    @Test
    fun anIntervalOfAPastDayIsDeletedFromTheTimelineWithItsSubjectTime() {
        // Yesterday at 10:00.
        val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1); set(java.util.Calendar.HOUR_OF_DAY, 10); set(java.util.Calendar.MINUTE, 0) }
        val key = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)
        // Two timeline points, STUDYING on math at 10:00 and IDLE 1,800,000 ms later, give one
        // 30-minute interval. This matches the 1800 s stored for math on that date.
        prefs.edit().putString("focus_timeline_json", org.json.JSONArray().put(org.json.JSONObject().put("timestamp", day.timeInMillis).put("state", "STUDYING").put("subjectId", "math"))
            .put(org.json.JSONObject().put("timestamp", day.timeInMillis + 1_800_000L).put("state", "IDLE")).toString())
            .putString("daily_subject_durations_json", "{\"$key\":{\"math\":1800}}").commit()
        // Cleared again, because the timeline was rewritten after @Before ran.
        FocusTimeline.timelineCache = null
        val main = start()
        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("🕒 Timeline")
        val timeline = latest()
        // Picks yesterday's day chip, labelled with the short weekday and the day of the month.
        timeline.tap(SimpleDateFormat("EEE d", Locale.getDefault()).format(day.time))
        timeline.window!!.decorView.find("10:00–10:30  General Focus  30m")!!.performLongClick()
        latest().tap("🗑 Delete interval")
        assertTrue(FocusTimeline.getTimeline(main).isEmpty())
        // Deleting the interval takes its 1800 s out of that day's math total, leaving 0.
        assertEquals(0L, SubjectStore.totals(main, key)["math"])
        assertEquals("Interval deleted", ToastHelper.lastMessage)
        assertNotNull(timeline.window!!.decorView.find("No focus recorded"))
    }

    @Test
    fun aGoalHeldInTheTrackerOffersItsActions() {
        val main = start()
        // Stores one goal through the dashboard before the tracker is opened.
        main.focusDashboard.saveSessionGoals(listOf(PlannerGoal(id = "g1", title = "Essay")))
        main.bottomTabBar.getChildAt(1).performClick()
        main.tap("📋 Goal tracker")
        val tracker = latest()
        // The goal's row text begins with its title followed by two spaces. A long press opens its
        // actions.
        textStarting(tracker.window!!.decorView, "Essay  ")!!.performLongClick()
        latest().tap("Delete")
        assertTrue(main.focusDashboard.loadGoals().isEmpty())
        assertTrue(!tracker.isShowing)
    }

    @Test
    fun aStreakMilestoneIsCelebratedOnceWithABurst() {
        val main = start()
        // A seven-day streak is seeded, for which the celebration card names the streak.
        prefs.edit().putInt("current_streak", 7).commit()
        main.checkCelebration()
        val card = latest()
        assertNotNull(card.window!!.decorView.find("🔥 7-day streak!"))
        idle(500)
        // After 500 ms, at least one particle has moved off its starting offset.
        assertTrue(findParticles(card.window!!.decorView)!!.particles.any { it.offsetX != 0f })
        main.checkCelebration()
        // A second check shows no new card, so the newest dialog is still the first.
        assertEquals(card, latest())
    }

    /**
     * Depth-first search for the first TextView whose text starts with prefix.
     */
    private fun textStarting(v: View, prefix: String): TextView? = (v as? TextView)?.takeIf { it.text.startsWith(prefix) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textStarting(g.getChildAt(it), prefix) } }

    private fun findParticles(v: View): ParticleView? =
        v as? ParticleView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findParticles(g.getChildAt(it)) } }
}

/** Reads the stored lecture timetable as the app does. */
private object DashboardControllerAccess {
    /**
     * Reads the lecture_schedules_json key with "[]" as the default and parses it with the app's
     * own parser.
     */
    fun lectures(main: MainActivity) = app.ui2.DashboardController.parseLectureSchedules(
        main.getSharedPreferences("StudyTimerPrefs", 0).getString("lecture_schedules_json", "[]")!!)
}
