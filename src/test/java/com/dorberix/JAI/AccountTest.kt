/*
 * Robolectric tests of account sign-in, the cloud-sync conflict check, update prompts, backup
 * export and import, sign-in method linking and profile naming, driven mostly through the real
 * screens and dialogs. A StubServer is made before each test and stopped after it, and the tests
 * seed and read server state with CloudSyncManager.rpc. Helpers search a dialog's view tree for a
 * text, click it, and idle the main looper until background results arrive.
 */
package com.dorberix.JAI

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import app.LocalSyncTimestamp
import app.ui2.FocusTimeline
import app.ui2.UpdateCheckCallback
import app.ui2.DialogHolder
import app.ui2.SubjectStore
import com.dorberix.JAI.CloudSyncManager.SyncCheckResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import signin.SignInHelper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("StudyTimerPrefs", 0)
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(context)
    }

    @After
    fun stopServer() = server.stop()

    /** Idles the main looper until [done], while IO work runs on its threads. */
    private fun waitFor(done: () -> Boolean) {
        // At most 400 rounds of idling plus a 25 ms sleep, about ten seconds; the looper is idled
        // before each check so callbacks posted by finished background work run first.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Depth-first search for the first TextView, Buttons included, whose text matches exactly;
     * hidden views match too.
     */
    private fun find(view: View, text: String): View? {
        if ((view as? TextView)?.text?.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Keeps tree order, so the first EditText found comes before later ones in the layout.
     */
    private inline fun <reified T : View> views(view: View): List<T> = all(view).filterIsInstance<T>()

    /**
     * Throws if no view has the text, failing the test at the missing label.
     */
    private fun tap(dialog: Dialog, text: String) = find(dialog.window!!.decorView, text)!!.performClick()

    private fun rpc(name: String, params: JSONObject) = CloudSyncManager.rpc(context, name, params)

    private fun signInHere(email: String): SignInHelper.Account =
        SignInHelper.signInWithEmail(context, email, "secret1").also { FocusTimeline.signIn(context, it) }

    @Test
    fun emailSignInOnANewDeviceNeedsTheTermsThenRestoresTheCloudCopy() {
        // The account is made first so the cloud record can be stored under its uid; the record
        // keeps each preference inside a group, here goals, with its type t and value v.
        val other = SignInHelper.signInWithEmail(context, "ana@example.com", "secret1")
        val cloudData = JSONObject().put("goals", JSONObject().put("session_goals_json",
            JSONObject().put("t", "String").put("v", "[{\"id\":\"g1\"}]")))
        rpc("put_cloud_record", JSONObject().put("p_user_id", other.uid).put("p_data", cloudData).put("p_last_modified_timestamp", 1000))

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnEmailSignIn).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The first two EditTexts in tree order are taken as the address and password fields.
        val (email, password) = views<EditText>(sheet.window!!.decorView)
        email.setText("ana@example.com")
        password.setText("secret1")
        // The first try leaves the terms box unticked and must only raise a toast; single() also
        // checks that there is exactly one checkbox.
        tap(sheet, "Sign in")
        assertEquals(context.getString(R.string.accept_terms_first), ShadowToast.getTextOfLatestToast())
        views<CheckBox>(sheet.window!!.decorView).single().isChecked = true
        tap(sheet, "Sign in")
        // Sign-in runs off the main thread, so the test waits until an activity start is recorded.
        waitFor { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(other.uid, FocusTimeline.getUserId(context))
        // The goals value came from the cloud record, so the restore wrote it into local
        // preferences.
        assertEquals("[{\"id\":\"g1\"}]", prefs.getString("session_goals_json", null))
    }

    @Test
    fun googleSignInThroughTheAccountPickerOpensTheMainScreen() {
        // The auto_google extra is expected to open the account picker during setup, so the latest
        // dialog is the picker.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("auto_google", true)).setup().get()
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        views<EditText>(picker.window!!.decorView).single().setText("bo@gmail.com")
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(FocusTimeline.isLoggedIn(context))
        assertEquals(setOf("google"), FocusTimeline.providers(context))
        // The first sign-in found no cloud copy: the local data went up.
        assertTrue(app.ui2.CloudSyncHelper.fetchCloudRecord(context).first != null)
    }

    @Test
    fun cloudCopyCountsAsAConflictOnlyWhenMoreThanAMinuteNewer() {
        val account = signInHere("cy@example.com")
        // A cloud copy stamped later than the server's own store time, so that stamp counts.
        val cloud = System.currentTimeMillis() + 600_000L
        rpc("put_cloud_record", JSONObject().put("p_user_id", account.uid).put("p_data", JSONObject()).put("p_last_modified_timestamp", cloud))

        // Local stamp 60,001 ms behind the cloud is one millisecond over a minute, so a Conflict
        // carrying the cloud stamp is expected.
        prefs.edit().putLong("last_data_modified_timestamp", cloud - 60_001L).commit()
        val conflict = runBlocking { CloudSyncChecker().check(context) }
        assertEquals(cloud, (conflict as SyncCheckResult.Conflict).cloudTimestamp)

        // Exactly 60,000 ms behind counts as in sync, so the limit is strictly more than one
        // minute.
        prefs.edit().putLong("last_data_modified_timestamp", cloud - 60_000L).commit()
        assertTrue(runBlocking { CloudSyncChecker().check(context) } is SyncCheckResult.Success)

        // Once signed out, the same stamps give NotLoggedIn.
        FocusTimeline.signOut(context)
        assertTrue(runBlocking { CloudSyncChecker().check(context) } is SyncCheckResult.NotLoggedIn)
    }

    @Test
    fun updateCheckShowsNewerVersionsAndSkipsADismissedOneUnlessAskedFor() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val holder = DialogHolder(main)
        // Calls the update callback with an UpdateInfo for the code, or null for no update, and
        // returns the latest dialog only if it differs from the one shown before the call.
        fun check(manual: Boolean, code: Int?): Dialog? {
            val before = ShadowDialog.getLatestDialog()
            UpdateCheckCallback(holder, manual, prefs)(code?.let { UpdateInfo(it, "v$it", "https://example.com", "") })
            return ShadowDialog.getLatestDialog().takeIf { it !== before }
        }
        // A manual check with no release opens no dialog and shows the not-found toast.
        assertNull(check(true, null))
        assertEquals(context.getString(R.string.m3_no_update_found), ShadowToast.getTextOfLatestToast())
        // The test expects codes 45 and 49 not to count as newer, and 50 to count.
        assertNull(check(true, 45))
        assertNull(check(false, 49))
        val dialog = check(false, 50)!!
        // Later records 50 as the dismissed version, so an automatic check of 50 is skipped while
        // a manual one, or a higher code, still shows the dialog.
        tap(dialog, "Later")
        assertEquals(50, prefs.getInt("update_dismissed_version", -1))
        assertNull(check(false, 50))
        assertTrue(check(true, 50) != null)
        assertTrue(check(false, 51) != null)
    }

    @Test
    fun overflowUpdateCheckFindsAPublishedRelease() {
        // A release named 3.4.0 is published on the stub server, and the dialog text is expected
        // to include that name.
        rpc("publish_app_version", JSONObject().put("p_version_code", 50).put("p_version_name", "3.4.0")
            .put("p_download_url", "https://example.com/app.apk"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.checkForUpdates(true)
        waitFor { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, "Update available: 3.4.0") } != null }
    }

    @Test
    fun backupExportThenImportBringsTheDataBack() {
        // Seeds one value of each stored kind: string, int, string set and long.
        prefs.edit().putString("session_goals_json", "[{\"id\":\"g1\"}]").putInt("reminder_hour", 7)
            .putStringSet("hidden_subjects_set", setOf("a")).putLong("last_data_modified_timestamp", 42L).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(context.cacheDir, "backup.json")
        // Hands the export a result pointing at a cache file, as if the user had chosen where to
        // save.
        MainActivity.onBackupDocumentCreated(main, ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))))
        assertTrue(file.length() > 0)
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast())

        // Changes made after the export, which the restore must undo: a removed hour, emptied
        // goals and a hidden subject.
        prefs.edit().remove("reminder_hour").putString("session_goals_json", "[]").commit()
        SubjectStore.hideSubject(context, "math")
        assertFalse(SubjectStore.loadTags(context).any { it.id == "math" })
        MainActivity.onBackupFilePicked(main, ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))))
        // The import asks for confirmation before restoring.
        tap(ShadowDialog.getLatestDialog(), "Restore")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("[{\"id\":\"g1\"}]", prefs.getString("session_goals_json", null))
        assertEquals(7, prefs.getInt("reminder_hour", 0))
        assertEquals(setOf("a"), prefs.getStringSet("hidden_subjects_set", null))
        assertTrue(SubjectStore.loadTags(context).any { it.id == "math" })
        // The restore also brings back the stored modification stamp of 42.
        assertEquals(42L, LocalSyncTimestamp(context).latest())
        assertFalse(prefs.getString("backend_url", null).isNullOrEmpty())
    }

    @Test
    fun settingsSignInLinksAndUnlinksMethodsThenSignsOut() {
        // A var, because the screen is built again after sign-in.
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Builds the cloud tab anew on each call and clicks the view with the label.
        fun tapTab(label: String) = find(main.buildCloudTab(), label)!!.performClick()
        // Fills the latest AlertDialog's fields in order with the texts, then presses its positive
        // button; zip stops at the shorter list, so one text fills only the first field.
        fun answer(vararg texts: String) {
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            views<EditText>(dialog.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        tapTab("Sign in with email")
        answer("dee@example.com", "secret1")
        waitFor { FocusTimeline.isLoggedIn(context) }
        // Rooms and the board show the account's name.
        assertEquals("dee", app.ui2.loadUserProfile(context).displayName)
        // Signing in recreates the screen once the data is synced.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapTab("Link Google")
        answer("dee@gmail.com")
        // Linking runs in the background, so the test waits for the provider set to change.
        waitFor { "google" in FocusTimeline.providers(context) }
        tapTab("Unlink email")
        waitFor { FocusTimeline.providers(context) == setOf("google") }
        tapTab("Sign out")
        assertFalse(FocusTimeline.isLoggedIn(context))
        // Signing out is expected to open the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun renamingTheProfileKeepsTheNewName() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        find(main.buildCloudTab(), "Edit profile name")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Surrounding spaces are expected to be trimmed before the name is saved.
        views<EditText>(dialog.window!!.decorView).single().setText("  Ria ")
        tap(dialog, "Save name")
        assertEquals("Ria", prefs.getString("custom_display_name", null))
        assertEquals(app.ui2.Screen.SETTINGS, main.currentPanel)
    }

    @Test
    fun savingTheProfileRejectsABadNameHereSavesAGoodOneAndKeepsDraftsWhenOffline() {
        val account = signInHere("eve@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A stored draft, which a successful save should clear.
        prefs.edit().putString("__draft_profile_name__", "Eve").commit()
        fun save(name: String) = runBlocking {
            // The name and bio go in as Ref.ObjectRef holders, the shape the coroutine's
            // constructor takes; runBlocking waits for the suspending save.
            val nameRef = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = name }
            val bioRef = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "Biology" }
            SaveProfileCoroutine(main, account.uid, "neet", nameRef, UserProfile(null, 90), bioRef, android.widget.Button(main)).saveProfile()
        }
        // A name with angle brackets is refused with a "Name Not Allowed" dialog.
        save("<Eve>")
        assertTrue(find(ShadowDialog.getLatestDialog().window!!.decorView, "Name Not Allowed") != null)
        save("Eve")
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast())
        assertEquals("Eve", prefs.getString("custom_display_name", null))
        assertNull(prefs.getString("__draft_profile_name__", null))
        assertEquals(app.ui2.Screen.SETTINGS, main.currentPanel)

        prefs.edit().putString("__draft_profile_name__", "Evie").commit()
        // With the stub server stopped the save cannot reach the backend, and the draft must
        // survive.
        server.stop()
        save("Evie")
        assertEquals("Evie", prefs.getString("__draft_profile_name__", null))
    }

    @Test
    fun restoringWhileSignedInAsksWhenTheCloudIsNewerAndMergeBothKeepsBoth() {
        val account = signInHere("fay@example.com")
        val cloudData = JSONObject().put("goals", JSONObject().put("session_goals_json",
            JSONObject().put("t", "String").put("v", "[{\"id\":\"g2\"}]")))
        // The cloud copy is stamped ten minutes ahead and the local stamp of 1000 ms is far older,
        // so the cloud counts as newer.
        rpc("put_cloud_record", JSONObject().put("p_user_id", account.uid).put("p_data", cloudData)
            .put("p_last_modified_timestamp", System.currentTimeMillis() + 600_000L))
        prefs.edit().putString("session_goals_json", "[{\"id\":\"g1\"}]").putLong("last_data_modified_timestamp", 1000L).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val file = File(context.cacheDir, "older.json")
        // Exports the local data and imports the same file, so the restore alone would bring back
        // only g1.
        MainActivity.onBackupDocumentCreated(main, ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))))
        MainActivity.onBackupFilePicked(main, ActivityResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))))
        tap(ShadowDialog.getLatestDialog(), "Restore")
        waitFor { find(ShadowDialog.getLatestDialog().window!!.decorView, "Cloud Has Newer Data") != null }
        // Merging is expected to combine the goal lists, so both g1 and g2 end up stored.
        tap(ShadowDialog.getLatestDialog(), "Merge Both (Combine Records)")
        waitFor { ShadowToast.getTextOfLatestToast() == "Merged local and cloud data" }
        val goals = prefs.getString("session_goals_json", "")!!
        assertTrue(goals, "g1" in goals && "g2" in goals)
    }
}
