/*
 * Holds one PPI sample with its phoneMs, error and blocker values.
 */
package ru.velvavio.polarwave3

data class PpiPoint(val phoneMs: Long, val ppi: Int, val err: Int, val blocker: Boolean)
