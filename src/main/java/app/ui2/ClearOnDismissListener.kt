package app.ui2

import android.content.DialogInterface

// Clears the holder's matching dialog reference once that dialog is dismissed.
class ClearOnDismissListener(private val dialogHolder: DialogHolder, private val kind: Int) : DialogInterface.OnDismissListener {
    /**
     * Kind 0 clears the primary dialog reference and any other kind clears the secondary one; the
     * dismissed dialog argument itself is not checked.
     */
    override fun onDismiss(dialog: DialogInterface?) { if (kind == 0) dialogHolder.primaryDialog = null else dialogHolder.secondaryDialog = null }
}
