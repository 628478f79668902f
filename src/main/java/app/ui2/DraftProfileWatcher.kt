/*
 * Saves an in-progress profile field to the StudyTimerPrefs preferences after every text change.
 * Mode 0 stores the bio draft and any other mode stores the name draft, while the before-change
 * and on-change callbacks do nothing.
 */
package app.ui2

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.dorberix.JAI.MainActivity

class DraftProfileWatcher(
	val mode: Int,
	val activity: MainActivity,
) : TextWatcher {
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
		when (mode) {
			0 -> {}
			else -> {}
		}
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		when (mode) {
			0 -> {}
			else -> {}
		}
	}

	override fun afterTextChanged(s: Editable?) {
		when (mode) {
			0 -> {
				val editor = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit()
				// A null text leaves the stored draft untouched
				s?.toString()?.let { editor.putString("__draft_profile_bio__", it) }
				// apply writes asynchronously, so saving on every keystroke does not block typing.
				editor.apply()
			}
			else -> {
				val editor = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit()
				s?.toString()?.let { editor.putString("__draft_profile_name__", it) }
				editor.apply()
			}
		}
	}
}
