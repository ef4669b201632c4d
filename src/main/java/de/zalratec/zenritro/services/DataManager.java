/*
 * Keeps one password-protected secure object and a current secure token, and connects them to the
 * app's Tokens list and to server callbacks. Callers set the context first, then create or open
 * the secure object. initSecureObject and openSecureObject first run upgradeSecureObject when the
 * keystore has no "DEVICE_KEY", which re-creates an existing file from keystore-derived values.
 * Pairing, challenge and token methods need an open secure object, and most of them replace
 * secureToken, which saveToken and save then persist. The file is read from the no-backup
 * directory with a fallback to the plain files directory, but saveSecObj writes only to the
 * former.
 */
package de.zalratec.zenritro.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.activities.interfaces.ProgressUpdater;
import de.zalratec.zenritro.utils.KeystoreProviderHelper;
import de.zalratec.zenritro.utils.Preference;
import de.telvavex.secureobject.Challenge;
import de.telvavex.secureobject.SecObj;
import de.telvavex.secureobject.TkStatus;
import de.telvavex.secureobject.TkType;
import de.telvavex.secureobject.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.FileUtils;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    static {
        try {
            System.loadLibrary("secobj_android");
        } catch(UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Eagerly created shared instance; the constructor is also public, so separate instances with
     * their own state can exist.
     */
    private static DataManager instance = new DataManager();

    public static DataManager getInstance() { return instance; }

    // Network
    private NetworkManager nm;

    // Secure Object
    private SecObj secureObject;
    /**
     * Null until setContext reads it from resources, so every file method depends on setContext
     * having run.
     */
    private String secobjFilename;

    // Context
    private Context context;

    // Secure Token
    private Token secureToken;

    // Tokens
    private Tokens tokens;

    // Pairing temp secret
    private byte[] secret;


    public DataManager() {
        nm = new NetworkManager();
        secureObject = null;
        secureToken = null;
        tokens = Tokens.getInstance();
    }

    /**
     * Must run before any method that touches files, the keystore or the network; it also passes
     * the context to the Tokens instance held here.
     */
    public void setContext(Context context) {
        this.context = context;
        this.tokens.setContext(context);
        secobjFilename = context.getResources().getString(R.string.secobj_filename);
    }

    public boolean isSecureObjectEnabled() {
        return secureObject != null;
    }

    /**
     * A file in either location counts, so an object never moved out of the old files directory is
     * still found; any exception, such as a missing context, yields false.
     */
    public boolean secureObjectExists() {
        try {
            File secobjFile = new File(getPath(context), secobjFilename);
            File oldSecObjFile = new File(context.getFilesDir().getPath(), secobjFilename);

            return secobjFile.exists() || oldSecObjFile.exists();
        } catch (Exception e) {
            Log.e(TAG, "Error probing for Secure Object: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns an object that opens with the raw password and an empty MAC into one created from
     * keystore-derived values, keeping the token list. Returns true after only creating a device
     * key when no file exists, and false when opening or creating fails.
     */
    private boolean upgradeSecureObject(final String password, KeystoreProviderHelper keystoreProviderHelper) {
        try {
            // save current Token
            if (this.secureToken != null) {
                this.save();
            }

            if (secureObjectExists()) {
                // backup and reset current SecObj data
                ArrayList<de.zalratec.zenritro.Token> tokenList;
                SecObj tmp_secureObject = null;
                try {
                    Tokens tokens;
                    File secobjFile = new File(getPath(context), secobjFilename);

                    if (!secobjFile.exists()) {
                        secobjFile = new File(context.getFilesDir().getPath(), secobjFilename);
                    }

                    // Opens the file with the plain password and an empty MAC; the field is
                    // assigned too, so this object is the open one while the token list is loaded
                    // next.
                    tmp_secureObject = secureObject = SecObj.open(FileUtils.readFileToByteArray(secobjFile), password, "");

                    tokens = Tokens.getInstance();
                    tokens.setContext(context);
                    tokens.load();
                    // The list is copied, so what is carried over does not depend on what the
                    // Tokens instance holds after the resets below.
                    tokenList = new ArrayList<de.zalratec.zenritro.Token>(tokens.getTokenList());
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "File not found: " + e.getMessage());
                    return false;
                } catch (IOException e) {
                    Log.e(TAG, "File not found: " + e.getMessage());
                    return false;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Authentication failure: " + e.getMessage());
                    return false;
                } catch (Exception e) {
                    Log.e(TAG, "Secure Object Error: " + e.getMessage());
                    return false;
                }

                // no old Secure Object to back up
                if (tmp_secureObject == null) {
                    return false;
                }

                // upgrade secobj & save tokens
                SecObj tmp_secureObjectUpgrade;
                try {
                    keystoreProviderHelper.generateDeviceKey();
                    tmp_secureObjectUpgrade = SecObj.create(keystoreProviderHelper.Hash(password),
                            keystoreProviderHelper.getMac(password));
                } catch (Exception e) {
                    Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
                    return false;
                }

                Tokens tokens = Tokens.getInstance();
                tokens.setContext(this.context);

                // The object file and token data in both directories are deleted only after the
                // new object exists, so a failure above leaves the old files in place.
                this.resetSecureObject(getPath(context));
                this.resetSecureObject(context.getFilesDir().getPath());
                tokens.resetTokenData(getPath(context));
                tokens.resetTokenData(context.getFilesDir().getPath());

                // Installs the new object, restores the copied list, and save() writes the object
                // to the no-backup path through saveSecObj.
                secureObject = tmp_secureObjectUpgrade;
                tokens.setTokenList(tokenList);
                tokens.save();
                tokens.getTokenList();

                this.save();
            } else {
                // With no file to migrate, only the device key is created and the method reports
                // success.
                keystoreProviderHelper.generateDeviceKey();
            }
            return true;

        }  catch (Exception e) {
            Log.e(TAG, "Error upgrading Secure Object: " + e.getMessage());
            return false;
        }

    }

    /**
     * Creates a fresh, empty object from the keystore hash and MAC of the password and writes it;
     * creation goes ahead whatever upgradeSecureObject returns.
     */
    public  boolean initSecureObject(final String password) {
        try {
            KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(context);
            if (!keystoreProviderHelper.hasKey("DEVICE_KEY")) {
                this.upgradeSecureObject(password, keystoreProviderHelper);
            }

            // Replaces any object left by the upgrade, so saveSecObj overwrites an existing file
            // at the no-backup path.
            secureObject = SecObj.create(keystoreProviderHelper.Hash(password), keystoreProviderHelper.getMac(password));

            return saveSecObj();
        }  catch (Exception e) {
            Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unlocks the stored object with the keystore-derived hash and MAC of the password; when there
     * is no device key an upgrade runs first, and if it fails the call returns false.
     */
    public boolean openSecureObject(final String password) {
        try {
            KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(context);
            if (!keystoreProviderHelper.hasKey("DEVICE_KEY")) {
                if (!this.upgradeSecureObject(password, keystoreProviderHelper)) {
                    return false;
                }
            }

            // Prefers the no-backup location and falls back to the old files directory; below API
            // 21 both are the same directory.
            File secobjFile = new File(getPath(context), secobjFilename);

            if (!secobjFile.exists()) {
                secobjFile = new File(context.getFilesDir().getPath(), secobjFilename);
            }

            secureObject = SecObj.open(FileUtils.readFileToByteArray(secobjFile), keystoreProviderHelper.Hash(password),
                    keystoreProviderHelper.getMac(password));
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch  (IOException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "Authentication failure: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Secure Object Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Opens with the given password and MAC as they are, without hashing or upgrading, and returns
     * false at once when the keystore lacks "DEVICE_KEY".
     */
    public boolean openSecureObject(final String password, final String mac) {
        try {
            KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(context);
            if (!keystoreProviderHelper.hasKey("DEVICE_KEY")) {
                return false;
            }

            File secobjFile = new File(getPath(context), secobjFilename);

            if (!secobjFile.exists()) {
                secobjFile = new File(context.getFilesDir().getPath(), secobjFilename);
            }

            secureObject = SecObj.open(FileUtils.readFileToByteArray(secobjFile), password, mac);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch  (IOException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "Authentication failure: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Secure Object Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * True only if the resource default password opens the object; on success that object becomes
     * the open one, and the call can also run the upgrade path.
     */
    public boolean isDefaultPassword() {
        return openSecureObject(context.getString(R.string.default_password));
    }

    /**
     * Drops the current token and the Tokens data, then deletes the object file in both
     * directories, which leaves secureObject null.
     */
    public void reset() {
        this.resetToken();
        this.resetSecureObject(getPath(context));
        this.resetSecureObject(context.getFilesDir().getPath());
    }

    /**
     * Starts pairing from a pairing URL and returns the new token, now the current one. If
     * setSecret was called, that secret seeds a shared secret first, and push tokens also send the
     * "fcm."-prefixed GDA. The response is POSTed to "<cburl>/v1/pair" for push tokens and sent by
     * GET to "<cburl>?pairing_response=..." otherwise, with the result delivered to
     * responseHandler.
     */
    public Token pair(String url, long id, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws NetworkErrorException {
        String pairingResponse;
        try {
            secureToken = secureObject.urlPair(url, id);

            if (secret != null) {
                secureToken.setSecret(secret);
                secureToken.genSharedSecret();
            }

            String gda = "";
            if (secureToken.getType().equals(TkType.PUSHTK)) {
                gda = getGDA();
            }
            pairingResponse = secureToken.pair("", gda);

        } catch (RuntimeException e) {
            Log.e(TAG, "Error pairing", e);
            throw new NetworkErrorException();
        }

        if (secureToken.getType().equals(TkType.PUSHTK)) {
            loadUrl(secureToken.getServerCburl() + "/v1/pair?pairing_response=" + pairingResponse, responseHandler, progressUpdater, "POST");
        } else {
            loadUrl(secureToken.getServerCburl() + "?pairing_response=" + pairingResponse, responseHandler, progressUpdater, "GET");
        }

        return secureToken;
    }

    /**
     * The context is passed on each call because NetworkManager needs it for its connectivity
     * check.
     */
    private void loadUrl(String url, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater, String method) throws NetworkErrorException {
        nm.setContext(context);
        nm.loadUrl(url, responseHandler, progressUpdater, method);
    }

    /**
     * Decodes a hex string; the bytes stay set for every later pair call until resetSecret.
     */
    public void setSecret(String s) {
        this.secret = this.hexStringToByteArray(s);
    }

    public void resetSecret() {
        this.secret = null;
    }

    /**
     * Returns the stored GDA with an "fcm." prefix, e.g. "abc" becomes "fcm.abc"; an empty value
     * stays empty and gets no prefix.
     */
    private String getGDA() {
        String token = Preference.getGda(context);
        if (token.length() > 0) {
            token = "fcm." + token;
        }
        return  token;
    }

    /**
     * Makes the token named by the QR content current, parses the challenge, marks the token READY
     * and builds the acceptance URL, sending it by GET when submit is true. Only QRTAN and
     * QRTAN_P256 tokens are accepted.
     */
    public String getQrTokenChallengeResponse(String qrCodeContent, Boolean submit, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws InvalidChallengeException {
        // This lookup runs outside the try, so failures here propagate unwrapped rather than as
        // InvalidChallengeException.
        Token secureToken = tokens.get(getTokenIdFromUrl(qrCodeContent)).getSecureToken();

        if (this.secureToken != null) {
            secureToken.getId();
            this.secureToken.getId();
        }
        this.secureToken = secureToken;

        Challenge c;
        try {
            c = this.secureToken.challenge(qrCodeContent);
            // The type check comes after the status change, so an unsupported token is already
            // current and READY when it is rejected.
            this.secureToken.setStatus(TkStatus.READY);
            if (!this.secureToken.getType().equals(TkType.QRTAN) &&
                    !this.secureToken.getType().equals(TkType.QRTAN_P256)) {
                throw new InvalidChallengeException(context.getResources().getString(R.string.unsupported_token_type));
            }
            return getQrTokenChallengeUrl(submit, c, responseHandler, progressUpdater);
        } catch (Exception e) {
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Follows the same sequence as the QR variant, but for PUSHTK tokens only; confirm is fixed to
     * true, so the accept URL and accept signature are always used, sent by POST.
     */
    public String getPushTokenChallengeResponse(String qrCodeContent, Boolean submit, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws InvalidChallengeException {
        Token tempToken = tokens.get(getTokenIdFromUrl(qrCodeContent)).getSecureToken();

        if (this.secureToken != null) {
            tempToken.getId();
            this.secureToken.getId();
        }
        this.secureToken = tempToken;

        Challenge c;
        try {
            c = this.secureToken.challenge(qrCodeContent);
            this.secureToken.setStatus(TkStatus.READY);

            if (!tempToken.getType().equals(TkType.PUSHTK)) {
                throw new InvalidChallengeException(context.getResources().getString(R.string.unsupported_token_type));
            }
            return getPushTokenChallengeUrl(submit, c, responseHandler, progressUpdater, true);
        } catch (Exception e) {
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Parses a challenge for the token it names without changing the current token; failures are
     * logged and wrapped.
     */
    public Challenge getChallenge(String challengeString) throws InvalidChallengeException {
        try {
            Token token = tokens.get(getTokenIdFromUrl(challengeString)).getSecureToken();
            return token.challenge(challengeString);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Needs a current token; with none, secureToken.getId() throws NullPointerException.
     */
    public de.zalratec.zenritro.Token getCurrentToken() {
        return tokens.get(secureToken.getId());
    }

    //
    // Token
    //
    private void resetToken() {
        try {
            secureToken = null;
            tokens.reset();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting Token: " + e.getMessage());
        }
    }

    //
    // Secure Object
    //
    public boolean resetSecureObject(String path) {
        try {
            // The in-memory object is cleared even when no file exists; the result is
            // File.delete's, so a missing file gives false.
            secureObject = null;
            File secobjFile = new File(path, secobjFilename);
            return secobjFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting Secure Object: " + e.getMessage());
            return false;
        }
    }

    //
    // Tokens
    //

    public void saveToken() {
        try {
            de.zalratec.zenritro.Token token;
            // Without a current token nothing is stored.
            if (secureToken != null) {
                token = tokens.get(secureToken.getId());
            }
            else {
                return;
            }

            // A token not yet in the list gets a new entry built from the current list size (0
            // when the list is null) and the label "Token"; with three entries, for example, it
            // receives 3.
            if (token == null) {
                ArrayList<de.zalratec.zenritro.Token> tokenList = tokens.getTokenList();
                token = new de.zalratec.zenritro.Token(tokenList == null ? 0 : tokenList.size(), "Token");
            }

            // The secure token is stored in the exported form from getToken, and addOrReplace
            // inserts or updates the entry.
            token.setSecureToken(getToken());
            tokens.addOrReplace(token);
        } catch (Exception e) {
            Log.e(TAG, "Error saving Token: " + e.getMessage());
        }
    }

    /**
     * Makes the stored token with this id current and returns it; when the id is unknown or the
     * lookup fails, it returns null and leaves the current token unchanged.
     */
    public Token loadToken(long id) {
        try {
            de.zalratec.zenritro.Token token = tokens.get(id);
            if (token!= null) {
                secureToken = token.getSecureToken();
                return secureToken;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading Token " + id + ": " + e.getMessage());
        }
        return null;
    }

    public void setToken(Token token) {
        this.secureToken = token;
    }

    /**
     * Returns false when the change fails: a wrong old password, or an error, which is logged.
     * Tokens are loaded while the old object is open, before both files are deleted and the new
     * object is installed.
     */
    public boolean changeSecobjPassword(final String new_password, String old_password) {
        try {
            // save current Token
            if (secureToken != null) {
                this.save();
            }

            // get Tokens
            if(!this.openSecureObject(old_password)){
                return false;
            }
            Tokens tokens = Tokens.getInstance();
            tokens.setContext(context);
            tokens.load();
            ArrayList<de.zalratec.zenritro.Token> tokenList = tokens.getTokenList();

            // init new SecObj with new Password
            SecObj tmp_secobj;
            try {
                KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(context);
                if (!keystoreProviderHelper.hasKey("DEVICE_KEY") &&
                        !this.upgradeSecureObject(old_password, keystoreProviderHelper)) {
                    return false;
                }
                // The new object is built from the new password's hash and MAC before anything is
                // deleted, so a failure here leaves the old files in place.
                tmp_secobj = SecObj.create(keystoreProviderHelper.Hash(new_password), keystoreProviderHelper.getMac(new_password));
            }  catch (Exception e) {
                Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
                return false;
            }

            this.resetSecureObject(getPath(context));
            this.resetSecureObject(context.getFilesDir().getPath());
            secureObject = tmp_secobj;
            tokens.setTokenList(tokenList);
            tokens.save();

            // Writes the current token and then the new object, only to the no-backup path.
            this.save();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error changing Secure Object password: " + e.getMessage());
        }
        return false;

    }

    /**
     * Returns the current token as exported by the open object, or null when there is no current
     * token.
     */
    public byte[] getToken() {
        if (secureToken != null) {
            return secureObject.tokenExport(secureToken);
        }
        return null;
    }

    /**
     * Builds a new secure token with the same type and id. Only TOTP and HOTP get settings copied,
     * with the Base32 secret decoded to bytes and the status set to READY; other types come back
     * as tokenNew made them.
     */
    public Token getSecureTokenFor(de.zalratec.zenritro.Token token){
        TkType type = token.getType();
        Token secureToken = secureObject.tokenNew(type, token.getId());
        if (TkType.TOTP.equals(type) || TkType.HOTP.equals(type)) {
            secureToken.setHmacType(token.getHmactype());
            secureToken.setSharedSecret(base32Decoded(token.getSecret()));
            secureToken.setDigits(token.getDigits());
            secureToken.setStatus(TkStatus.READY);

            if (TkType.TOTP.equals(type)) {
                // TOTP takes the time step and HOTP the counter; each sets only its own field.
                secureToken.setTimeStep(token.getTimeStep());
            } else if (TkType.HOTP.equals(type)) {
                secureToken.setCounter(token.getCounter());
            }
        }
        return secureToken;
    }

    /**
     * Replaces the Tokens used by lookups here; upgradeSecureObject and changeSecobjPassword still
     * call Tokens.getInstance() directly.
     */
    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }
    //
    // Save
    //

    public void save() {
        // Stores the current token in Tokens, then writes the object file; both steps log errors
        // instead of reporting them.
        saveToken();
        saveSecObj();
    }

    //
    // Helper
    //

    private String getQrTokenChallengeUrl(Boolean submit, Challenge c,
                                          NetworkResponseHandler responseHandler,
                                          ProgressUpdater progressUpdater) throws NetworkErrorException {
        String url;
        // E.g. callback <cb>, transaction 7 and accept signature s give
        // <cb>?transactionid=7&pass=s.
        url = c.getCallbackUrl()
                + "?transactionid=" + c.getTr() + "&pass=" + c.getSignatureAccept();
        // The URL is returned whether or not it was sent.
        if (submit) {
            loadUrl(url, responseHandler, progressUpdater, "GET");
        }
        return url;
    }

    private String getPushTokenChallengeUrl(Boolean submit, Challenge c,
                                            NetworkResponseHandler responseHandler,
                                            ProgressUpdater progressUpdater,
                                            Boolean confirm) throws NetworkErrorException {
        String url;
        // With confirm true this yields <cb>/v1/accept?transactionId=<tr>&signature=<accept
        // signature>; false uses /v1/reject and the deny signature.
        url = c.getCallbackUrl()
                + "/v1/" + (confirm ? "accept" : "reject") +
                "?transactionId=" + c.getTr() +
                "&signature=" + (confirm ? c.getSignatureAccept() : c.getSignatureDeny());
        if (submit) {
            loadUrl(url, responseHandler, progressUpdater, "POST");
        }
        return url;
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "a1" gives (10 << 4) + 1 = 161, stored as
     * -95. The length must be even: for an odd length, charAt(i + 1) throws
     * StringIndexOutOfBoundsException on the last digit.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Always writes to the no-backup path and never to the old files directory, so after a save
     * the readers find the new file first.
     */
    private boolean saveSecObj() {
        try {
            File secobjFile = new File(getPath(context), secobjFilename);
            FileUtils.writeByteArrayToFile(secobjFile, secureObject.save());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error: Couldn't write data to file " + secobjFilename);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error saving Secure Object: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns the Base32 text from a TOTP or HOTP entry into raw secret bytes using Commons Codec.
     */
    private byte[] base32Decoded(String secret) {
        Base32 b32 = new Base32();
        return b32.decode(secret);
    }

    public byte[] exportToken(Token secureToken) {
        return secureObject.tokenExport(secureToken);
    }

    public Token importToken(byte[] enrolment) {
        return secureObject.tokenImport(enrolment);
    }

    /**
     * Reads the token id from QR or URL content through the open object; the challenge methods use
     * it to find the token.
     */
    public long getTokenIdFromUrl(String data) {
        return secureObject.urlId(data);
    }

    /**
     * This method and isPushToken need a current token; otherwise they throw NullPointerException.
     */
    public TkType getSecureTokenType() {
        return secureToken.getType();
    }

    public boolean isPushToken() {
        return secureToken.getType().equals(TkType.PUSHTK);
    }

    private String getPath(Context context) {
        // Depending on the API Level getNoBackupFilesDir is used which will not backup the files to
        // the google cloud. It is not available below API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getNoBackupFilesDir().getPath();
        } else {
            return context.getFilesDir().getPath();
        }
    }

    /**
     * Asks the current token's server for pending challenges by POST to
     * <cburl>/v1/challenges?gda=<prefixed GDA>; results go to responseHandler, and an offline
     * device is only logged.
     */
    public void getChallenges(NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) {
        String gda = getGDA();

        try {
            loadUrl(secureToken.getServerCburl() + "/v1/challenges?gda="+gda, responseHandler,
                    progressUpdater, "POST");
        } catch (NetworkErrorException e) {
            Log.e(TAG, "Error: Couldn't get challenges " + e.getMessage());
        }
    }
}
