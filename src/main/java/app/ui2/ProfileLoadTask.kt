package app.ui2

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import kotlin.coroutines.Continuation

/**
 * Loads what a profile dialog shows from the network: kind 1 this user's avatar from its URL (the
 * image then replaces the initials), kind 2 another user's exam and bio from the backend.
 */
class ProfileLoadTask(
    private val controller: PartnerProfileController,
    private val source: Any,
    private val first: View,
    private val second: View,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 1) {
            val bitmap = runCatching { URL(source as String).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull() ?: return
            withContext(Dispatchers.Main) {
                (first as ImageView).setImageBitmap(bitmap)
                first.visibility = View.VISIBLE
                second.visibility = View.GONE
            }
        } else {
            val entry = source as PartnerEntry
            val profile = runCatching { JSONObject(StudyRoomStore.callRpc("get_public_profile", JSONObject().put("p_user_id", entry.userId))) }.getOrNull() ?: return
            withContext(Dispatchers.Main) {
                profile.optString("exam_id").takeIf { it.isNotBlank() }?.let { (first as TextView).text = it }
                profile.optString("bio").takeIf { it.isNotBlank() }?.let {
                    (second as TextView).text = "\"$it\""
                    second.visibility = View.VISIBLE
                }
            }
        }
    }
}
