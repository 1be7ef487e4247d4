@file:JvmName("SessionRecorderKt")

package ru.velvavio.polarwave3

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
 */
private val ISO_TS = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US) }

/** Render a millisecond epoch as ISO-8601 (to the ms) in the phone's local tz. */
fun phoneTimestamp(ms: Long): String = ISO_TS.get().format(Date(ms))

private val ISO_OFFSET_TS = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US) }

/** Render a millisecond epoch as ISO-8601 (to the ms) in the phone's local tz, with its offset. */
fun isoWithOffset(ms: Long): String = ISO_OFFSET_TS.get().format(Date(ms))
