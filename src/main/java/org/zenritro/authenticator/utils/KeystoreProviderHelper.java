/*
 * Manages two keys in the Android keystore together with the preference entries that belong to
 * them. The device key used by getMac is an HMAC-SHA512 keystore key on API 23 and up; below that
 * it is a random PBE key, wrapped by a keystore RSA pair and stored in preferences. The biometric
 * AES-GCM key needs user authentication and encrypts a password hash and MAC. storeCredentials
 * keeps the resulting ciphertext and IV in preferences, and retrieveCredentials reads them back.
 * Hash pins its digest algorithm in a preference on first use, and the delete methods clear each
 * key together with its preferences.
 */
package org.zenritro.authenticator.utils;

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

/**
 * Simplifies access to Androids Keystore secure repository.
 */
public class KeystoreProviderHelper {

    private final static String    TAG                 = "org.zenritro.authenticator.utils.KeystoreProviderHelper";
    /**
     * Preference key under which Hash records the chosen digest: v1 for SHA-1 or v2 for SHA-256.
     */
    private static final String    ALGORITHM_VERSION   = "ALGORITHM_VERSION";
    public final static String     AES_GCM_NO_PADDING  = "AES/GCM/NoPadding";

    private final static String ANDROID_KEYSTORE = "AndroidKeyStore";
    private final static String RSA_MODE = "RSA/ECB/PKCS1Padding";
    /**
     * Has the same string as the biometric alias; it serves as the preference key for the GCM IV
     * and, with ENCRYPTED_KEY appended, for the encrypted credentials.
     */
    private final static String BIOMETRICS_KEY = "BIOMETRICS_KEY";
    private final static String PBEWITH_HMAC_SHA1 = "PBEwithHmacSHA1";
    public  final static String KEY_ALIAS = "DEVICE_KEY";
    public  final static String BIOMETRICS_KEY_ALIAS = "BIOMETRICS_KEY";
    /**
     * Suffix appended to a key name to form the preference key of its encrypted companion, for
     * example DEVICE_KEY_FALLBACK for the wrapped device key.
     */
    private final static String ENCRYPTED_KEY = "_FALLBACK";
    private final static String ANDROID_OPEN_SSL = "AndroidOpenSSL";
    private final static String SHA_256 = "SHA-256";
    private final static String SHA_1 = "SHA-1";

    private final Context context;

    private final KeyStore androidKeyStore;

    public KeystoreProviderHelper(Context context) throws KeyStoreException
            , CertificateException
            , NoSuchAlgorithmException
            , IOException {
        this.context = context;
        androidKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // A keystore must be loaded before any alias lookup; the Android keystore takes null
        // because it needs no stream or password.
        androidKeyStore.load(null);
    }

    /**
     * Replaces any existing device key and its preference entries with a new key; errors are only
     * printed and not reported to the caller.
     */
    public void generateDeviceKey() {
        try {
            SecretKey secretKey = null;
            // deleteBindingKeys also drops ALGORITHM_VERSION, so the next Hash call chooses its
            // digest again.
            if(hasKey(KEY_ALIAS)) {
                deleteBindingKeys();
            }

            // An encrypted key left from an earlier alias must not outlive it, on any API level
            if(Preference.systemPreferenceContains(context,KEY_ALIAS+ENCRYPTED_KEY)) {
                Preference.deleteSystemPreference(context,KEY_ALIAS+ENCRYPTED_KEY);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // HMAC-SHA512 Schlüssel im KeyStore, nur zum Signieren
                KeyGenerator keyGenerator = KeyGenerator.
                        getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA512, ANDROID_KEYSTORE);

                // Keystore HMAC keys need the sign purpose to be usable with Mac, as getMacApi23
                // does.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN)
                        .build());
                secretKey = keyGenerator.generateKey();
            } else {
                // The self-signed certificate for the RSA pair is valid from now until 30 years
                // ahead.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=com.example.authenticator"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                // The RSA pair only wraps and unwraps the PBE key; its private half stays in the
                // keystore under KEY_ALIAS.
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);

                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();

                // We need to store an encrypted key in shared preferences
                SecureRandom random = new SecureRandom();

                // We need a salt
                byte[] salt = new byte[32];
                random.nextBytes(salt);

                // creating new password of 256 bytes
                byte[] tmppassword = new byte[256];
                random.nextBytes(tmppassword);
                String password = Base64.encodeToString(tmppassword, Base64.DEFAULT);

                // The 256 random bytes become a Base64 password. With the 32-byte salt, 1000
                // iterations and a 256-bit key length, this derives the PBE HMAC-SHA1 key that
                // getMacApi19 later unwraps.
                PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
                SecretKeyFactory pbeKeyFactory = SecretKeyFactory.getInstance("PBEwithHmacSHA1");
                secretKey = pbeKeyFactory.generateSecret(pbeSpec);

                // The key is wrapped with the RSA public key so that only the keystore private key
                // can recover it; the Base64 result is stored under DEVICE_KEY_FALLBACK.
                byte[] encData = rsaEncrypt(secretKey, KEY_ALIAS);

                String encryptedKeyB64 = Base64.encodeToString(encData, Base64.DEFAULT);
                Preference.setStringPreference(context, KEY_ALIAS + ENCRYPTED_KEY, encryptedKeyB64);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), ANDROID_KEYSTORE);
                KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            }

        } catch(InvalidAlgorithmParameterException | NoSuchProviderException | InvalidKeySpecException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing biometric key, which through deleteBiometricsKeys also clears the
     * stored credentials and IV. The new key is AES for GCM without padding and needs user
     * authentication for each use, so it works only through a BiometricPrompt CryptoObject.
     */
    public void generateBiometricsKey() {
        try {

            SecretKey secretKey = null;

            if(hasKey(BIOMETRICS_KEY_ALIAS)) {
                deleteBiometricsKeys();
            }

            KeyGenerator keyGenerator = KeyGenerator.
                    getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);

            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    BIOMETRICS_KEY_ALIAS,
                    KeyProperties.PURPOSE_DECRYPT |
                            KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .build());
            secretKey = keyGenerator.generateKey();

            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), ANDROID_KEYSTORE);
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);

        } catch(InvalidAlgorithmParameterException | NoSuchProviderException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an AES/GCM cipher for the biometric key, or null if setup fails; a missing alias
     * makes getEntry return null, and the resulting NullPointerException is caught. Only
     * KeyPermanentlyInvalidatedException is rethrown, for the caller to handle.
     */
    public Cipher getBiometricsCipher(int operationMode) throws KeyPermanentlyInvalidatedException {
        Cipher cipher = null;
        try {
            SecretKey secretKey = ((KeyStore.SecretKeyEntry) androidKeyStore.getEntry(BIOMETRICS_KEY_ALIAS, null)).getSecretKey();
            cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            if (operationMode == Cipher.DECRYPT_MODE) {
                // IV Vector muss aus Preferences geholt und initialisiert werden
                String ivPreference = Preference.getStringPreference(context, BIOMETRICS_KEY);
                // Decryption needs the IV that storeCredentials saved, used with a 128-bit GCM
                // tag; if none is stored, init is not called.
                if (ivPreference != null && !ivPreference.equals("")) {
                    byte[] iv = Base64.decode(ivPreference, Base64.DEFAULT);
                    cipher.init(operationMode, secretKey, new GCMParameterSpec(128, iv));
                }
            } else {
                // Init without an IV lets the provider pick a fresh random one, which
                // storeCredentials reads back through getIV.
                if (operationMode == Cipher.ENCRYPT_MODE) {
                    // Der IV wird erst mit den Credentials in storeCredentials gespeichert
                    cipher.init(operationMode, secretKey);
                }
            }
        } catch(android.security.keystore.KeyPermanentlyInvalidatedException e) {
            throw e;
        } catch (NullPointerException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | NoSuchPaddingException | KeyStoreException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }
        return cipher;
    }

    /**
     * Encrypts hash and MAC with the authenticated encrypt cipher and stores both the ciphertext
     * and the cipher's IV as Base64 preferences; they must be saved together, because retrieval
     * decrypts with that IV. Returns false if encryption fails.
     */
    public boolean storeCredentials(Cipher cipher, String passwordForHashing) {

        try {

            // Both parts are Base64 text, which never contains a colon, so the first colon later
            // separates them; Base64.DEFAULT ends each part with a newline, which stays in the
            // stored text.
            byte[] encryptedCredentials = cipher.doFinal((Hash(passwordForHashing) + ":" + getMac(passwordForHashing)).getBytes("UTF-8"));

            String encryptedCredentialsB64 = Base64.encodeToString(encryptedCredentials, Base64.DEFAULT);
            Preference.setStringPreference(context, BIOMETRICS_KEY + ENCRYPTED_KEY, encryptedCredentialsB64);
            String encryptionIV = Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
            Preference.setStringPreference(context, BIOMETRICS_KEY, encryptionIV);
            return true;

        } catch (UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decrypts the stored credentials with a decrypt cipher from getBiometricsCipher. Returns null
     * when nothing is stored or decryption fails; a GCM tag mismatch is a BadPaddingException and
     * also gives null.
     */
    public Credentials retrieveCredentials(Cipher cipher) {

        try {
            String value = Preference.getStringPreference(context, BIOMETRICS_KEY + ENCRYPTED_KEY);
            if (value != null && !value.equals("")) {
                byte[] encData = Base64.decode(value, Base64.DEFAULT);
                byte[] decData = cipher.doFinal(encData);

                String result = new String(decData, "UTF-8");

                Credentials credentials = new Credentials();
                // Example: for decrypted text H:M the hash is H and the mac is M, split at the
                // first colon.
                credentials.hash = result.substring(0, result.indexOf(':'));
                credentials.mac  = result.substring(result.indexOf(':') + 1, result.length());

                return credentials;
            }
        } catch(UnsupportedEncodingException |  BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any KeyStoreException counts as the alias being absent.
     */
    public boolean hasKey(String key) {
        try {
            return (androidKeyStore.containsAlias(key));
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the Base64 MAC of the UTF-8 bytes of text, or null on any failure. A wrapped key
     * stored in preferences is used whenever it exists, even on API 23 and up.
     */
    public String getMac(String text) {
        try {
            Mac mac = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Existiert ein verschlüsselter Fallback-Schlüssel, wird dieser verwendet
                if (Preference.systemPreferenceContains(context, KEY_ALIAS + ENCRYPTED_KEY)) {
                    mac = getMacApi19();
                } else {
                    mac = getMacApi23();
                }
            } else {
                mac = getMacApi19();
            }
            byte[] authBytes = text.getBytes(StandardCharsets.UTF_8);

            if (mac != null) {
                return Base64.encodeToString(mac.doFinal(authBytes), Base64.DEFAULT);
            }


        } catch(KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps the PBE key stored under DEVICE_KEY_FALLBACK with the keystore RSA private key; a
     * missing or empty entry throws NoSuchAlgorithmException, which getMac turns into null.
     */
    private Mac getMacApi19() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, KeyStoreException, UnrecoverableKeyException {

        String encKey = Preference.getStringPreference(context, KEY_ALIAS + ENCRYPTED_KEY);
        if (encKey != null && !encKey.equals("")) {
            byte[] encData = Base64.decode(encKey, Base64.DEFAULT);
            Key key =  rsaDecrypt(encData, KEY_ALIAS);
            Mac mac = Mac.getInstance(PBEWITH_HMAC_SHA1);
            mac.init(key);
            return mac;
        }

        throw new NoSuchAlgorithmException();

    }


    private Mac getMacApi23() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {

        // Android keystore keys take no password, hence null.
        SecretKey secretKey = (SecretKey) androidKeyStore.getKey(KEY_ALIAS, null);
        Mac mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA512);
        mac.init(secretKey);
        return mac;
    }

    /**
     * Returns the Base64 digest of the password. The digest is chosen once and pinned in
     * ALGORITHM_VERSION so that later hashes of the same password match: SHA-256 first, and SHA-1
     * only if SHA-256 is unavailable.
     */
    public String Hash(String password) {
        MessageDigest digest;
        if(Preference.systemPreferenceContains(context, ALGORITHM_VERSION)) {
            String algVersion = Preference.getStringPreference(context, ALGORITHM_VERSION);
            if (algVersion.equals("v1")) {
                try {
                    digest = MessageDigest.getInstance(SHA_1);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return password;
                }
            } else if (algVersion.equals("v2")) {
                try {
                    digest = MessageDigest.getInstance(SHA_256);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return password;
                }
            } else {
                digest = null;
            }

        } else {
            // V2 Versuchen
            try {
                digest = MessageDigest.getInstance(SHA_256);
                Preference.setStringPreference(context, ALGORITHM_VERSION, "v2");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // V1 Versuchen
                try {
                    digest = MessageDigest.getInstance(SHA_1);
                    Preference.setStringPreference(context, ALGORITHM_VERSION, "v1");
                } catch (NoSuchAlgorithmException ex) {
                    ex.printStackTrace();
                    return password;
                }
            }
        }


        digest.update(password.getBytes());
        String hash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        return hash;
    }

    /**
     * Wraps a key with the public key from the certificate under the alias, using RSA with PKCS#1
     * padding from the AndroidOpenSSL provider.
     */
    private byte[] rsaEncrypt(Key secret, String secretKeyAlias) throws Exception {
        Certificate certificate = androidKeyStore.getCertificate(secretKeyAlias);
        Cipher inputCipher = Cipher.getInstance(RSA_MODE, ANDROID_OPEN_SSL);
        inputCipher.init(Cipher.WRAP_MODE, certificate.getPublicKey());
        return inputCipher.wrap(secret);
    }

    /**
     * Reverses rsaEncrypt: it unwraps with the private key under the alias and labels the result
     * PBEwithHmacSHA1, so that a Mac of that name accepts it.
     */
    private Key rsaDecrypt(byte[] encryptedKey, String secretKeyAlias) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, InvalidKeyException
    {
        PrivateKey privateKey = (PrivateKey) androidKeyStore.getKey(secretKeyAlias, null);
        Cipher output = Cipher.getInstance(RSA_MODE);
        output.init(Cipher.UNWRAP_MODE, privateKey);
        return output.unwrap(encryptedKey, PBEWITH_HMAC_SHA1, Cipher.SECRET_KEY);
    }

    /**
     * Removes the biometric key if present and always clears the stored credentials and IV,
     * leaving nothing to decrypt.
     */
    public void deleteBiometricsKeys() {
        if(hasKey(BIOMETRICS_KEY_ALIAS)) {
            try {
                androidKeyStore.deleteEntry(BIOMETRICS_KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        Preference.deleteSystemPreference(context, BIOMETRICS_KEY + ENCRYPTED_KEY);
        Preference.deleteSystemPreference(context, BIOMETRICS_KEY);

    }

    /**
     * Removes the device key and its wrapped copy, and forgets the chosen digest so that Hash
     * picks one afresh.
     */
    public void deleteBindingKeys() {

        if(hasKey(KEY_ALIAS)) {
            try {
                androidKeyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        // wir löschen den KeyAlias den wir in Preferences speichern, auch wenn der KeyStore schon gelöscht ist
        Preference.deleteSystemPreference(context, KEY_ALIAS + ENCRYPTED_KEY);
        Preference.deleteSystemPreference(context, ALGORITHM_VERSION);

    }



    /**
     * A non-static inner class, so each instance is tied to a helper; retrieveCredentials fills it
     * from the decrypted text.
     */
    public class Credentials {
        public String hash;
        public String mac;
    }


}
