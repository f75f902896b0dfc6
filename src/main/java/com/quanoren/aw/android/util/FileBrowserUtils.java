/*
 * Helpers that the file-browsing screens call to open, share and transfer entries, to show
 * directory and certificate fragments, and to check authentication options. openEntry sends a file
 * entry to startTransfer, which shows an OpenOutDialog. It sends a directory entry to
 * openDirectory, which starts a DirectoryListingActivity with the path as an extra. openFile and
 * shareFiles map each URI to a file under the app's files/cache folder through getCacheFile, wrap
 * that file in a FileProvider content URI and pick a MIME type with getMimeType. authenticate
 * fetches provider groups asynchronously and runs its task only when the list is empty or
 * hasMatchingEntry finds a fitting config.
 */
package com.quanoren.aw.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProviderGroup;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.exception.ApiError;
import com.quanoren.aw.android.api.exception.AnywhereException;
import com.quanoren.aw.android.api.exception.ClientCertificateException;
import com.quanoren.aw.android.api.exception.GenericApiError;
import com.quanoren.aw.android.api.exception.UserPasswordException;
import com.quanoren.aw.android.ui.activity.AnywhereBaseActivity;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.dialog.OpenOutDialog;
import com.quanoren.aw.android.ui.fragment.CertificateFragment;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.fragment.bean.FileListItem;
import com.quanoren.aw.android.ui.task.FetchAuthConfigsTask;
import com.quanoren.aw.android.ui.task.StringArgTask;
import com.quanoren.aw.android.ui.task.TaskCallback;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.hashing2.DomainNames;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sg.edu.nus.nbox.R;

/**
 * Utility class for common fragment behaviors.
 */
public class FileBrowserUtils {
  /**
   * Process-wide MimeTypeMap instance, read only by getMimeType.
   */
  private static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

  /**
   * Opens a cached file with an external viewer.
   */
  public static void openFile(AppCompatActivity activity, Uri uri) {
    // The file is resolved against the local cache, so the URI's path must name a file already
    // stored there; the external viewer gets a content URI rather than a raw file path.
    Uri contentUri =
        FileProvider.getUriForFile(activity, "sg.edu.nus.nbox.fileprovider", getCacheFile(activity, uri));
    String mimeType = getMimeType(uri);
    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    viewIntent.setDataAndType(contentUri, mimeType);
    // Without this read grant the receiving app could not open the content URI.
    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(viewIntent);
    } catch (ActivityNotFoundException e) {
      // The MIME type is passed along so the failure message can say which type had no viewer.
      UiExceptionHandler.handleFormattedException(activity, "file_open_failed", e, mimeType);
    }
  }

  /**
   * Initiates the appropriate action to opening an entry, depending on its kind.
   */
  public static void openEntry(AppCompatActivity activity,
                               FileListItem fileListItem,
                               EntryListFragment fragment,
                               OpenOutDialog.ErrorCallback errorCallback) {
    // Entry types other than FILE and DIRECTORY match no case and nothing happens.
    switch (fileListItem.getEntry().getType()) {
      case FILE:
        List<Entry> entries = Collections.singletonList(fileListItem.getEntry());
        // The file is wrapped in a one-element list, since startTransfer takes a list, and is
        // transferred relative to the fragment's current path.
        startTransfer(activity, entries, fragment.getCurrentPath(), errorCallback, true);
        break;

      case DIRECTORY:
        String entryName = fileListItem.getEntry().getName();
        String entryPath;
        // An entry name may be bare or may already include the current path, and both sides are
        // compared after DomainNames.normalize. For example, with current path "/docs", the name
        // "reports" becomes "/docs/reports", while the name "/docs/reports" is kept as it is.
        if (!DomainNames.normalize(entryName)
            .startsWith(DomainNames.normalize(fragment.getCurrentPath()))) {
          entryPath = new File(fragment.getCurrentPath(), entryName).getPath();
        } else {
          entryPath = entryName;
        }
        openDirectory(activity, entryPath);
        break;
    }
  }

  /**
   * Commences download of entries.
   */
  public static void startTransfer(AppCompatActivity activity,
                                   List<Entry> entries, String currentDirectory,
                                   OpenOutDialog.ErrorCallback errorCallback,
                                   boolean sendToApplication) {
    // The dialog receives the current directory and the error callback along with the entries.
    OpenOutDialog dialog =
        new OpenOutDialog(activity, entries, currentDirectory, sendToApplication, errorCallback);
    dialog.show();
  }

  /**
   * Opens the given path in a new DirectoryListingActivity, passing it in the "currentDirectory"
   * extra.
   */
  public static void openDirectory(AppCompatActivity activity, String newDirectoryPath) {
    Intent intent = new Intent(activity, DirectoryListingActivity.class);
    intent.putExtra("currentDirectory", newDirectoryPath);

    // Only AnywhereBaseActivity callers add the referral extra; other activities start the listing
    // without it.
    if (activity instanceof AnywhereBaseActivity) {
      // remember our parent for future navigability
      String parent = ((AnywhereBaseActivity) activity).getClassName();
      intent.putExtra("com.quanoren.aw.android.ui.activity.AnywhereActivity.referral", parent);
    }
    activity.startActivity(intent);
  }

  /**
   * Share a file with another activity via wildcard intent.
   */
  public static void shareFiles(AppCompatActivity activity, List<Uri> uriList) {
    // Builds the content URIs and a combined MIME type in the same pass.
    ArrayList<Uri> uries = Lists.newArrayList();
    String mimeType = null;
    for (Uri uri : uriList) {
      uries.add(FileProvider.getUriForFile(activity, "sg.edu.nus.nbox.fileprovider", getCacheFile(activity, uri)));
      if (mimeType == null) {
        mimeType = getMimeType(uri);
      } else if (!mimeType.equals("*/*") && !mimeType.equals(getMimeType(uri))) {
        mimeType = "*/*";
      }
    }
    String action = Intent.ACTION_SEND;
    // One URI is sent with ACTION_SEND and a single EXTRA_STREAM, and two or more use
    // ACTION_SEND_MULTIPLE with a list. uriList must hold at least one URI, because the single
    // branch reads index 0.
    boolean multiple = uries.size() > 1;
    if (multiple) {
      action = Intent.ACTION_SEND_MULTIPLE;
    }
    Intent shareIntent = new Intent(action);
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shareIntent.setType(mimeType);

    if (multiple) {
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uries);
    } else {
      shareIntent.putExtra(Intent.EXTRA_STREAM, uries.get(0));
    }
    try {
      // Started for a result with request code 32776, which the calling activity receives in
      // onActivityResult.
      activity.startActivityForResult(shareIntent, 32776);
    } catch (ActivityNotFoundException e) {
      UiExceptionHandler.handleExceptionWithMessage(activity, "file_share_failed", e);
    }

  }

  /**
   * Puts the given fragment into R.id.directoryList and returns it with its arguments set; a null
   * filter leaves out "searchCriterion". commit() only schedules the transaction, so the fragment
   * is not yet attached when this returns.
   */
  public static <T extends Fragment>
  T showDirectory(AppCompatActivity activity, T fragment, String currentDirectory, String filter,
                                    boolean focus) {
    FragmentManager fragMan = activity.getSupportFragmentManager();
    Fragment prevFrag = fragMan.findFragmentById(R.id.directoryList);
    FragmentTransaction transaction = fragMan.beginTransaction();

    Bundle bundle = new Bundle();
    bundle.putString("currentDirectory", currentDirectory);
    if (filter != null) {
      bundle.putString("searchCriterion", filter);
    }

    fragment.setArguments(bundle);

    // Adds the fragment when the container is empty, otherwise replaces the one already there.
    if (prevFrag == null) {
      transaction.add(R.id.directoryList, fragment);
    } else {
      transaction.replace(R.id.directoryList, fragment);
    }
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

    // With focus true the change stays off the back stack, so Back does not return to the previous
    // listing; otherwise Back pops back to it.
    if (focus) {
      transaction.disallowAddToBackStack();
    } else {
      transaction.addToBackStack(null);
    }

    transaction.commit();

    return fragment;
  }

  /**
   * Works like showDirectory but also stores sortBy under "sorting" and registers the fragment
   * under logTag, so it can be found by that tag. sortBy must be non-null since toString is called
   * on it, and a null currentDirectory leaves that argument out.
   */
  public static <T extends Fragment>
  T showSortedDirectory(AppCompatActivity activity,
                                    T fragment,
                                    String currentDirectory,
                                    ListingRequest.SortBy sortBy,
                                    String filterString,
                                    String logTag,
                                    boolean waitCommit) {
    FragmentManager fragMan = activity.getSupportFragmentManager();
    Fragment prevFrag = fragMan.findFragmentById(R.id.directoryList);
    FragmentTransaction transaction = fragMan.beginTransaction();

    Bundle bundle = new Bundle();
    if (currentDirectory != null) {
      bundle.putString("currentDirectory", currentDirectory);
    }
    bundle.putString("sorting", sortBy.toString());
    if (filterString != null) {
      bundle.putString("searchCriterion", filterString);
    }

    fragment.setArguments(bundle);

    if (prevFrag == null) {
      transaction.add(R.id.directoryList, fragment, logTag);
    } else {
      transaction.replace(R.id.directoryList, fragment, logTag);
    }
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

    // waitCommit true keeps the change off the back stack, as focus does in showDirectory.
    if (waitCommit) {
      transaction.disallowAddToBackStack();
    } else {
      transaction.addToBackStack(null);
    }

    transaction.commit();

    return fragment;
  }

  /**
   * Shows a CertificateFragment in R.id.txtCertificateScroll with the chain text under
   * "cert_chain_key"; a fragment already there is replaced, otherwise the new one is added.
   */
  public static void showCertificateChain(AppCompatActivity activity, String certificateChain) {
    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

    CertificateFragment certificateFragment = new CertificateFragment();
    Bundle b = new Bundle();
    b.putString("cert_chain_key", certificateChain);
    certificateFragment.setArguments(b);

    if (activity.getSupportFragmentManager().findFragmentById(R.id.txtCertificateScroll) != null) {
      transaction.replace(R.id.txtCertificateScroll, certificateFragment);
    } else {
      transaction.add(R.id.txtCertificateScroll, certificateFragment);
    }
    transaction.commit();
  }

  /**
   * Resolves a string resource by name, or returns {@code null} if there is none.
   */
  public static String getStringResource(Context context, String resource) {
    // getIdentifier returns 0 when no string resource has that name, which leads to the null
    // result.
    int rid =
        context.getResources().getIdentifier(resource, "string", context.getPackageName());
    if (rid != 0) {
      return context.getText(rid).toString();
    }
    return null;
  }

  /**
   * Constructs the cache location.
   */
  private static File getCacheFile(AppCompatActivity activity, Uri uri) {
    // Maps the URI path under filesDir/cache; for example, path "/docs/a.pdf" gives
    // filesDir/cache/docs/a.pdf. openFile and shareFiles both rely on this layout.
    File cacheDir = new File(activity.getFilesDir(), "cache");
    return new File(cacheDir, uri.getPath());
  }

  private static String getMimeType(Uri uri) {
    String mimeType;
    if (mimeTypeMap.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))) {
      mimeType = mimeTypeMap.getMimeTypeFromExtension(Files.getFileExtension(uri.getPath().toString()));
    } else {
      mimeType = "*/*";
    }
    return mimeType;
  }

  /**
   * Builds each item's full path with PathUtils.buildPath; the set drops duplicates and keeps no
   * order, and an empty list gives an empty set.
   */
  public static Set<String> collectPaths(String parentPath, List<FileListItem> fileList) {
    Set<String> paths = new HashSet<>();
    for (FileListItem fileListItem : fileList) {
      paths.add(PathUtils.buildPath(parentPath, fileListItem.getEntry()));
    }
    return paths;
  }

  /**
   * Newline placed before the first certificate and after each line of validity dates.
   */
  private static final char CERT_SEPARATOR = '\n';

  /**
   * Builds a human-readable description of a certificate chain.
   */
  public static String describeCertificates(X509Certificate[] certificateChain, Context context) {
    // An empty chain gives an empty string.
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (X509Certificate certificate : certificateChain) {
      // The first certificate is preceded by a plain newline and each later one by the separator
      // string resource, which keeps the entries apart.
      if (!first) {
        builder.append(context.getString(R.string.untrustedCertificateDialog_seperator));
      } else {
        builder.append(CERT_SEPARATOR);
        first = false;
      }
      builder.append(context.getString(R.string.untrustedCertificateDialog_subjectFormat,
          certificate.getSubjectX500Principal().getName("RFC2253")));
      builder.append(context.getString(R.string.untrustedCertificateDialog_versionFormat,
          certificate.getVersion()));
      // The locale comes from the current configuration so dates follow the UI language; that
      // configuration field is deprecated, hence the suppression.
      @SuppressWarnings("deprecation")
      Locale locale = context.getResources().getConfiguration().locale;
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
      Date notBefore = certificate.getNotBefore();
      Date notAfter = certificate.getNotAfter();
      // The dates and their closing newline are appended only when at least one date is present.
      if (notBefore != null || notAfter != null) {
        if (notBefore != null) {
          builder.append(context.getString(R.string.untrustedCertificateDialog_notBeforeFormat,
              dateFormat.format(notBefore)));
        }
        if (notAfter != null) {
          builder.append(context.getString(R.string.untrustedCertificateDialog_notAfterFormat,
              dateFormat.format(notAfter)));
        }
        builder.append(CERT_SEPARATOR);
      }
      // The serial number and the signature algorithm are each added only when non-null.
      BigInteger serialNumber = certificate.getSerialNumber();
      if (serialNumber != null) {
        builder.append(context.getString(R.string.untrustedCertificateDialog_serialNumberFormat,
            serialNumber));
      }
      String sigAlgName = certificate.getSigAlgName();
      if (sigAlgName != null) {
        builder.append(context.getString(R.string.untrustedCertificateDialog_sigAlgFormat,
            sigAlgName));
      }
    }

    return builder.toString();
  }

  /**
   * Determines the primary auth profile.
   *
   * @param authProviderGroup the auth provider group
   * @return the primary auth profile, {@code null} if none was found
   */
  public static AuthMethod findPrimary(AuthProviderGroup authProviderGroup) {
    // Returns the first config with priority 1 in the group's order, or null when none has it.
    for (final AuthMethod authConfig : authProviderGroup.getAuthConfigs()) {
      if (authConfig.getPriority() == 1) {
        return authConfig;
      }
    }
    return null;
  }

  /**
   * Finds a provider by the given id.
   *
   * @param providers the collection of providers
   * @param id        the id of the provider to return
   * @return the provider with the given id, or {@code null} if none was found
   */
  public static AuthProvider findById(List<AuthProvider> providers, long id) {
    // Linear scan that returns the first provider whose id equals the given one.
    for (final AuthProvider provider : providers) {
      if (provider.getId() == id) {
        return provider;
      }
    }
    return null;
  }

  /**
   * Returns true as soon as any config in any group matches both the auth type and the provider
   * kind; an empty group list gives false.
   */
  public static boolean hasMatchingEntry(final AuthMethod.AuthProviderType authType,
                                         final AuthProvider.ProviderKind providerKind, List<AuthProviderGroup> authProviderGroups) {
    for (final AuthProviderGroup authProviderGroup : authProviderGroups) {
      for (final AuthMethod authConfig : authProviderGroup.getAuthConfigs()) {
        if (authConfig.getAuthType().equals(authType)
            && authConfig.getProviderKind().equals(providerKind)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Fetches auth configurations for the argument in a FetchAuthConfigsTask and decides in its
   * callback whether to run target.
   */
  public static void authenticate(final AppCompatActivity activity,
                                  final AuthMethod.AuthProviderType authType, final AuthProvider.ProviderKind providerKind,
                                  final StringArgTask target, String argument) {
    new FetchAuthConfigsTask(new TaskCallback<List<AuthProviderGroup>>() {
      @Override
      public void onSuccess(List<AuthProviderGroup> data) {
        // An empty list is treated as no restriction, so the target runs; otherwise the target
        // runs only when a config matches.
        if (data.size() == 0 || hasMatchingEntry(authType, providerKind, data)) {
          target.execute();
        } else {
          AnywhereException error;
          // With no match the error is chosen by type: USER_PASSWORD gives UserPasswordException
          // and any other type gives ClientCertificateException. The error is delivered through
          // the target rather than shown here.
          if (authType.equals(AuthMethod.AuthProviderType.USER_PASSWORD)) {
            error = new UserPasswordException();
          } else {
            error = new ClientCertificateException();
          }
          target.deliverError(error);
        }
      }

      @Override
      public void onError(AnywhereException exception) {
        // ApiError failures are wrapped in GenericApiError before display, and the message is
        // keyed by the lower-cased AUTHENTICATION mode and the exception's error code.
        if (exception instanceof ApiError) {
          exception = new GenericApiError(exception);
        }
        UiExceptionHandler.showErrorMessage(activity,
            StringArgTask.AuthMode.AUTHENTICATION.toString().toLowerCase(), exception.getErrorCode(), exception);
      }
    }, argument, activity).execute();
  }
}
