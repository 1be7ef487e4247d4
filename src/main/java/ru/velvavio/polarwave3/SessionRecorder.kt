package ru.velvavio.polarwave3

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Appends rows to one text file per stream name under
 * <baseDir>/sessions/<sessionName>/<name>.txt. The header line is written
 * only when the file is empty. [close] flushes and closes all files.
 */
class SessionRecorder(baseDir: File, sessionName: String) {
    private val dir: File = File(File(baseDir, "sessions"), sessionName).apply { mkdirs() }
    private val writers = ConcurrentHashMap<String, BufferedWriter>()
    val stamp: String = sessionName

    val path: String get() = dir.absolutePath

    @Synchronized
    @Throws(IOException::class)
    fun write(name: String, header: String, row: String) {
        // Each name opens its file once and reuses the writer. Append mode continues an existing
        // file.
        val w = writers.getOrPut(name) {
            val f = File(dir, "$name.txt")
            BufferedWriter(FileWriter(f, true)).also {
                // The length is checked before this writer has written anything, so only a new or
                // empty file gets the header.
                if (f.length() == 0L) {
                    it.append(header); it.append('\n')
                }
            }
        }
        w.append(row); w.append('\n')
    }

    @Synchronized
    fun close() {
        writers.values.forEach {
            // Errors are swallowed so one failing writer does not stop the rest from closing.
            try { it.flush(); it.close() } catch (_: Throwable) {}
        }
        writers.clear()
    }
}

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
 */
private val ISO_TS = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US) }

/** Render a millisecond epoch as ISO-8601 (to the ms) in the phone's local tz. */
fun phoneTimestamp(ms: Long): String = ISO_TS.get().format(Date(ms))

private val ISO_OFFSET_TS = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US) }

/** Render a millisecond epoch as ISO-8601 (to the ms) in the phone's local tz, with its offset. */
fun isoWithOffset(ms: Long): String = ISO_OFFSET_TS.get().format(Date(ms))
