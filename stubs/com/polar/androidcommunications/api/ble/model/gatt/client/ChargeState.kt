// Stand-in for a Polar BLE SDK type (not served by the registries here): the app only names it.
package com.polar.androidcommunications.api.ble.model.gatt.client

enum class ChargeState { UNKNOWN }
