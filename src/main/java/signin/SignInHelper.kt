package signin

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.dorberix.JAI.CloudSyncManager
import org.json.JSONObject

/**
 * Google sign-in and email/password auth: the calls go to the backend's sign-in functions
 * (stubs/rpc_auth.py, a plain local account list), and the Google account picker is a dialog that
 * asks for the Google address. An instance holds the fields of the email sign-in sheet.
 */
class SignInHelper(val emailInput: EditText, val passwordInput: EditText) {
    /**
     * The email is trimmed, but the password is used exactly as typed, spaces included.
     */
    val email: String get() = emailInput.text.toString().trim()
    val password: String get() = passwordInput.text.toString()

    /** A signed-in account; [lastSyncAt] is when its cloud record's data last changed (0: none). */
    class Account(val uid: String, val email: String, val photoUrl: String?, val lastSyncAt: Long, val providers: Set<String>, val name: String)

    companion object {
        // Each call blocks: run it on the IO dispatcher. A refusal throws CloudSyncManager.RpcException.
        fun signInWithEmail(context: Context, email: String, password: String): Account =
            call(context, "auth_sign_in_email", JSONObject().put("p_email", email).put("p_password", password))

        fun signInWithGoogle(context: Context, googleEmail: String): Account =
            call(context, "auth_sign_in_google", JSONObject().put("p_email", googleEmail))

        /** Sends a reset mail; returns the address it went to. */
        fun resetPassword(context: Context, email: String): String =
            (CloudSyncManager.rpc(context, "auth_reset_password", JSONObject().put("p_email", email)) as JSONObject).getString("sent_to")

        // The password may be null; JSONObject.put with a null value removes the key, so the
        // password is then not sent.
        fun link(context: Context, uid: String, provider: String, email: String, password: String? = null): Account =
            call(context, "auth_link_provider", JSONObject().put("p_user_id", uid).put("p_provider", provider).put("p_email", email).put("p_password", password))

        fun unlink(context: Context, uid: String, provider: String): Account =
            call(context, "auth_unlink_provider", JSONObject().put("p_user_id", uid).put("p_provider", provider))

        fun deleteAccount(context: Context, uid: String) {
            // The reply is ignored, but a refusal still throws.
            CloudSyncManager.rpc(context, "auth_delete_account", JSONObject().put("p_user_id", uid))
        }

        /** The Google account picker: asks for the address, then hands it to [onPicked]. */
        fun pickGoogleAccount(activity: Activity, onPicked: (String) -> Unit) {
            val input = EditText(activity).apply {
                hint = "name@gmail.com"
                // The email variation is combined with the text class, so the keyboard offers an
                // address layout.
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            }
            // Cancel only closes the dialog without calling onPicked; an empty entry is passed on
            // as an empty string.
            AlertDialog.Builder(activity).setTitle("Choose a Google account").setView(input)
                .setPositiveButton("Continue") { _, _ -> onPicked(input.text.toString().trim()) }
                .setNegativeButton("Cancel", null).show()
        }

        private fun call(context: Context, name: String, params: JSONObject): Account {
            // The cast throws if the reply is not an object.
            val json = CloudSyncManager.rpc(context, name, params) as JSONObject
            // The provider list becomes a set, so duplicate entries collapse.
            val providers = json.getJSONArray("providers").let { list -> (0 until list.length()).map { list.getString(it) }.toSet() }
            // A photo_url that is absent, blank or the text "null" becomes null. last_sync_at
            // defaults to 0 and display_name to empty.
            return Account(json.getString("uid"), json.getString("email"), json.optString("photo_url").takeIf { it.isNotBlank() && it != "null" }, json.optLong("last_sync_at"), providers, json.optString("display_name"))
        }
    }
}
