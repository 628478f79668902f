package app.ui2

import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadSubjects(
    periodId: Long,
    baseUrl: String,
    accessToken: String
) {
    val featureFlags = FeatureFlags
    // The period id is narrowed to Int; values outside Int range wrap around.
    withContext(Dispatchers.Default, LoadSubjectsTask(this, baseUrl, accessToken, periodId.toInt()))
}
