package anim

/** Runs a deferred UI action once an animation has ended; [tag] 11: a goal's check toggle. */
class TaggedRunnable(private val action: () -> Unit, @Suppress("UNUSED_PARAMETER") tag: Int) : Runnable {
    override fun run() = action()
}
