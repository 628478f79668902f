package app.ui2

import com.dorberix.JAI.MainActivity

/** The subject presenter (issue 6 writes it); a subject's deletion runs ActionRunner kind 6 on it. */
class ActivityHolder(val activity: MainActivity) {
    var isLoading = false
        private set

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }
}
