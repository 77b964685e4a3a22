// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory,
// software-only key store (security level 0) serving KeyStore, KeyPairGenerator "EC" (from a
// KeyGenParameterSpec), KeyAgreement "ECDH" and KeyFactory "EC" (KeyInfo only).
package harness;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** The process's key entries by alias, in insertion order. */
    private static final Map<String, Held> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Only these four services are registered. Signature or Cipher requests for one of its keys
     * therefore go to another provider, and nothing checks the key's purposes there, whereas the
     * platform keystore registers such services and enforces the purposes.
     */
    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Host stand-in for the Android keystore");
        String p = AndroidKeyStoreProvider.class.getName();
        put("KeyStore." + NAME, p + "$KeyStoreImpl");
        put("KeyPairGenerator.EC", p + "$ECKeyPairGenerator");
        put("KeyAgreement.ECDH", p + "$ECDHKeyAgreement");
        put("KeyFactory.EC", p + "$ECKeyFactory");
    }

    /** Registers the provider once (replacing one left by another class loader). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Drops every key entry (static; Provider.clear() is the inherited Map method). */
    public static void clearEntries() {
        // Keys live only in this static map, so they vanish with the JVM and with this call. The
        // platform keystore keeps them across app restarts until they are deleted.
        ENTRIES.clear();
    }

    /** One key entry: the private key, its chain and what it was generated for. */
    private static final class Held {
        final PrivateKey key;
        final Certificate[] chain;
        final int purposes;
        final int origin;
        final String[] digests;
        final Date created = new Date();

        Held(PrivateKey key, Certificate[] chain, int purposes, int origin, String[] digests) {
            this.key = key;
            this.chain = chain.clone();
            this.purposes = purposes;
            this.origin = origin;
            this.digests = digests;
        }
    }

    private static Map.Entry<String, Held> find(Key key) {
        synchronized (ENTRIES) {
            for (Map.Entry<String, Held> e : ENTRIES.entrySet()) {
                if (e.getValue().key.equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** KeyStore "AndroidKeyStore": private key entries only, never stored to a stream. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false, and certificate entries are rejected further down, whereas the
            // platform keystore also holds trusted certificate entries.
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Held h = ENTRIES.get(alias);
            // Returns the software key made by the default provider, whose getEncoded gives the
            // key material. The platform returns a keystore-backed key whose getEncoded gives
            // null.
            return h == null ? null : h.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Held h = ENTRIES.get(alias);
            return h == null ? null : h.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Held h = ENTRIES.get(alias);
            return h == null ? null : h.chain[0];
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Held> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain[0].equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Held h = ENTRIES.get(alias);
            return h == null ? null : new Date(h.created.getTime());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            Held h = ENTRIES.get(alias);
            return h == null ? null : new KeyStore.PrivateKeyEntry(h.key, h.chain);
        }

        /** A key of this store keeps its purposes and gets the new chain; any other is imported. */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("A private key with a certificate chain is required");
            }
            Map.Entry<String, Held> known = find(key);
            Held h = known == null
                    ? new Held((PrivateKey) key, chain, 0, KeyProperties.ORIGIN_IMPORTED, new String[0])
                    : new Held((PrivateKey) key, chain, known.getValue().purposes,
                            known.getValue().origin, known.getValue().digests);
            ENTRIES.put(alias, h);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }
    }

    /**
     * KeyPairGenerator "EC" from a KeyGenParameterSpec: a default-provider key pair kept under the
     * spec's alias with a self-signed certificate (the spec's subject, serial and dates).
     */
    public static final class ECKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Use a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            if (spec.isStrongBoxBacked()) {
                // Thrown for every StrongBox-backed spec, as on a device that has no StrongBox.
                throw new StrongBoxUnavailableException("Failed to generate key pair: no StrongBox");
            }
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                if (!(curve instanceof ECGenParameterSpec)) {
                    int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
                    curve = new ECGenParameterSpec("secp" + size + "r1");
                }
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                kpg.initialize(curve, random == null ? new SecureRandom() : random);
                KeyPair pair = kpg.generateKeyPair();

                X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, spec.getCertificateSerialNumber(),
                                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject,
                                pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                String[] digests = spec.isDigestsSpecified() ? spec.getDigests() : new String[0];
                ENTRIES.put(spec.getKeystoreAlias(), new Held(pair.getPrivate(), new Certificate[]{cert},
                        spec.getPurposes(), KeyProperties.ORIGIN_GENERATED, digests));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("Failed to generate key pair", e);
            }
        }
    }

    /** KeyAgreement "ECDH" with a key of this store, computed by another provider. */
    public static final class ECDHKeyAgreement extends KeyAgreementSpi {
        private KeyAgreement delegate;

        @Override
        protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
            Map.Entry<String, Held> e = find(key);
            if (e == null) {
                throw new InvalidKeyException("Not an AndroidKeyStore key");
            }
            if ((e.getValue().purposes & KeyProperties.PURPOSE_AGREE_KEY) == 0) {
                throw new InvalidKeyException("Key " + e.getKey() + " is not for key agreement");
            }
            try {
                // Our provider comes last, so the default selection hands the key to the JDK's or BC's ECDH.
                delegate = KeyAgreement.getInstance("ECDH");
                delegate.init(key, random == null ? new SecureRandom() : random);
            } catch (NoSuchAlgorithmException ex) {
                throw new InvalidKeyException(ex);
            }
        }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params != null) {
                throw new InvalidAlgorithmParameterException("ECDH takes no parameters");
            }
            engineInit(key, random);
        }

        private KeyAgreement delegate() {
            if (delegate == null) {
                throw new IllegalStateException("Not initialized");
            }
            return delegate;
        }

        @Override
        protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
            return delegate().doPhase(key, lastPhase);
        }

        @Override
        protected byte[] engineGenerateSecret() {
            return delegate().generateSecret();
        }

        @Override
        protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
            return delegate().generateSecret(sharedSecret, offset);
        }

        @Override
        protected SecretKey engineGenerateSecret(String algorithm)
                throws NoSuchAlgorithmException, InvalidKeyException {
            return delegate().generateSecret(algorithm);
        }
    }

    /** KeyFactory "EC": only KeyInfo of a key of this store (software level 0); no key material. */
    public static final class ECKeyFactory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            Map.Entry<String, Held> e = find(key);
            // Only KeyInfo of a stored private key is answered here. The platform's factory also
            // gives X509EncodedKeySpec and ECPublicKeySpec for its public keys.
            if (e == null || keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("Only KeyInfo of AndroidKeyStore keys is supported");
            }
            Held h = e.getValue();
            int size = ((ECKey) h.key).getParams().getCurve().getField().getFieldSize();
            String[] none = new String[0];
            // Every key reports software level, not inside secure hardware, no user authentication
            // and unlimited use, whatever the spec asked for. The platform reports the level and
            // restrictions the key actually has.
            return (T) new KeyInfo(e.getKey(), false, h.origin, size, null, null, null, h.purposes,
                    none, none, h.digests.clone(), none, false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Use KeyPairGenerator with a KeyGenParameterSpec");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Use KeyPairGenerator with a KeyGenParameterSpec");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            if (find(key) == null) {
                throw new InvalidKeyException("Not an AndroidKeyStore key");
            }
            return key;
        }
    }
}
