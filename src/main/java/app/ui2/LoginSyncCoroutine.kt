package app.ui2

import com.dorberix.JAI.LoginActivity
import kotlin.jvm.internal.Ref

/**
 * Passes login fields straight through to the activity, which completes login and sync.
 */
private fun loginSync(context: LoginActivity, email: String, password: String, uid: String, photoUrl: String, lastSyncAt: String) {
    context.completeLoginAndSync(email, password, uid, photoUrl, lastSyncAt)
}

/**
 * Same as loginSync, but reads each value from its ref at call time. The uid is the only value
 * passed directly.
 */
private fun loginSyncRefs(
    context: LoginActivity,
    emailRef: Ref.ObjectRef<String>,
    passwordRef: Ref.ObjectRef<String>,
    uid: String,
    photoUrlRef: Ref.ObjectRef<String>,
    lastSyncAtRef: Ref.ObjectRef<String>
) {
    context.completeLoginAndSync(
        email = emailRef.element,
        password = passwordRef.element,
        uid = uid,
        photoUrl = photoUrlRef.element,
        lastSyncAt = lastSyncAtRef.element
    )
}
