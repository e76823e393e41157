package com.garmevex.dictate.rules.domain.request

/** What the device validation found out about this device. */
enum class DeviceStatus {
    VALID,
    INVALID
}

/** The device's validation status, for the whole app. */
object DeviceStatusSingleton {
    var status: DeviceStatus = DeviceStatus.VALID
        private set

    fun setDeviceStatus(status: DeviceStatus) {
        this.status = status
    }
}
