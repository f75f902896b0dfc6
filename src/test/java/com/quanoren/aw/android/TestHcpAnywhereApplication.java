package com.quanoren.aw.android;

import android.content.Intent;

import com.quanoren.aw.android.fts.FileTransferService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application under Robolectric, which answers bindService with no service: as Android
 * does, the transfer service that the app binds is created and its binder handed to the app.
 */
public class TestHcpAnywhereApplication extends HcpAnywhereApplication {
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, FileTransferService.class);
        ServiceController<FileTransferService> service = Robolectric.buildService(FileTransferService.class, intent);
        shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        super.onCreate();
        service.create();
    }
}
