package app.dialog

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The app's sheet dialog (the font-style picker): a material bottom sheet, which the pick
 * (MultiActionClickListener 11) dismisses.
 */
class AppDialog(context: Context) : BottomSheetDialog(context)
