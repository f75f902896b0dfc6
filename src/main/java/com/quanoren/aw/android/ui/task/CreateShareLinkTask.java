/*
 * Asks the server for a share link to one path and returns it as a string, with the access code
 * appended after a comma when a code is required. When the API version is at or above
 * RestApiVersion.VERSION_440 and the unique id is missing, the id is first looked up from the
 * entry's metadata. The transfer service's stored ids for that path are then refreshed. A failed
 * lookup is only logged, and the link is requested anyway.
 */
package com.quanoren.aw.android.ui.task;

import android.support.v7.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AppSettings;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.hashing2.DomainNames;

import java.util.UUID;

/**
 * Generates a share link for a file.
 */
public class CreateShareLinkTask extends BaseTask<String> {

    private static final TaggedLogger log = TaggedLogger.forTag("CreateLinkTask");

    /**
     * String form of the all-zero UUID; a uniqueId equal to it counts as missing, just like null
     * or empty.
     */
    private static final String NIL_UUID = new UUID(0L, 0L).toString();

    private final String path;
    private final Integer expiresInDays;
    private final Boolean allowDownload;
    private final Boolean requireCode;
    private final ShareLinkRequest.PermissionType permission;
    private final FileTransferService transferService;
    /**
     * Not final: computeResult stores the fetched id here, so a rerun after a restart skips the
     * lookup if a usable id was stored.
     */
    private String uniqueId;

    public CreateShareLinkTask(AppCompatActivity context, TaskCallback<String> callback,
                               String path, String uniqueId,
                               Integer expiresInDays, Boolean allowDownload, Boolean requireCode,
                               ShareLinkRequest.PermissionType permission,
                               FileTransferService transferService) {
        super(context, callback);
        this.path = path;
        this.uniqueId = uniqueId;
        this.expiresInDays = expiresInDays;
        this.allowDownload = allowDownload;
        this.requireCode = requireCode;
        this.permission = permission;
        this.transferService = transferService;
    }

    @Override
    protected TaskResult<String> computeResult() {
        TaskResult<String> result;
        try {
            HcpAnywhereApplication application = (HcpAnywhereApplication)
                getContext().getApplication();
            RestWrapper restWrapper = application.getClientSettings();
            // Fetch uniqueId if needed.
            if (AppSettings.getInstance(getContext()).getApiVersion()
                .isGreaterThanOrEqualTo(RestApiVersion.VERSION_440) &&
                ((uniqueId == null) || uniqueId.isEmpty() || uniqueId.equals(NIL_UUID))) {
                try {
                    Entry entry = restWrapper.getEntry(path);
                    uniqueId = entry.getUniqueId();
                    // Only a cached path whose upload item has a local file gets its stored ids
                    // refreshed, and the ids are keyed by the normalized path.
                    if (transferService.isCached(path)) {
                        if (transferService.getUploadItem(
                                path, entry.getUniqueId(), entry.getParentUniqueId())
                                .getFile() != null) {
                            String encodedPath = DomainNames.normalize(path);
                            transferService.updateUniqueIds(
                                encodedPath, entry.getUniqueId(), entry.getParentUniqueId());
                        }
                    }
                } catch (AnywhereException e) {
                    // Non-fatal: the link request below still runs, and uniqueId keeps whatever it
                    // held when the exception was thrown, which is the fetched id if only the
                    // cache update failed.
                    log.log(LogLevel.INFO, "unexpected error fetching file metadata", e);
                    // ignore
                }
            }
            // Make link request.
            ShareLinkResponse response = restWrapper.createShareLink(getContext(), path, uniqueId,
                expiresInDays, allowDownload, requireCode, permission);
            if (response != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(response.getLink());
                // Boolean.TRUE.equals treats a null requireCode as false; for example, link L with
                // code C gives "L,C", while without a required code the result is just "L".
                if (Boolean.TRUE.equals(requireCode)) {
                    sb.append(',').append(response.getAccessCode());
                }
                result = new TaskResult<>(sb.toString());
            } else {
                // A null response is reported through onError as an ApiError.
                result = new TaskResult<>(new ApiError("Failed to generate link"));
            }
        } catch (AnywhereException e) {
            // Only AnywhereException is caught, and it is passed on unchanged, so certificate
            // exceptions reach BaseTask's dialogs.
            result = new TaskResult<>(e);
        }
        return result;
    }

}
