/*
 * Tracks whether another app administers the device, and pushes the stored password policy through
 * the app's own admin component. refresh scans the active admins and stores the result in a static
 * flag that isDeviceManaged reads. It rewrites password quality and minimum length only while the
 * app's admin is active. enforce only asks the user to activate that admin, so the policy takes
 * effect once refresh runs with the admin active.
 */
package com.quanoren.aw.android.api.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;

import java.util.List;

/**
 * Applies the server's password policy through the app's device administrator, unless another
 * MDM service manages the device.
 */
public class MdmPolicyHelper {
    /** Answered in AnywhereBaseActivity.onActivityResult as its MDM_ADMIN_REQUEST. */
    private static final int ADMIN_REQUEST = 4919;

    /**
     * volatile, so that a value written by refresh on one thread is seen by readers on other
     * threads.
     */
    private static volatile boolean deviceManaged;

    /** Whether another app administers the device; as found by the last refresh. */
    public static boolean isDeviceManaged() {
        return deviceManaged;
    }

    /**
     * Looks again at who administers the device and, while the app's administrator is active,
     * applies the stored policy; with the settings cleared that lifts the app's requirements.
     */
    @SuppressWarnings("deprecation")
    public static void refresh(HcpAnywhereApplication app) {
        DevicePolicyManager dpm = app.getDevicePolicyManager();
        ComponentName admin = app.getAdminComponent();
        boolean managed = false;
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName other : admins) {
                // Any admin from another package sets the flag, and the app's own admin never
                // does. A null or empty list leaves the device counted as not managed.
                managed |= !other.getPackageName().equals(app.getPackageName());
            }
        }
        deviceManaged = managed;
        if (dpm.isAdminActive(admin)) {
            AppSettings settings = AppSettings.getInstance(app);
            if (settings.isPasswordPolicyEnabled()) {
                // A complex policy needs letters and digits, and otherwise numeric is enough. For
                // example, complex with minimum length 6 gives alphanumeric quality and length 6.
                dpm.setPasswordQuality(admin, settings.isComplexPasswordRequired()
                        ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC : DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                dpm.setPasswordMinimumLength(admin, settings.getPasswordMinLength());
            } else {
                // With the policy off, unspecified quality and length 0 drop any requirement the
                // app set before.
                dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                dpm.setPasswordMinimumLength(admin, 0);
            }
        }
    }

    /** Asks the user to make the app a device administrator, so that the policy can be applied. */
    public static void enforce(HcpAnywhereApplication app, Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, app.getAdminComponent());
        // The result arrives in the activity's onActivityResult under this request code.
        activity.startActivityForResult(intent, ADMIN_REQUEST);
    }
}
