package com.quanoren.aw.android;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quanoren.aw.android.api.ApiManager;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.LocalSettings;
import com.quanoren.aw.android.api.SearchHistory;
import com.quanoren.aw.android.fts.FileTransferService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application under Robolectric, which answers bindService with no service: as Android
 * does, the transfer service that the app binds is created and its binder handed to the app. And
 * since Robolectric keeps static fields from one test to the next, the app's settings singletons
 * (and the support library's broadcast manager) are dropped, as a new process would have them.
 */
public class TestHcpAnywhereApplication extends HcpAnywhereApplication {
    @Override
    public void onCreate() {
        drop(AppSettings.class, "instance");
        drop(LocalSettings.class, "instance");
        drop(SearchHistory.class, "instance");
        drop(ApiManager.class, "instance");
        drop(LocalBroadcastManager.class, "mInstance");
        Intent intent = new Intent(this, FileTransferService.class);
        ServiceController<FileTransferService> service = Robolectric.buildService(FileTransferService.class, intent);
        shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        super.onCreate();
        service.create();
    }

    private static void drop(Class<?> singleton, String field) {
        try {
            Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
