// Stand-in for the Polar BLE SDK's data classes (not served by the registries here): only the members that the app calls.
package com.polar.sdk.api.model

data class PolarDeviceInfo(val deviceId: String)

data class PolarHrData(val samples: List<PolarHrSample>) {
    data class PolarHrSample(val hr: Int, val rrsMs: List<Int>)
}

data class PolarAccelerometerData(val samples: List<PolarAccelerometerDataSample>) {
    data class PolarAccelerometerDataSample(val timeStamp: Long, val x: Int, val y: Int, val z: Int)
}

data class PolarPpgData(val samples: List<PolarPpgSample>) {
    data class PolarPpgSample(val timeStamp: Long, val channelSamples: List<Int>)
}

/** A played-back stream has one setting: the one its file was recorded with. */
class PolarSensorSetting {
    fun maxSettings(): PolarSensorSetting = this
}

class PolarHealthThermometerData
