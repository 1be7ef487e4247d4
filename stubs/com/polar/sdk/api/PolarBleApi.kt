// Stand-in for the Polar BLE SDK, which the registries here do not serve: only the members that the app calls.
// A sensor is a device; PolarBleApiDefaultImpl plays sensors back from files that the user gives.
package com.polar.sdk.api

import com.polar.androidcommunications.api.ble.model.DisInfo
import com.polar.androidcommunications.api.ble.model.gatt.client.ChargeState
import com.polar.sdk.api.model.PolarAccelerometerData
import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHealthThermometerData
import com.polar.sdk.api.model.PolarHrData
import com.polar.sdk.api.model.PolarPpgData
import com.polar.sdk.api.model.PolarSensorSetting
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import java.util.UUID

interface PolarBleApi {
    enum class PolarBleSdkFeature { FEATURE_HR, FEATURE_BATTERY_INFO, FEATURE_POLAR_ONLINE_STREAMING }
    enum class PolarDeviceDataType { ACC, PPG }

    fun setApiCallback(callback: PolarBleApiCallback)
    fun connectToDevice(identifier: String)
    fun disconnectFromDevice(identifier: String)
    fun startHrStreaming(identifier: String): Flowable<PolarHrData>
    fun requestStreamSettings(identifier: String, feature: PolarDeviceDataType): Single<PolarSensorSetting>
    fun startAccStreaming(identifier: String, sensorSetting: PolarSensorSetting): Flowable<PolarAccelerometerData>
    fun startPpgStreaming(identifier: String, sensorSetting: PolarSensorSetting): Flowable<PolarPpgData>
    fun shutDown()
}

/** What the SDK reports; every method does nothing unless the app overrides it. */
abstract class PolarBleApiCallback {
    open fun blePowerStateChanged(powered: Boolean) {}
    open fun deviceConnecting(polarDeviceInfo: PolarDeviceInfo) {}
    open fun deviceConnected(polarDeviceInfo: PolarDeviceInfo) {}
    open fun deviceDisconnected(polarDeviceInfo: PolarDeviceInfo) {}
    open fun bleSdkFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature) {}
    open fun hrNotificationReceived(identifier: String, data: PolarHrData.PolarHrSample) {}
    open fun batteryLevelReceived(identifier: String, level: Int) {}
    open fun batteryChargingStatusReceived(identifier: String, chargingStatus: ChargeState) {}
    open fun disInformationReceived(identifier: String, uuid: UUID, value: String) {}
    open fun disInformationReceived(identifier: String, disInfo: DisInfo) {}
    open fun htsNotificationReceived(identifier: String, data: PolarHealthThermometerData) {}
}
