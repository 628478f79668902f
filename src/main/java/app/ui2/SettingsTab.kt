package app.ui2

import com.dorberix.JAI.MainActivity

/** A page of the settings panel, built for [activity]. */
class SettingsTab(val activity: MainActivity)
