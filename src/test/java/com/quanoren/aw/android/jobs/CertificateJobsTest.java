package com.quanoren.aw.android.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.quanoren.aw.android.AppRunner;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import okhttp3.tls.HeldCertificate;
import sg.edu.nus.nbox.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CertificateJobsTest extends CdeJobTest {
    private void restartServer(HeldCertificate cert) throws Exception {
        server.stop();
        server = StubServer.start(0, served, new File("stubs/server/users.properties"), cert);
    }

    @Test
    public void expired() throws Exception {
        long day = 86400000L;
        restartServer(new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .validityInterval(System.currentTimeMillis() - 10 * day, System.currentTimeMillis() - day).build());
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        Dialog d = dialog();
        System.out.println("DIALOG " + AppRunner.visibleText(d.getWindow().getDecorView()));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Activity view = nextScreen(screen);
        System.out.println("SCREEN " + view + AppRunner.visibleText(view));
    }

    @Test
    public void notSelfSigned() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Root").build();
        restartServer(new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .signedBy(root).build());
        Activity screen = AppRunner.launch();
        type(screen, R.id.txtServer, address());
        tap(screen, R.id.btnOK);
        Dialog d = dialog();
        System.out.println("DIALOG " + AppRunner.visibleText(d.getWindow().getDecorView()));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        System.out.println("SCREEN " + screen + AppRunner.visibleText(screen));
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog()+ AppRunner.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
