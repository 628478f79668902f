package app.ui2

import android.content.Context
import android.widget.LinearLayout

/** A section of rows that its heading shows or hides (DelayedVisibilityRunnable 1): the subject edit dialog's chapters and sub-topics. */
class CollapsibleSection(context: Context) : LinearLayout(context)
