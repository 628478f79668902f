package com.dorberix.JAI

import android.content.Context
import java.io.File

/**
 * Starts the backend stand-in (stubs/server.py) on a free port for a test, and points the app's
 * backend_url setting at it. Call stop() when done.
 */
class StubServer(context: Context) {
    /**
     * Port 0 lets the server pick a free port; its first output line is "listening on <port>".
     */
    private val process: Process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "0")
        .redirectErrorStream(true).start()
    val url: String

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        url = "http://127.0.0.1:" + line.removePrefix("listening on ").trim()
        // commit() writes at once, so the app reads this URL on its first request.
        context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("backend_url", url).commit()
    }

    /** Holds every answer until [resume]: a request sent meanwhile waits for it. */
    fun pause() = signal("STOP")

    fun resume() = signal("CONT")

    /**
     * SIGSTOP freezes the server and SIGCONT lets it go on, so replies wait.
     */
    private fun signal(name: String) = ProcessBuilder("kill", "-$name", "${process.pid()}").start().waitFor()

    fun stop() {
        process.destroyForcibly()
    }
}
