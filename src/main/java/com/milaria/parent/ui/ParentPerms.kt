/*
 * Reports whether notifications may be posted, checking the POST_NOTIFICATIONS grant at runtime
 * only when SDK_INT is 33 or higher.
 */
package com.milaria.parent.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object ParentPerms {
    // Android 13 미만에서는 알림 권한이 따로 필요 없다.
    fun notificationsGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
