/*
 * Runnable that first loads the stored server certificates into the application, then refreshes
 * the MDM policy state; it keeps no state of its own beyond the application.
 */
package com.quanoren.aw.android.util;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.mdm.MdmPolicyHelper;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

/**
 * Start-up work that need not hold up the first screen: the trusted server certificates are
 * handed to the REST client and the device's MDM state is read.
 */
public class StartupInitializer implements Runnable {
    private static final TaggedLogger LOG = TaggedLogger.forTag("Startup");

    private final HcpAnywhereApplication app;

    public StartupInitializer(HcpAnywhereApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            // An ApiError here is only logged, so a certificate failure never stops the MDM
            // refresh below.
            app.loadServerCertificate();
        } catch (ApiError e) {
            LOG.log(LogLevel.WARN, "Could not load the stored server certificates", e);
        }
        // Runs after the certificate step in every case; exceptions thrown from it are not caught.
        MdmPolicyHelper.refresh(app);
    }
}
