/*
 * Gives the widget provider a static entry point that broadcasts one update for every placed
 * widget.
 */
package com.dorberix.JAI

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** The home-screen study widget; [updateAllWidgets] asks every placed widget to redraw. */
class StudyWidgetProvider : AppWidgetProvider() {
    companion object {
        @JvmStatic
        fun updateAllWidgets(context: Context) {
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, StudyWidgetProvider::class.java))
            // With no widget on the home screen, nothing is sent.
            if (ids.isEmpty()) return
            // AppWidgetProvider's onReceive passes this action and its ids on to onUpdate.
            context.sendBroadcast(Intent(context, StudyWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }
    }
}
