package actions

/** A callback run once its work is done (a timeline block's new time range saved). */
fun interface Action {
    fun invoke()
}
