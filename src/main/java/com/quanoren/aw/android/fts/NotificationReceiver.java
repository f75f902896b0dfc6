/*
 * Takes the notification's action and its "notification_id" extra and forwards both to the file
 * transfer service when the service can be had. For the "click" and "add_favorite" actions it also
 * starts the folder listing for the "currentDirectory" extra.
 */
package com.quanoren.aw.android.fts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;

/**
 * Receives the click and delete actions of the transfer notifications. The service is told of each
 * action; a click opens the folder of the transfer (the root for the batch notification).
 */
public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Receivers run on the main thread, where the service is null until it is bound.
        final FileTransferService service =
                ((HcpAnywhereApplication)context.getApplicationContext()).awaitFileTransferService(true);
        if (service != null)
        {
            // A missing id extra arrives as -1.
            service.onNotificationAction(intent.getIntExtra("notification_id", -1), action);
        }
        // Other actions, such as a delete, only reach the service.
        if ("click".equals(action) || "add_favorite".equals(action))
        {
            final Intent open = new Intent(context, DirectoryListingActivity.class);
            final String directory = intent.getStringExtra("currentDirectory");
            // No folder extra means the root.
            open.putExtra("currentDirectory", directory != null ? directory : "/");
            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP drops
            // any activities above an existing listing.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(open);
        }
    }
}
