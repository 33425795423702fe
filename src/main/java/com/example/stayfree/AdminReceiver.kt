/*
 * The app's device admin ("Uninstall block"). While it is active Android refuses to uninstall the
 * app; Release.run removes it.
 */
package com.example.stayfree

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
