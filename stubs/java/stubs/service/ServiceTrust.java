package stubs.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in trust for the remote service stand-in: a security provider, named in stubs/java.security
 * and loaded by the JVM's system class loader, whose key store type is the default one. The store
 * is a PKCS12 store; an empty one (load(null, null)) starts with the stand-in's certificate, so the
 * trust that ClientSocket.initializeSSL builds from it also trusts the stand-in.
 */
public class ServiceTrust extends Provider
{
    /** Where the stand-in's files are: the folder of the java.security override. */
    public static final File DIR = new File(System.getProperty("java.security.properties", "stubs/java.security")).getAbsoluteFile().getParentFile();
    public static final File KEYSTORE = new File(DIR, "service.p12");
    public static final char[] PASSWORD = "standin".toCharArray();
    public static final String ALIAS = "service";

    public ServiceTrust()
    {
        super("ServiceTrust", "1.0", "trust of the remote service stand-in");
        put("KeyStore.ServiceTrust", Store.class.getName());
    }

    /** The stand-in's own key store, key and certificate. */
    public static KeyStore keyStore() throws Exception
    {
        try (InputStream in = new FileInputStream(KEYSTORE))
        {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(in, PASSWORD);
            return ks;
        }
    }

    /** A TLS context that serves with the stand-in's key and certificate. */
    public static SSLContext serverContext() throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** A PKCS12 store that holds the stand-in's certificate when it is loaded empty. */
    public static final class Store extends KeyStoreSpi
    {
        private final KeyStore ks;

        public Store() throws Exception
        {
            ks = KeyStore.getInstance("PKCS12", "SUN");
        }

        private static <T> T run(Call<T> call)
        {
            try
            {
                return call.run();
            } catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        private interface Call<T>
        {
            T run() throws Exception;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
        {
            ks.load(stream, password);
            // Unlike a plain PKCS12 store, which stays empty after load(null, null), this one then
            // copies the certificate under the service alias from service.p12, so a failure to
            // read that file surfaces as an IllegalStateException rather than the declared
            // IOException.
            if (stream == null)
                run(() -> {
                    ks.setCertificateEntry(ALIAS, keyStore().getCertificate(ALIAS));
                    return null;
                });
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
        {
            return run(() -> ks.getKey(alias, password));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            return run(() -> ks.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            return run(() -> ks.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            return run(() -> ks.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
        {
            ks.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
        {
            ks.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
        {
            ks.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException
        {
            ks.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return run(ks::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return run(() -> ks.containsAlias(alias));
        }

        @Override
        public int engineSize()
        {
            return run(ks::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return run(() -> ks.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return run(() -> ks.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return run(() -> ks.getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
        {
            run(() -> {
                ks.store(stream, password);
                return null;
            });
        }
    }
}
