package com.dorberix.JAI

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The focus timer's service; [accumulatedStudy] is the session's study time in seconds. */
class TimerService : Service() {
    var accumulatedStudy: Long = 0L

    override fun onBind(intent: Intent?): IBinder? = null
}
