/*
 * Stands in for the app's Application under Robolectric. It resets static state that would
 * otherwise leak from one test into the next: four of the app's singletons, the broadcast manager
 * instance and FileProvider's cache of roots. It then registers the transfer service's binder for
 * bindService, and only then runs the app's own onCreate. Each test therefore starts from the
 * state of a fresh process, with a working service binding.
 */
package com.quanoren.aw.android;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.quanoren.aw.android.api.ApiManager;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.LocalSettings;
import com.quanoren.aw.android.api.SearchHistory;
import com.quanoren.aw.android.fts.FileTransferService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application under Robolectric, which answers bindService with no service: as Android
 * does, the transfer service that the app binds is created and its binder handed to the app. And
 * since Robolectric keeps static fields from one test to the next, the app's settings singletons
 * (and the support library's broadcast manager and file provider roots) are dropped, as a new process would have them.
 */
public class TestHcpAnywhereApplication extends HcpAnywhereApplication {
    @Override
    public void onCreate() {
        // Dropped before super.onCreate, so anything the app reads during start-up is built again
        // for this test's application.
        drop(AppSettings.class, "instance");
        drop(LocalSettings.class, "instance");
        drop(SearchHistory.class, "instance");
        drop(ApiManager.class, "instance");
        drop(LocalBroadcastManager.class, "mInstance");
        forgetFileProviderRoots();
        Intent intent = new Intent(this, FileTransferService.class);
        ServiceController<FileTransferService> service = Robolectric.buildService(FileTransferService.class, intent);
        // Registered before super.onCreate, so any bind the app makes while starting already gets
        // the service's binder.
        shadowOf(this).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        super.onCreate();
        // The service's own onCreate runs only after the app's onCreate has finished.
        service.create();
    }

    /** FileProvider keeps each authority's roots for the process; each test's app has its own files folder. */
    private static void forgetFileProviderRoots() {
        try {
            // sCache is the support FileProvider's private static map of roots per authority,
            // reached by reflection because it has no public reset.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails app start-up at once instead of leaving old state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    private static void drop(Class<?> singleton, String field) {
        try {
            Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            // Setting a static field needs a null target; the next access then finds no cached
            // object.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
