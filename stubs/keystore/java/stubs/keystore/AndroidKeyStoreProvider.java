/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM lacks. The platform
 * installs it on a device; here stubs/keystore/java.security installs it for every JVM that runs
 * the app. Keys stay in this process's memory: the KeyStore loads, finds, returns and deletes them,
 * the KeyGenerators make HmacSHA512 and AES keys under the alias of the KeyGenParameterSpec, and
 * the SecretKeyFactory describes a key with a KeyInfo. The app's classes come from Robolectric's
 * class loader, so their types are reached by reflection.
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class AndroidKeyStoreProvider extends Provider {

    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.HmacSHA512", Generator.HmacSHA512.class.getName());
        put("KeyGenerator.AES", Generator.AES.class.getName());
        put("SecretKeyFactory.HmacSHA512", Factory.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        /**
         * Loading ignores the stream and password and reads nothing. Keys exist only in KEYS, and
         * nothing is written to storage as on a device.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        /**
         * Importing a key is refused, whereas the device keystore accepts imported secret keys
         * through setEntry with protection parameters.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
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
            return null;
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
        public void engineStore(OutputStream stream, char[] password) {
        }
    }

    public abstract static class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private String alias;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        /** Reads the alias of android.security.keystore.KeyGenParameterSpec. */
        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed", e);
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Makes a plain SunJCE key at that provider's default size, ignoring the size and
                // purposes in the spec. Its material can be read back with getEncoded, whereas a
                // device keystore key returns null there.
                SecretKey key = KeyGenerator.getInstance(algorithm, "SunJCE").generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        public static final class HmacSHA512 extends Generator {
            public HmacSHA512() {
                super("HmacSHA512");
            }
        }

        public static final class AES extends Generator {
            public AES() {
                super("AES");
            }
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        /** A KeyInfo (or the asked type) built by its widest constructor: the alias, then defaults. */
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            String alias = null;
            for (Map.Entry<String, SecretKey> entry : KEYS.entrySet()) {
                if (entry.getValue().equals(key)) {
                    alias = entry.getKey();
                }
            }
            try {
                Constructor<?> widest = keySpec.getConstructors()[0];
                for (Constructor<?> constructor : keySpec.getConstructors()) {
                    if (constructor.getParameterCount() > widest.getParameterCount()) {
                        widest = constructor;
                    }
                }
                Class<?>[] types = widest.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Only the first String parameter receives the alias. Every other parameter is
                    // false, 0 or null, so the KeyInfo reports no real key size, purposes or
                    // hardware backing, unlike the device's KeyInfo.
                    args[i] = types[i] == String.class && alias != null ? alias
                            : types[i] == boolean.class ? Boolean.FALSE
                            : types[i] == int.class ? Integer.valueOf(0) : null;
                    alias = types[i] == String.class ? null : alias;
                }
                return (KeySpec) widest.newInstance(args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidKeySpecException(e);
            }
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the KeyGenerator");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }
}
