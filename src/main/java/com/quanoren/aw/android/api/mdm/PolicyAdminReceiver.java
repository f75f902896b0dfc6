package com.quanoren.aw.android.api.mdm;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, through which it applies the server's password policy.
 */
public class PolicyAdminReceiver extends DeviceAdminReceiver {
}
