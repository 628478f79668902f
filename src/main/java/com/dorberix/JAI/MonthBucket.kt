package com.dorberix.JAI

/** A month's focus and break totals on the stats screen; [label] is the month as "MMMM yyyy". */
data class MonthBucket(val label: String, val focusSecs: Long, val breakSecs: Long)
