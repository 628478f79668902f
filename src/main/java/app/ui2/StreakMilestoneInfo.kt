package app.ui2

/** A streak milestone's celebration: the confetti colours. */
class StreakMilestoneInfo(val particles: IntArray)
