package com.quanoren.aw.android.api.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.api.exception.CertificateValidationException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * CombinedTrustManager
 * A TrustManager that is backed by both the systems default KeyStore, as well as a custom KeyStore
 */
public class CombinedTrustManager implements X509TrustManager {


    /**
     * System trust managers, loaded once at construction and never replaced; every check falls
     * back to them.
     */
    private final Collection<X509TrustManager> defaultManagers;
    /**
     * Always replaced as a whole collection, never edited in place; an empty collection means only
     * the system trust managers decide.
     */
    private Collection<X509TrustManager> customManagers;


    private CombinedTrustManager() throws KeyStoreException, NoSuchAlgorithmException
    {
        // Starts empty and non-null, so the system store alone decides until certificates are
        // loaded, and the field can already be locked on.
        this.customManagers = Collections.emptyList();
        this.defaultManagers = loadDefaultManagers();
    }


    /**
     * Create a CombinedTrustManager with the supplied certificates
     * @param certificates An array of X509Certificates to include in the KeyStore
     * @return A CombinedTrustManager initialised with the given certificates
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @see #loadCertificates(X509Certificate[])
     */
    public static CombinedTrustManager fromCertificates(X509Certificate[] certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        CombinedTrustManager manager = new CombinedTrustManager();
        // A null array leaves the manager with system trust only.
        if(certificates != null) manager.loadCertificates(certificates);
        return manager;
    }


    /**
     * Load an array of certificates into a KeyStore, and initialise our custom TrustManagers
     * @param certificates An array of X509Certificates to include in the KeyStore
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @see #setKeyStore(java.security.KeyStore)
     */
    public void loadCertificates(X509Certificate[] certificates)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        Preconditions.checkNotNull(certificates);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // An empty in-memory store; a KeyStore must be loaded before entries can be set.
        store.load(null);
        for(X509Certificate certificate : certificates) {
            // The alias is the subject name, so a later certificate with the same subject replaces
            // an earlier one. Null elements are skipped.
            if(certificate != null) store.setCertificateEntry(
                certificate.getSubjectX500Principal().getName(),
                certificate);
        }
        // Replaces any earlier custom set rather than adding to it.
        setKeyStore(store);
    }


    /**
     * Set the supplied KeyStore to the CombinedTrustManager, initialising our custom TrustManagers
     * @param keystore the KeyStore to be used by our CombinedTrustManager
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public void setKeyStore(KeyStore keystore)
            throws KeyStoreException, NoSuchAlgorithmException
    {
        Preconditions.checkNotNull(keystore);
        synchronized (customManagers) {
            // createManagers runs before the assignment, so if it throws, the previous custom
            // managers stay in place.
            customManagers = createManagers(keystore);
        }
    }


    /**
     * Reset the CombinedTrustManager to it's default certificate trust (the systemwide KeyStore)
     */
    public void reset()
    {
        synchronized (customManagers) {
            customManagers = Collections.emptyList();
        }
    }


    /**
     * Thread-safe access to the list of custom {@link X509TrustManager}s
     * @return a Collection of the custom X509 TrustManagers
     */
    private Collection<X509TrustManager> getCustomManagers()
    {
        synchronized (customManagers) {
            // Both possible values are unmodifiable (emptyList or createManagers), so callers may
            // iterate the returned collection without holding the lock.
            return customManagers;
        }
    }


    /**
     * Check if a given set of certificates is trusted as a client certificate chain
     * This method delegates directly to the appropriate trust managers
     * @param chain The position of the certificates in a certificate chain, this MUST start with the certificate
     *              for our server at index 0.
     * @param authType authentication type for TrustManager. i.e. RSA, SHA
     * @throws UntrustedChainException
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws UntrustedChainException
    {
        // Custom managers are tried first. Acceptance by any single manager in either set is
        // enough.
        if(!isClientTrusted(getCustomManagers(), chain, authType) && !isClientTrusted(defaultManagers, chain, authType))
            throw new UntrustedChainException(chain);
    }


    /**
     * Check if a given set of certificates is trusted as a server certificate chain
     *
     * This method delegates directly to the appropriate trust managers, but also performs checks to guarantee
     * a minimum level of certificate chain validity.
     *
     * If added certificate is not trustworthy we will throw an exception and fail the connection.
     * @param chain The position of the certificates in a certificate chain, this MUST start with the certificate
     *              for our server at index 0.
     * @param authType Authentication type for TrustManager. i.e. RSA, SHA
     * @throws CertificateValidationException
     * @throws UntrustedChainException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateValidationException, UntrustedChainException {
        // Dates are checked on every certificate before any trust manager runs, so a not-yet-valid
        // or expired chain is reported with its specific reason.
        if(!isNotBeforeValid(chain))
            throw new CertificateValidationException(chain, CertificateValidationException.Reason.NOT_ISSUED);
        if(hasExpired(chain))
            throw new CertificateValidationException(chain, CertificateValidationException.Reason.EXPIRED);
        // Index 0 is the leaf and is skipped. chain[i] has i-1 CA certificates below it before the
        // leaf, and a path length constraint must allow that many. For example, at i=2 the
        // constraint must be at least 1. A non-CA certificate returns -1 and so fails even at i=1.
        // Only version 3 certificates carry the extension.
        for(int i = 1; i < chain.length; i++)
            if(chain[i].getVersion() >= 3 && chain[i].getBasicConstraints() < i - 1)
                throw new CertificateValidationException(chain, CertificateValidationException.Reason.CHAIN_TOO_LONG);
        if(!isServerTrusted(getCustomManagers(), chain, authType) && !isServerTrusted(defaultManagers, chain, authType)) {
            // An untrusted chain whose last certificate is not self-signed gets its own reason. A
            // self-signed root that is not in either store gives UntrustedChainException. The
            // length test keeps an empty chain from indexing -1.
            if(chain.length > 0 && !isSelfSigned(chain[chain.length - 1]))
                throw new CertificateValidationException(chain, CertificateValidationException.Reason.UNTRUSTED_NOT_SELF_SIGNED);
            throw new UntrustedChainException(chain);
        }
    }


    /**
     * Get a list of acceptedIssuers from both the default and custom TrustManagers
     *
     * @return An array of X509Certificates that this TrustManager accepts
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Custom issuers come first, then system ones; duplicates are kept.
        List<X509Certificate> issuers = Lists.newArrayList();
        issuers.addAll(collectIssuers(getCustomManagers()));
        issuers.addAll(collectIssuers(defaultManagers));
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }


    /**
     * Load the default system provided list of trusted certificates
     *
     * @return A Collection of X509TrustManagers with the default trusted certificates loaded
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private static Collection<X509TrustManager> loadDefaultManagers()
            throws KeyStoreException, NoSuchAlgorithmException
    {
        // A null KeyStore makes the TrustManagerFactory use the platform's default trust store.
        return createManagers((KeyStore) null);
    }

    /**
     * Create a list of X509TrustManagers with the provided keystore loaded
     *
     * @param keystore a KeyStore to initialise the TrustManager with
     * @return A Collection of X509TrustManagers initialised with the provided keystore
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private static Collection<X509TrustManager> createManagers(KeyStore keystore)
            throws KeyStoreException, NoSuchAlgorithmException
    {
        List<X509TrustManager> managers = Lists.newArrayList();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for(TrustManager tm : factory.getTrustManagers())
            if(tm instanceof X509TrustManager) managers.add((X509TrustManager) tm);
        // Unmodifiable so the shared reference returned by getCustomManagers cannot be altered.
        return Collections.unmodifiableCollection(managers);
    }

    /**
     * Check if client certificate chain is trusted, using the provided trust managers
     * @param managers A list of X509TrustManager to pass the client chain to
     * @param chain The position of the certificates in a certificate chain, this MUST start with the certificate
     *              for our server at index 0.
     * @param authType authentication type for TrustManager. i.e. RSA, SHA
     * @return a boolean indicating whether the client chain is trusted
     */
    private static boolean isClientTrusted(Collection<X509TrustManager> managers, X509Certificate[] chain, String authType) {
        // A CertificateException is only one manager's rejection; the next manager is tried. An
        // empty collection yields false.
        for(X509TrustManager tm : managers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return true;
            } catch (CertificateException ignored) { }
        }
        return false;
    }


    /**
     * Check if server certificate chain is trusted, using the provided trust managers
     * @param managers A list of X509TrustManager to pass the server chain to
     * @param chain The position of the certificates in a certificate chain, this MUST start with the certificate
     *              for our server at index 0.
     * @param authType authentication type for TrustManager. i.e. RSA, SHA
     * @return a boolean indicating whether the server chain is trusted
     */
    private static boolean isServerTrusted(Collection<X509TrustManager> managers, X509Certificate[] chain, String authType) {
        for(X509TrustManager tm : managers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return true;
            } catch (CertificateException ignored) { }
        }
        return false;
    }

    private static Collection<X509Certificate> collectIssuers(Collection<X509TrustManager> managers) {
        List<X509Certificate> issuers = Lists.newArrayList();
        for(X509TrustManager tm : managers) {
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers;
    }


    private static boolean isNotBeforeValid(X509Certificate[] certificates)
    {
        Date now = new Date();
        for(X509Certificate certificate : certificates) {
            // One certificate that is not yet valid fails the whole chain. A time equal to
            // notBefore counts as valid.
            if(now.before(certificate.getNotBefore())) return false;
        }
        return true;
    }


    private static boolean hasExpired(X509Certificate[] certificates)
    {
        Date now = new Date();
        for(X509Certificate certificate : certificates) {
            // A time equal to notAfter does not count as expired.
            if(now.after(certificate.getNotAfter())) return true;
        }
        return false;
    }


    private static boolean isSelfSigned(X509Certificate certificate)
    {
        // Compares names only; the signature is not checked.
        return certificate.getIssuerDN().equals(certificate.getSubjectDN());
    }
}
