package app.ui2

import com.dorberix.JAI.LoginActivity
import kotlin.jvm.internal.Ref

/**
 * Passes login fields straight through to the activity, which completes login and sync.
 */
private fun loginSync(context: LoginActivity, username: String, password: String, emoji: String, subjectsJson: String, emojiCtrl: String) {
    context.completeLoginAndSync(username, password, emoji, subjectsJson, emojiCtrl)
}

/**
 * Same as loginSync, but reads each value from its ref at call time. The emoji is the only value
 * passed directly.
 */
private fun loginSyncRefs(
    context: LoginActivity,
    usernameRef: Ref.ObjectRef<String>,
    passwordRef: Ref.ObjectRef<String>,
    emoji: String,
    subjectsJsonRef: Ref.ObjectRef<String>,
    emojiCtrlRef: Ref.ObjectRef<String>
) {
    context.completeLoginAndSync(
        email = usernameRef.element,
        password = passwordRef.element,
        uid = emoji,
        photoUrl = subjectsJsonRef.element,
        lastSyncAt = emojiCtrlRef.element
    )
}
