package app.ui2

import android.content.Context
import android.widget.LinearLayout

/** A section of rows that a switch shows or hides (DelayedVisibilityRunnable 1). */
class CollapsibleSection(context: Context) : LinearLayout(context)
