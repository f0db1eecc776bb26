/*
 * Stand-in for the device's "AndroidKeyStore" (the Android key store security provider), which
 * the JVM host lacks. It offers, under the provider name "AndroidKeyStore":
 * - KeyStore "AndroidKeyStore": an in-memory store of secret keys by alias, shared by all its
 *   instances for the life of the process; load(null) is all it needs.
 * - KeyGenerator "AES": initialised with an android.security.keystore.KeyGenParameterSpec, it
 *   makes a real AES key (by the JVM's own AES key generator; the spec's key size, else 128 bits)
 *   and keeps it in that store under the spec's keystore alias.
 * - Cipher "AES/CBC/PKCS7Padding", the name Android uses: the JVM's "AES/CBC/PKCS5Padding",
 *   which pads the same way for AES's 16-byte blocks.
 * Call install() once, as the device has the provider from the start.
 */
package devicestandin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The key store's entries, by alias. */
    private static final Map<String, StoredKey> KEYS = new LinkedHashMap<String, StoredKey>();

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the device's Android key store");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7Cipher.class.getName());
    }

    /**
     * Puts the provider first in the JVM's list unless it is there already. One registered from
     * another class loader (e.g. an earlier test sandbox) is replaced, so that the key store, the
     * key generator and the KeyGenParameterSpec class all come from the caller's class loader.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    /** The first provider other than this one offering the given service, e.g. "KeyGenerator.AES". */
    private static Provider otherProvider(String service) throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders(service);
        if (providers != null) {
            for (Provider provider : providers) {
                if (!NAME.equals(provider.getName())) {
                    return provider;
                }
            }
        }
        throw new NoSuchAlgorithmException("no provider besides " + NAME + " offers " + service);
    }

    private static final class StoredKey {
        final SecretKey key;
        final Date created;

        StoredKey(SecretKey key) {
            this.key = key;
            this.created = new Date();
        }
    }

    /** The in-memory key store: secret key entries only, no certificates. */
    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) {
                StoredKey stored = KEYS.get(alias);
                return stored == null ? null : stored.key;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (KEYS) {
                StoredKey stored = KEYS.get(alias);
                return stored == null ? null : new Date(stored.created.getTime());
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("only secret keys are kept here");
            }
            synchronized (KEYS) {
                KEYS.put(alias, new StoredKey((SecretKey) key));
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not kept here");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("certificates are not kept here");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<String>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("the key store lives in the device; it can't be written out");
        }

        /** Only load(null): the entries are already there. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("the key store lives in the device; load it with null");
            }
        }
    }

    /** Makes an AES key as the KeyGenParameterSpec says and keeps it under its alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "a KeyGenParameterSpec is needed, not " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES",
                        otherProvider("KeyGenerator.AES"));
                int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
                if (random != null) {
                    generator.init(keySize, random);
                } else {
                    generator.init(keySize);
                }
                // The key is an ordinary JVM AES key whose getEncoded() gives its bytes, unlike
                // Android, where a key store key's getEncoded() gives null. Only the spec's key
                // size and alias are used here. Android also binds the spec's purposes, block
                // modes, paddings and authentication settings to the key and refuses any use
                // outside them, including an IV chosen by the caller when encrypting, which it
                // refuses by default.
                SecretKey key = generator.generateKey();
                synchronized (KEYS) {
                    KEYS.put(spec.getKeystoreAlias(), new StoredKey(key));
                }
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** "AES/CBC/PKCS7Padding" done by the JVM's "AES/CBC/PKCS5Padding". */
    public static final class AesCbcPkcs7Cipher extends CipherSpi {

        private final Cipher cipher;

        public AesCbcPkcs7Cipher() {
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding",
                        otherProvider("Cipher.AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("only CBC: " + mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("only PKCS7Padding: " + padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random)
                throws InvalidKeyException {
            // Any AES key is accepted here, including one never kept in the key store, while
            // Android's key store cipher works only with key store keys.
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                                  SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                                  SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
                                   int outputOffset) throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
                                    int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
