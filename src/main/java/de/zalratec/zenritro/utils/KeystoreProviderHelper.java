/*
 * Manages two keys in the Android keystore: a device key that computes a MAC over a password, and
 * an AES-GCM key that needs user authentication and encrypts a stored "hash:MAC" pair. On API 23
 * and up the device key is an HMAC-SHA512 key that lives in the keystore. Below API 23 an RSA pair
 * wraps a PBE-derived secret, and the wrapped form is kept in system preferences under KEY_ALIAS
 * plus the fallback suffix; getMac picks its path by whether that preference exists. The
 * fingerprint flow is generateFingerprintKey, then getFingerprintCipher(ENCRYPT_MODE) with
 * storeCredentials, which writes the ciphertext and IV; later getFingerprintCipher(DECRYPT_MODE)
 * reads that IV back and retrieveCredentials decrypts. Hash records its chosen digest in a
 * preference so that later hashes match, and deleteBindingKeys clears that record.
 */
package de.zalratec.zenritro.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeystoreProviderHelper {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String ANDROID_OPEN_SSL = "AndroidOpenSSL";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    public static final String KEY_ALIAS = "DEVICE_KEY";
    /**
     * Suffix for preference keys: KEY_ALIAS plus this suffix holds the wrapped device key, and
     * FINGERPRINT_KEY_ALIAS plus this suffix holds the encrypted credential string; the bare
     * FINGERPRINT_KEY_ALIAS preference holds the GCM IV.
     */
    private static final String ENCRYPTED_KEY = "_FALLBACK";
    public static final String FINGERPRINT_KEY_ALIAS = "FINGERPRINT_KEY";
    private static final String PBEWITH_HMAC_SHA1 = "PBEwithHmacSHA1";
    /**
     * Preference that records which digest Hash chose: "v1" for SHA-1 or "v2" for SHA-256.
     */
    private static final String ALGORITHM_VERSION = "ALGORITHM_VERSION";
    private static final String SHA_1 = "SHA-1";
    private static final String SHA_256 = "SHA-256";
    public static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

    private static final String TAG = KeystoreProviderHelper.class.getName();

    private final Context context;
    private final KeyStore androidKeyStore;


    public KeystoreProviderHelper(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        this.context = context;
        androidKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // AndroidKeyStore takes no input stream, but load must still be called before any other
        // KeyStore method on this instance works.
        androidKeyStore.load(null);
    }

    /**
     * Replaces any existing device key. Every failure is only printed, so a caller learns of
     * success only by checking hasKey(KEY_ALIAS) or getting a non-null getMac result afterwards.
     */
    public void generateDeviceKey() {
        try {
            if (hasKey(KEY_ALIAS)) deleteBindingKeys();

            // The alias may be gone while an old wrapped key is still stored. Removing it, on any
            // API level, stops getMac from using a key that the new key cannot unwrap.
            if (Preference.systemPreferenceContains(context, KEY_ALIAS + ENCRYPTED_KEY))
                Preference.deleteSystemPreference(context, KEY_ALIAS + ENCRYPTED_KEY);

            SecretKey key;
            // The API 23 path writes no preference, which is how getMac later knows to use
            // getMacApi23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA512, ANDROID_KEYSTORE);
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN)
                        .build());
                key = keyGenerator.generateKey();

            } else {

                // The RSA pair below API 23 needs a self-signed certificate, here valid from now
                // for 30 years.
                Calendar notBefore = Calendar.getInstance();
                Calendar notAfter = Calendar.getInstance();
                notAfter.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=example.app"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(notBefore.getTime())
                        .setEndDate(notAfter.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);
                generator.initialize(spec);
                generator.generateKeyPair();

                // A 256-bit key is derived by PBE from 256 random bytes (Base64 text used as the
                // password), a 32-byte random salt and 1000 iterations; neither the random
                // password nor the salt is stored, so the wrapped key written below is the only
                // copy that persists.
                SecureRandom secureRandom = new SecureRandom();
                byte[] salt = new byte[32];
                secureRandom.nextBytes(salt);

                byte[] randomBytes = new byte[256];
                secureRandom.nextBytes(randomBytes);
                String key256 = Base64.encodeToString(randomBytes, Base64.DEFAULT);

                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PBEWITH_HMAC_SHA1);
                PBEKeySpec pbeKeySpec = new PBEKeySpec(key256.toCharArray(), salt, 1000, 256);

                key = secretKeyFactory.generateSecret(pbeKeySpec);
                // Wrapping uses the public key of the pair generated just above, so the pair must
                // exist before this call; getMacApi19 reverses it with the private key.
                byte[] encryptedKey = rsaEncrypt(key, KEY_ALIAS);

                String keyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
                Preference.setStringPreference(context, KEY_ALIAS + ENCRYPTED_KEY, keyString);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEYSTORE);
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            }

        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | InvalidKeySpecException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ENCRYPT_MODE creates a fresh IV, which storeCredentials stores with the credentials.
     * DECRYPT_MODE reads that IV back, and if none is stored the cipher is returned uninitialised.
     * A missing key entry ends up in the NullPointerException catch, so the method returns null.
     */
    public Cipher getFingerprintCipher(int opmode) throws KeyPermanentlyInvalidatedException {
        try {
            // The null key parameter works because the entry has no keystore password.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) androidKeyStore.getEntry(FINGERPRINT_KEY_ALIAS, null);
            Key key = secretKeyEntry.getSecretKey();
            Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            if (opmode == Cipher.DECRYPT_MODE) {
                String ivString = Preference.getStringPreference(context, KeystoreProviderHelper.FINGERPRINT_KEY_ALIAS);
                if (ivString != null && !ivString.equals("")) {
                    byte[] iv = Base64.decode(ivString, Base64.DEFAULT);
                    // The 128-bit tag length must equal the one used by the encrypting cipher, and
                    // the IV must be the one saved by storeCredentials for the current ciphertext.
                    GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                    cipher.init(opmode, key, spec);
                }
            } else if (opmode == Cipher.ENCRYPT_MODE) {
                // The IV is stored only together with the credentials it encrypts, so an encrypt
                // init that stores nothing leaves earlier credentials readable.
                cipher.init(opmode, key);
            }
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            // This is the only failure handed to the caller; every other listed failure, and an
            // opmode that is neither encrypt nor decrypt, ends without an initialised cipher.
            throw e;
        } catch (NullPointerException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | NoSuchPaddingException | KeyStoreException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the old fingerprint key and its stored ciphertext and IV first, so credentials
     * stored before are lost. Because user authentication is required with no validity duration,
     * each cipher operation with this key must be authorised by the user.
     */
    public void generateFingerprintKey() {
        try {
            if (hasKey(FINGERPRINT_KEY_ALIAS)) {
                deleteFingerprintKeys();
            }

            // KeyGenParameterSpec needs API 23; unlike generateDeviceKey, this method has no path
            // for lower levels.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .build());

            SecretKey key = keyGenerator.generateKey();

            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEYSTORE);
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a cipher from getFingerprintCipher(ENCRYPT_MODE) that is ready to use. The stored
     * plaintext is "hash:mac", where both parts are Base64 text and so contain no ':', which lets
     * retrieveCredentials split at the first colon.
     */
    public boolean storeCredentials(Cipher cipher, String password) {

        try {
            String hash = Hash(password);
            String mac = getMac(password);
            // Without a MAC nothing is stored.
            if (mac == null) return false;
            String result = hash + ":" + mac;

            byte[] bytes = cipher.doFinal(result.getBytes("UTF-8"));
            String fallbackString = Base64.encodeToString(bytes, Base64.DEFAULT);
            Preference.setStringPreference(context, FINGERPRINT_KEY_ALIAS + ENCRYPTED_KEY, fallbackString);
            // getIV returns the IV chosen at encrypt init; it is stored under the bare alias,
            // where getFingerprintCipher(DECRYPT_MODE) reads it.
            String ivString = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
            Preference.setStringPreference(context, KeystoreProviderHelper.FINGERPRINT_KEY_ALIAS, ivString);
            return true;
        } catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when nothing is stored, or when decryption fails with a bad padding or tag
     * error such as a wrong IV or key.
     */
    public Credentials retrieveCredentials(Cipher cipher) {
        try {
            String fallbackString = Preference.getStringPreference(context, FINGERPRINT_KEY_ALIAS + ENCRYPTED_KEY);

            if (fallbackString != null && !fallbackString.equals("")) {
                byte[] encryptedFallback = Base64.decode(fallbackString, Base64.DEFAULT);
                byte[] decrypt = cipher.doFinal(encryptedFallback);
                String result = new String(decrypt, "UTF-8");

                Credentials credentials = new Credentials();
                // With Base64.DEFAULT each part ends in a newline: "H\n:M\n" gives hash "H\n" and
                // mac "M\n", the same strings Hash and getMac return, so they can be compared
                // directly.
                credentials.hash = result.substring(0, result.indexOf(':'));
                credentials.mac = result.substring(result.indexOf(':') + 1, result.length());
                return credentials;
            }
        } catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A keystore error is reported as false, the same as an absent alias.
     */
    public boolean hasKey(String keyAlias) {
        try {
            return androidKeyStore.containsAlias(keyAlias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing helper.
     */
    public class Credentials {
        public String hash;
        public String mac;
    }

    /**
     * Returns the Base64 MAC of the UTF-8 challenge, or null on any exception. On API 23 and up, a
     * stored wrapped key still takes priority, so a key made by the lower-API path keeps being
     * used until deleteBindingKeys or generateDeviceKey removes it.
     */
    public String getMac(String challenge) {
        try {
            Mac mac;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Preference.systemPreferenceContains(context, KEY_ALIAS + ENCRYPTED_KEY)) {
                    mac = getMacApi19();
                } else {
                    mac = getMacApi23();
                }
            } else {
                mac = getMacApi19();
            }

            byte[] challengeBytes = challenge.getBytes(StandardCharsets.UTF_8);

            if (mac != null) {
                return Base64.encodeToString(mac.doFinal(challengeBytes), Base64.DEFAULT);
            }
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing wrapped key is reported as NoSuchAlgorithmException, which getMac turns into null.
     */
    private Mac getMacApi19() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, KeyStoreException, UnrecoverableKeyException {
        String encodedKey = Preference.getStringPreference(context, KEY_ALIAS + ENCRYPTED_KEY);

        if (encodedKey != null && !encodedKey.equals("")) {
            byte[] key = Base64.decode(encodedKey, Base64.DEFAULT);
            Key decryptedKey = rsaDecrypt(key, KEY_ALIAS);
            Mac mac = Mac.getInstance(PBEWITH_HMAC_SHA1);
            mac.init(decryptedKey);
            return mac;
        } else {
            throw new NoSuchAlgorithmException();
        }
    }

    /**
     * The HMAC-SHA512 is computed with the keystore-held key; no key bytes leave the keystore.
     */
    private Mac getMacApi23() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {
        SecretKey key = (SecretKey) androidKeyStore.getKey(KEY_ALIAS, null);
        Mac mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA512);
        mac.init(key);
        return mac;
    }

    /**
     * The digest is chosen once and persisted so that hashing the same password later gives the
     * same result. A first call with no recorded version uses SHA-256 and stores "v2", and later
     * calls read "v2". If neither digest is available the text is returned unhashed.
     */
    public String Hash(String text) {
        MessageDigest digest = null;

        if (Preference.systemPreferenceContains(context, ALGORITHM_VERSION)) {
            String version = Preference.getStringPreference(context, ALGORITHM_VERSION);

            if (version.equals("v1")) {
                try {
                    digest = MessageDigest.getInstance(SHA_1);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return text;
                }
            } else if (version.equals("v2")) {
                try {
                    digest = MessageDigest.getInstance(SHA_256);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return text;
                }
            }
        } else {
            try {
                digest = MessageDigest.getInstance(SHA_256);
                Preference.setStringPreference(context, ALGORITHM_VERSION, "v2");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                try {
                    digest = MessageDigest.getInstance(SHA_1);
                    Preference.setStringPreference(context, ALGORITHM_VERSION, "v1");
                } catch (NoSuchAlgorithmException e1) {
                    e1.printStackTrace();
                    return text;
                }
            }
        }

        digest.update(text.getBytes());

        return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
    }

    /**
     * Encryption uses only the certificate's public key, through the AndroidOpenSSL provider
     * rather than the keystore.
     */
    private byte[] rsaEncrypt(Key key, String alias) throws Exception {
        Certificate certificate = androidKeyStore.getCertificate(alias);
        Cipher cipher = Cipher.getInstance(RSA_MODE, ANDROID_OPEN_SSL);
        cipher.init(Cipher.WRAP_MODE, certificate.getPublicKey());
        byte[] result = cipher.wrap(key);
        return result;
    }

    /**
     * The private key stays in the keystore; unwrap rebuilds the secret as a PBEwithHmacSHA1 key
     * so that getMacApi19 can initialise its Mac with it.
     */
    private Key rsaDecrypt(byte[] encryptedBytes, String alias) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, InvalidKeyException {
        PrivateKey privateKey = (PrivateKey) androidKeyStore.getKey(alias, null);
        Cipher cipher = Cipher.getInstance(RSA_MODE);
        cipher.init(Cipher.UNWRAP_MODE, privateKey);
        Key key = cipher.unwrap(encryptedBytes, PBEWITH_HMAC_SHA1, Cipher.SECRET_KEY);

        return key;
    }

    /**
     * Removes the ciphertext and IV together with the key, so no old IV or ciphertext is left to
     * pair with a newly generated key.
     */
    public void deleteFingerprintKeys() {
        if (hasKey(FINGERPRINT_KEY_ALIAS))
            try {
                androidKeyStore.deleteEntry(FINGERPRINT_KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        Preference.deleteSystemPreference(context, FINGERPRINT_KEY_ALIAS + ENCRYPTED_KEY);
        Preference.deleteSystemPreference(context, FINGERPRINT_KEY_ALIAS);
    }

    /**
     * Also clears ALGORITHM_VERSION, so the next Hash call picks a digest afresh and a hash stored
     * earlier may no longer match.
     */
    public void deleteBindingKeys() {
        if (hasKey(KEY_ALIAS))
            try {
                androidKeyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

        Preference.deleteSystemPreference(context, KEY_ALIAS + ENCRYPTED_KEY);
        Preference.deleteSystemPreference(context, ALGORITHM_VERSION);
    }
}
