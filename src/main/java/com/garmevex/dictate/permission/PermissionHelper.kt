package com.garmevex.dictate.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * The camera permission of a screen: whether it is held, asking for it, and reading the answer
 * the screen gets in onRequestPermissionsResult.
 */
class PermissionHelper(private val fragment: Fragment) {

    fun hasPermissions(): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions() {
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
    }

    fun isPermissionGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        requestCode == REQUEST_CODE && permissions.indices.any {
            permissions[it] == Manifest.permission.CAMERA && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        }

    private companion object {
        const val REQUEST_CODE = 1008
    }
}
