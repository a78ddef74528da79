/*
 * Builds the array of runtime permissions still ungranted, checking each only on API levels where
 * it must be requested at runtime, and separately reports whether activity recognition is usable.
 */
package com.lorvevo.strideup.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object StepPermissions {
    fun missing(context: Context): Array<String> = buildList {
        // ACTIVITY_RECOGNITION is checked only on API 29 (Q) or later, so older devices never get
        // it in the array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !context.granted(Manifest.permission.ACTIVITY_RECOGNITION)
        ) add(Manifest.permission.ACTIVITY_RECOGNITION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !context.granted(Manifest.permission.POST_NOTIFICATIONS)
        ) add(Manifest.permission.POST_NOTIFICATIONS)
        // A missing fine-location grant adds both location permissions, even if coarse is already
        // granted.
        if (!context.granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }.toTypedArray()

    /**
     * Below Q this returns true without checking, matching missing, which never lists the
     * permission there.
     */
    fun hasActivityRecognition(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.granted(Manifest.permission.ACTIVITY_RECOGNITION)

    private fun Context.granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
