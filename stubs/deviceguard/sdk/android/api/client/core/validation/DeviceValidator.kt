/*
 * Stand-in for the deviceguard device-validation SDK, whose only other end is its maker's servers
 * and which is not served. Only the members the project calls; a device validates as genuine, and
 * only the end of the validation is reported, unless genuine is set false (as a test may), when the
 * device is reported invalid first.
 */
package deviceguard.sdk.android.api.client.core.validation

import android.app.Activity

/** What a validation reports back. */
interface ValidationCallbacks {
    /** The device was found not to be genuine. */
    fun onDeviceInvalid()

    /** The validation is over. */
    fun onValidationFinished()
}

object DeviceValidator {
    /** What the maker's servers would find this device to be. */
    @JvmStatic
    var genuine: Boolean = true

    @JvmStatic
    fun validate(key: String, activity: Activity, callbacks: ValidationCallbacks) {
        if (!genuine) callbacks.onDeviceInvalid()
        callbacks.onValidationFinished()
    }
}
