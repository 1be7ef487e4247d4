/*
 * Carries one session's settings: codes, session number, condition, mode, rest lengths, optional
 * sensor choices and a PPI switch that is on by default.
 */
package ru.velvavio.polarwave3

data class ProtocolSetup(
    val sessionCode: String,
    val clientCode: String,
    val therapistCode: String,
    val sessionNumber: Int,
    val condition: String,
    val mode: String,
    val restPreMin: Int,
    val restPostMin: Int,
    val therapistSensor: String? = null,
    val clientSensor: String? = null,
    val allSensors: List<String> = emptyList(),
    val ppiEnabled: Boolean = true,
)
