package com.garmevex.dictate.common.util

import deviceguard.sdk.android.api.client.core.validation.ValidationCallbacks

/** Hands a device validation's reports to the two functions. */
class DeviceValidationCallbacks(
    private val onInvalid: () -> Unit,
    private val onFinished: () -> Unit
) : ValidationCallbacks {
    override fun onDeviceInvalid() = onInvalid()

    override fun onValidationFinished() = onFinished()
}
