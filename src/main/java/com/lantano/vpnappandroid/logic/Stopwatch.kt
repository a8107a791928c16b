/*
 * Measures wall-clock time since construction and formats the elapsed milliseconds as an HH:mm:ss
 * string.
 */
package com.lantano.vpnappandroid.logic

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class Stopwatch() {
    private val startTime: Long
    private val sdf : SimpleDateFormat
    private val calendar: Calendar

    init {
        sdf = SimpleDateFormat("HH:mm:ss")
        // UTC keeps the local offset from shifting the duration, so 3,723,000 ms formats as
        // "01:02:03".
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        calendar = Calendar.getInstance()
        startTime = System.currentTimeMillis()
    }

    fun getDiff(): Long {
        return System.currentTimeMillis() - startTime
    }

    fun getElapsedTime(): String {
        calendar.timeInMillis = getDiff()
        return sdf.format(calendar.time)
    }
}
