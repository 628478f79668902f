package widget

/** The app's on/off switch. */
typealias ToggleSwitch = androidx.appcompat.widget.SwitchCompat
