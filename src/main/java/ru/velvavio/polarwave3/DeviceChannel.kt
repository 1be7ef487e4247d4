package ru.velvavio.polarwave3

/** Column headers for per-device recordings. */
private const val ACC_HEADER = "Phone timestamp;sensor timestamp [ns];X [mg];Y [mg];Z [mg]"
/**
 * Fields are separated by semicolons, and rows must keep each header's column order.
 */
private const val PPG_HEADER = "Phone timestamp;sensor timestamp [ns];channel 0;channel 1;channel 2;ambient"
private const val BR_HEADER = "Phone timestamp;resp rate [rpm];quality;rsa rate [rpm];rsa amp [bpm];vagal"
private const val HR_HEADER = "Phone timestamp;HR [bpm];HRV [ms];Breathing interval [rpm];"
