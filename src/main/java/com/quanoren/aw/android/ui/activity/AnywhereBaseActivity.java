package com.quanoren.aw.android.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.SessionExpiredException;
import com.quanoren.aw.android.api.mdm.MdmPolicyHelper;
import com.quanoren.aw.android.util.UiExceptionHandler;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import sg.edu.nus.nbox.R;

/**
 * Base class for activities used by HCP Anywhere.
 */
public abstract class AnywhereBaseActivity extends AppCompatActivity {
    private static final TaggedLogger logger = TaggedLogger.forTag("AnywhereActivity");
    /**
     * Request codes for the device-admin and set-new-password screens, matched in
     * onActivityResult. The two values only need to differ.
     */
    private static final int MDM_ADMIN_REQUEST = 4919;
    private static final int MDM_PASSWORD_REQUEST = 4920;
    /**
     * Required complexity level, computed by computePasswordComplexity on API 29 and later. It stays 0 until
     * that runs.
     */
    public int passwordComplexity = 0;
    /**
     * Extra for retrieving the referral from an activity that was previously started.
     *
     * @see #getReferral
     */
    private static final String REFERRAL_EXTRA = "com.quanoren.aw.android.ui.activity.AnywhereActivity.referral";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Use the app's own up indicator when there is an action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.up);
        }
    }

    public String getClassName() {
        return getClass().getName();
    }

    /**
     * Returns a referral for this activity if one was provided when it was started.
     *
     * @return referral
     */
    public String getReferral() {
        return getIntent().getStringExtra(REFERRAL_EXTRA);
    }

    /**
     * Activities that are not AnywhereBaseActivity are ignored.
     */
    public static void enforceMdmPolicy(AppCompatActivity activity) {
        if (activity instanceof AnywhereBaseActivity) {
            enforceMdmPolicy((AnywhereBaseActivity) activity);
        }
    }

    public static void enforceMdmPolicy(AnywhereBaseActivity activity) {
        activity.checkMdmPolicy();
    }

    @SuppressWarnings({"NewApi", "deprecation"})
    private void checkMdmPolicy() {
        //Unless the device is managed by an MDM service, check for the admin component;
        //if there is none, enforce mdm.
        if (!MdmPolicyHelper.isDeviceManaged()) {

            ComponentName adminComponent = getAnywhereApplication().getAdminComponent();
            DevicePolicyManager devicePolicyManager = getAnywhereApplication().getDevicePolicyManager();

            if (devicePolicyManager.isAdminActive(adminComponent)) {
                //get device password settings
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //On API level 29:
                    //Determine complexity
                    computePasswordComplexity();
                    //If complexity is not met, ask the user to set a new password
                    if (devicePolicyManager.getPasswordComplexity() < passwordComplexity) {
                        showPasswordDialog();
                    }
                } else if (devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD) == true) {
                    applyPasswordPolicy(devicePolicyManager, adminComponent);
                    //Check if device password quality is sufficient
                    //Below API level 29:
                    if (!devicePolicyManager.isActivePasswordSufficient()) {
                        showPasswordDialog();
                    }
                }
            } else if (isPasswordPolicyEnabled()) {
                MdmPolicyHelper.enforce(getAnywhereApplication(), this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppSettings appSettings = AppSettings.getInstance(this);
        // Remote deregistration is checked first so the user is told why, instead of the screen
        // simply closing. The MDM policy is rechecked on every resume, and only for registered
        // users.
        if (appSettings.isRemotelyDeregistered()) {
            logger.log(LogLevel.DEBUG, "deregistered. Notifying user");
            UiExceptionHandler.handleException(this, new SessionExpiredException(appSettings.getApiVersion()));
        } else if (!appSettings.isRegistered()) {
            logger.log(LogLevel.DEBUG, "deregistered. finishing.");
            // Closes without a transition animation.
            overridePendingTransition(0, 0);
            finish();
        } else {
            logger.log(LogLevel.DEBUG, "Checking MDM.");
            checkMdmPolicy();
        }
    }

    @SuppressWarnings("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case MDM_ADMIN_REQUEST:
                // Refusing device admin deregisters the app and closes the screen.
                if (resultCode != Activity.RESULT_OK) {
                    //Device admin was not granted
                    getAnywhereApplication().deregister();
                    finish();
                }
                break;
            case MDM_PASSWORD_REQUEST:
                // The password is checked again on return. If it still falls short, the app
                // deregisters and the screen closes. On API 29 and later the comparison uses the
                // passwordComplexity from the last computePasswordComplexity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //check after returning from password activity that the password policy has been enforced before user can continue
                    if (getAnywhereApplication().getDevicePolicyManager().getPasswordComplexity() < passwordComplexity) {
                        getAnywhereApplication().deregister();
                        finish();
                    }
                    //below API level 29:
                } else if (!getAnywhereApplication().getDevicePolicyManager().isActivePasswordSufficient()) {
                    //The password set still does not meet the policy
                    getAnywhereApplication().deregister();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public HcpAnywhereApplication getAnywhereApplication() {
        return (HcpAnywhereApplication) getApplication();
    }

    private boolean isPasswordPolicyEnabled() {
        return AppSettings.getInstance(getApplicationContext()).isPasswordPolicyEnabled();
    }

    @SuppressWarnings("NewApi")
    private void applyPasswordPolicy(DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        if (settings.isPasswordPolicyEnabled()) {
            if (settings.isComplexPasswordRequired()) {
                devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
            } else {
                devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            }
            // The minimum length from settings is passed through unchanged.
            devicePolicyManager.setPasswordMinimumLength(adminComponent, settings.getPasswordMinLength());
        } else {
            // unset the policy, leave the defaults.
            devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            // Quality unspecified and length 0 remove any requirement this admin had set.
            devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
        }
    }

    @SuppressWarnings("NewApi")
    private void computePasswordComplexity() {
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        if (settings.isPasswordPolicyEnabled()) {
            // Servers older than VERSION_443 supply only a minimum length, which is mapped to a
            // level. For example, a length of 8 gives HIGH, 5 gives MEDIUM and 3 gives LOW, with
            // thresholds at 7 and 4.
            if (settings.getApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)) {
                // Use the value specified by server
                passwordComplexity = settings.getPasswordComplexity();
            } else {
                // Only support minimum length check
                if (settings.getPasswordMinLength() >= 7) {
                    passwordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
                } else if (settings.getPasswordMinLength() >= 4) {
                    passwordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
                } else {
                    passwordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
                }
            }
        } else {
            // Unset the policy, leave the defaults.
            passwordComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void showPasswordDialog() {
        // On API 29 and later the message stays empty when passwordComplexity matches none of the
        // three levels.
        String complexity = "";
        AppSettings settings = AppSettings.getInstance(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //on API 29:
            if (passwordComplexity == DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH) {
                complexity = String.format(getString(R.string.device_admin_messagebox_complexity_high));
            } else if (passwordComplexity == DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM) {
                complexity = String.format(getString(R.string.device_admin_messagebox_complexity_medium));
            } else if (passwordComplexity == DevicePolicyManager.PASSWORD_COMPLEXITY_LOW) {
                complexity = String.format(getString(R.string.device_admin_messagebox_complexity_low));
            }
        } else {
            // Device password quality is not sufficient because of value specified by MDM
            //below API 29:
            if (settings.isComplexPasswordRequired()) {
                // The format receives the minimum length, so a length of 6 is shown as 6 in the
                // message.
                complexity = String.format(getString(R.string.device_admin_messagebox_message2), settings.getPasswordMinLength());
            } else {
                complexity = String.format(getString(R.string.device_admin_messagebox_message1), settings.getPasswordMinLength());
            }
        }

        new AlertDialog.Builder(this).setIcon(R.drawable.ic_alert_dialog).setTitle(
                R.string.noticeMessageBox_title).setMessage(
                complexity
        ).setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Direct user to set password screen on API 29 depending on PW complexity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // LOW starts the password screen without a complexity extra. MEDIUM and HIGH
                    // pass the level to request it. Either way the result comes back as
                    // MDM_PASSWORD_REQUEST and is rechecked in onActivityResult.
                    if (passwordComplexity == DevicePolicyManager.PASSWORD_COMPLEXITY_LOW) {
                        startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
                                MDM_PASSWORD_REQUEST);
                    } else {
                        //pass in password complexity
                        startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                                .putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, passwordComplexity), MDM_PASSWORD_REQUEST);
                    }
                    //Direct user to set password screen below API 29
                } else {
                    startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
                            MDM_PASSWORD_REQUEST);
                }
            }
        }).show();
    }
}
