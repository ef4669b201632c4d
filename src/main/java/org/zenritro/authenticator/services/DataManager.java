/*
 * Holds one encrypted secure object and the currently selected token, and sends pairing and
 * challenge answers to the network. Callers first pass a Context through setContext, which sets
 * the file name and the storage paths. Then initSecureObject or openSecureObject fills
 * secureObject from a password, with KeystoreProviderHelper turning the password into a hash and
 * MAC. Later calls such as pair, the challenge methods, saveToken and getToken read and replace
 * the shared secureObject and secureToken fields. save adds the token to the list and then writes
 * the object file. Requests go out through NetworkManager, and their answers reach the caller's
 * NetworkResponseHandler later.
 */
package org.zenritro.authenticator.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import de.telvavex.secureobject.Challenge;
import de.telvavex.secureobject.SecObj;
import de.telvavex.secureobject.TkStatus;
import de.telvavex.secureobject.TkType;
import de.telvavex.secureobject.Token;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.FileUtils;
import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;
import org.zenritro.authenticator.utils.KeystoreProviderHelper;
import org.zenritro.authenticator.utils.Preference;

/**
 * Storage and services relating to secret data such as shared secrets.
 */
public class DataManager {
    
    private final static String TAG = DataManager.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null; the constructor is still
     * public, so other instances can exist beside this one.
     */
    private static DataManager instance = new DataManager();

    /**
     * One NetworkManager is reused for every request, and loadUrl hands it the current context
     * before each use.
     */
    private NetworkManager nm = new NetworkManager();
    /**
     * Read from resources in setContext and null until then, so every file method needs setContext
     * to have run first.
     */
    private String secobjFilename;
    private Context context;
    /**
     * Null means no object is open; isSecureObjectEnabled and closeManager test this, and most
     * token methods call it directly, so they need an open object.
     */
    private SecObj secureObject = null;
    /**
     * The token last paired, loaded or challenged; saveToken, getToken and getChallenges act on
     * it.
     */
    private Token secureToken = null;
    private Tokens tokens;
    /**
     * Raw bytes from setSecret; while set, pair gives them to every new token before pairing.
     */
    private byte[] secret;

    static {
        // A library that fails to load is only logged, so loading the class still succeeds.
        try {
            System.loadLibrary("secobj_android");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
     }

    /**
     * Takes the shared Tokens instance; setContext must still be called before any file or network
     * method.
     */
    public DataManager() {
        tokens = Tokens.getInstance();
    }
    
    public static DataManager getInstance() {
        return instance;
    }
    
    /**
     * Must run before any file or network method: it hands the context to Tokens and reads the
     * object's file name from resources.
     */
    public void setContext(Context context) {
        this.context = context;
        tokens.setContext(context);
        secobjFilename = context.getResources().getString(R.string.secobj_filename);
   }

    public boolean isSecureObjectEnabled() {
        return secureObject != null;
    }
    
    /**
     * True if the file exists in either the getPath directory or the plain files directory; any
     * failure, such as no context yet, is logged and gives false.
     */
    public boolean secureObjectExists() {
        try {
            File secureObject = new File(getPath(context), secobjFilename);
            File secureObject_lt_0_9_8 = new File(context.getFilesDir().getPath(), secobjFilename);
            return secureObject.exists() || secureObject_lt_0_9_8.exists();
        } catch (Exception e) {
            Log.e(TAG, "Error probing for Secure Object: " + e.getMessage());
        }
        return false;
    }

    /**
     * Upgrade an existing secure object to one protected by the device key.
     * @param password password of the existing secure object.
     * @param kph KeystoreProviderHelper instance need to initialize.
     * @return true if upgrade succeed; otherwise false.
     */
    private boolean upgradeSecureObject(String password, KeystoreProviderHelper kph) {
        try {
            // Writes the current token and the object first, so the file read below holds the
            // latest data.
            if (secureToken != null)
                save();

            // With no file there is nothing to move, so the else branch only generates the device
            // key.
            if (secureObjectExists()) {
                SecObj secObject;
                ArrayList<de.zalratec.zenritro.Token> tokenList = null;
                try {
                    File fname = new File(getPath(context), secobjFilename);
                    if (!fname.exists()) {
                        fname = new File(context.getFilesDir().getPath(), secobjFilename);
                    }
                    byte[] secData = FileUtils.readFileToByteArray(fname);
                    // The existing object opens with the plain password and an empty second
                    // argument, not the hash and MAC used once a device key exists.
                    secObject = SecObj.open(secData, password, "");
                    secureObject = secObject;
                    Tokens tokens = Tokens.getInstance();
                    tokens.setContext(context);
                    tokens.load();
                    // Copies the loaded list so it survives the resetTokenData calls below.
                    tokenList = new ArrayList<de.zalratec.zenritro.Token>(tokens.getTokenList());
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

                if (secObject == null) {
                    return false;
                }

                try {
                    // The device key has to exist before Hash and getMac derive the new
                    // credentials from the password.
                    kph.generateDeviceKey();
                    secObject = SecObj.create(kph.Hash(password), kph.getMac(password));
                } catch (Exception e) {
                    Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
                    return false;
                }

                Tokens tokens = Tokens.getInstance();
                tokens.setContext(context);
                // Deletes the object file and the token data in both directories, then installs
                // the new object, restores the copied list and saves everything under the new
                // credentials.
                resetSecureObject(getPath(context));
                resetSecureObject(context.getFilesDir().getPath());
                tokens.resetTokenData(getPath(context));
                tokens.resetTokenData(context.getFilesDir().getPath());
                secureObject = secObject;
                tokens.setTokenList(tokenList);
                tokens.save();
                tokens.getTokenList();
                save();
            } else {
                kph.generateDeviceKey();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error upgrading Secure Object: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * If no device key exists, runs upgradeSecureObject first; it then creates a fresh object from
     * the password's hash and MAC and returns whether saveSecObj wrote it.
     */
    public boolean initSecureObject(String password)
    {
        try {
            KeystoreProviderHelper kph = new KeystoreProviderHelper(context);
            if (!kph.hasKey("DEVICE_KEY")) {
                upgradeSecureObject(password, kph);
            }
            secureObject = SecObj.create(kph.Hash(password), kph.getMac(password));
            return this.saveSecObj();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
        }
        return false;
    }

    /**
     * Prefers the copy in the getPath directory and falls back to the plain files directory.
     * Without a device key, the existing object is upgraded first, and a failed upgrade returns
     * false. Read and open failures are logged by kind and give false.
     */
    public boolean openSecureObject(String password)
    {
        try {
            KeystoreProviderHelper kph = new KeystoreProviderHelper(context);
            if (!kph.hasKey("DEVICE_KEY") && !upgradeSecureObject(password, kph)) {
                return false;
            }
            File fname = new File(getPath(context), secobjFilename);
            if (!fname.exists()) {
                fname = new File(context.getFilesDir().getPath(), secobjFilename);
            }
            byte[] secData = FileUtils.readFileToByteArray(fname);
            secureObject = SecObj.open(secData, kph.Hash(password), kph.getMac(password));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "Authentication failure: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Secure Object Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Takes an already derived hash and MAC; unlike the password form, it never upgrades and
     * returns false when no device key exists.
     */
    public boolean openSecureObject(String hash, String mac)
    {
        try {
            KeystoreProviderHelper kph = new KeystoreProviderHelper(context);
            if (!kph.hasKey("DEVICE_KEY")) {
                return false;
            }
            File fname = new File(getPath(context), secobjFilename);
            if (!fname.exists()) {
                fname = new File(context.getFilesDir().getPath(), secobjFilename);
            }
            byte[] secData = FileUtils.readFileToByteArray(fname);
            secureObject = SecObj.open(secData, hash, mac);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "Authentication failure: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Secure Object Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Does nothing when no object is open; secureToken is left as it is.
     */
    public void closeManager() {
        if (secureObject != null) {
            secureObject = null;
            tokens.closeTokens();
        }
    }

    /**
     * Opening is the test, so a true result leaves the object open under the default password.
     */
    public boolean isDefaultPassword() {
        return openSecureObject(context.getString(R.string.default_password));
    }

    /**
     * Checks the password by opening the object, so a correct password replaces secureObject with
     * a freshly opened copy.
     */
    public boolean verifyPassword(String password) { return openSecureObject(password); }

    /**
     * Clears the current token and the token store, then deletes the object file in both
     * directories.
     */
    public void reset() {
        resetToken();
        resetSecureObject(getPath(context));
        resetSecureObject(context.getFilesDir().getPath());
    }

    /**
     * Requires an open object. A RuntimeException while pairing becomes NetworkErrorException. The
     * request runs in the background, and the server's answer reaches responseHandler later.
     */
    public Token pair(String url, long checksum, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws NetworkErrorException {
        String pairMsg = "";
        try {
            // Builds the token from the pairing URL and its checksum, which needs an open object.
            secureToken = secureObject.urlPair(url, checksum);
            // The secret is applied before the shared secret is derived; it stays set for later
            // pairings until resetSecret.
            if (secret != null) {
                secureToken.setSecret(secret);
                secureToken.genSharedSecret();
            }
            String gda = "";
            // Only push tokens send a device address from getGDA; other types pair with an empty
            // one.
            if (secureToken.getType().equals(TkType.PUSHTK)) {
                gda = getGDA();
            }
            // The message passed in is always empty here; the returned value is what is sent to
            // the server.
            pairMsg = secureToken.pair(pairMsg, gda);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error pairing", e);
            throw new NetworkErrorException();
        }
        String loadUrl = "";
        // Push tokens add /v1/pair to the callback base and use POST; other types append the query
        // straight to the callback URL and use GET.
        if (secureToken.getType().equals(TkType.PUSHTK)) {
            loadUrl = secureToken.getServerCburl() + "/v1/pair?pairing_response=" + pairMsg;
        } else {
            loadUrl = secureToken.getServerCburl() + "?pairing_response=" + pairMsg;
        }
        if (secureToken.getType().equals(TkType.PUSHTK)) {
            loadUrl(loadUrl, responseHandler, progressUpdater, "POST");
        } else {
            loadUrl(loadUrl, responseHandler, progressUpdater, "GET");
        }
        // Returned before the server answers and not yet saved; the caller saves it later if
        // needed.
        return secureToken;
    }

    private void loadUrl(String loadUrl, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater, String method) throws NetworkErrorException {
        nm.setContext(context);
        nm.loadUrl(loadUrl, responseHandler, progressUpdater, method);
    }

    /**
     * Expects an even-length hex string; for example "0aff" becomes the two bytes 10 and 255.
     */
    public void setSecret(String secret)
    {
        this.secret = hexStringToByteArray(secret);
    }

    /**
     * After this, pair no longer calls setSecret or genSharedSecret on new tokens.
     */
    public void resetSecret()
    {
        this.secret = null;
    }

    /**
     * Adds "fcm." to the stored value, so "abc" gives "fcm.abc"; an empty stored value is returned
     * unchanged.
     */
    private String getGDA() {
        String gda = Preference.getGda(context);
        String gdaForQr = gda;
        if (gda.length() > 0) {
            gdaForQr = "fcm."+gda;
        }
        return gdaForQr;
    }

    /**
     * Finds the token named by the challenge URL, makes it current, marks it READY and builds the
     * answer URL, which is also sent by GET when send is true. Only QRTAN and QRTAN_P256 are
     * accepted. Every failure, including the unsupported-type exception itself, is rethrown as
     * InvalidChallengeException with the cause's toString as its message.
     */
    public String getQrTokenChallengeResponse(String url, Boolean send, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws InvalidChallengeException {
        try {
            // An unknown token or a malformed URL fails here and is rethrown below.
            Token localSecureToken = tokens.get(getTokenIdFromUrl(url)).getSecureToken();

            if (secureToken != null) {
                localSecureToken.getId();
                secureToken.getId();
            }
            // The found token replaces the current one even if the challenge below fails.
            secureToken = localSecureToken;

            Challenge challenge = secureToken.challenge(url);
            secureToken.setStatus(TkStatus.READY);
            String loadUrl = "";
            if (secureToken.getType().equals(TkType.QRTAN) || secureToken.getType().equals(TkType.QRTAN_P256)) {
                loadUrl = getQrTokenChallengeUrl(send, challenge, responseHandler, progressUpdater);
            } else {
                throw new InvalidChallengeException(context.getResources().getString(R.string.unsupported_token_type));
            }
            return loadUrl;
        } catch (Exception e) {
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Follows the same steps as getQrTokenChallengeResponse but for PUSHTK tokens; it always
     * answers accept and sends by POST when send is true.
     */
    public String getPushTokenChallengeResponse(String url, Boolean send, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws InvalidChallengeException {
        try {
            // An unknown token or a malformed URL fails here and is rethrown below.
            Token localSecureToken = tokens.get(getTokenIdFromUrl(url)).getSecureToken();

            if (secureToken != null) {
                localSecureToken.getId();
                secureToken.getId();
            }
            secureToken = localSecureToken;

            Challenge challenge = secureToken.challenge(url);
            secureToken.setStatus(TkStatus.READY);
            if (secureToken.getType().equals(TkType.PUSHTK)) {
                return getPushTokenChallengeUrl(send, challenge, responseHandler, progressUpdater, true);
            } else {
                throw new InvalidChallengeException(context.getResources().getString(R.string.unsupported_token_type));
            }

        } catch (Exception e) {
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Parses the challenge without changing the current token or its status.
     */
    public Challenge getChallenge(String url) throws InvalidChallengeException {
        try {
            Token localSecureToken = tokens.get(getTokenIdFromUrl(url)).getSecureToken();
            return localSecureToken.challenge(url);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new InvalidChallengeException(e.toString());
        }
    }

    /**
     * Needs a current token; looks up the stored entry with the same id.
     */
    public de.zalratec.zenritro.Token getCurrentToken() {
        return tokens.get(secureToken.getId());
    }

    private void resetToken() {
        try {
            // The field is cleared before the store, so it is null even if tokens.reset throws.
            secureToken = null;
            tokens.reset();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting Token: " + e.getMessage());
        }
    }

    /**
     * Closes the in-memory object even when no file exists, and returns whether the file was
     * deleted, so a missing file gives false.
     */
    public boolean resetSecureObject(String path) {
        try {
            secureObject = null;
            File fname = new File(path, secobjFilename);
            return fname.delete();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting Secure Object: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the current token's exported bytes in the token list. If its id is unknown, it adds a
     * new entry named "Token" whose first argument is the list size, for example 3 with three
     * entries, or 0 when the list is null.
     */
    public void saveToken() {
        try {
            if (secureToken != null) {
                de.zalratec.zenritro.Token token = tokens.get(secureToken.getId());
                if (token == null) {
                    ArrayList<de.zalratec.zenritro.Token> list = tokens.getTokenList();
                    token = new de.zalratec.zenritro.Token(list == null ? 0 : list.size(), "Token");
                }
                token.setSecureToken(getToken());
                tokens.addOrReplace(token);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving Token: " + e.getMessage());
        }
    }

    /**
     * Makes the stored token with this id current; if no token has that id or loading fails, it
     * returns null and the current token stays as it was.
     */
    public Token loadToken(long id) {
        try {
            de.zalratec.zenritro.Token token = tokens.get(id);
            if (token != null) {
                secureToken = token.getSecureToken();
                return secureToken;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading Token " + id + ": " + e.getMessage());
        }
        return null;
    }

    public void setToken(Token token) {
        secureToken = token;
    }

    /**
     * Reopens the object with the old password and reloads the token list. It then deletes both
     * object files and writes a new object created from the new password, together with the list.
     * A wrong old password returns false before anything is deleted.
     */
    public boolean changeSecobjPassword(String newPassword, String oldPassword)
    {
        try {
            if (secureToken != null)
                save();

            if (!openSecureObject(oldPassword)) {
                return false;
            }

            ArrayList<de.zalratec.zenritro.Token> tokenList = null;

            Tokens tokens = Tokens.getInstance();
            tokens.setContext(context);
            tokens.load();
            tokenList = tokens.getTokenList();

            SecObj object = null;

            try {
                KeystoreProviderHelper kph = new KeystoreProviderHelper(context);

                if (!kph.hasKey("DEVICE_KEY") && !upgradeSecureObject(oldPassword, kph)) {
                    return false;
                }

                object = SecObj.create(kph.Hash(newPassword), kph.getMac(newPassword));
            } catch (Exception e) {
                Log.e(TAG, "Error initializing Secure Object: " + e.getMessage());
                return false;
            }

            // The files are deleted only after the new object exists, so a failed create leaves
            // the old file in place.
            resetSecureObject(getPath(context));
            resetSecureObject(context.getFilesDir().getPath());
            secureObject = object;
            tokens.setTokenList(tokenList);
            tokens.save();
            save();
        } catch (Exception e) {
            Log.e(TAG, "Error changing Secure Object password: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns null when there is no current token; otherwise the export needs an open object.
     */
    public byte[] getToken() {
        byte[] result = null;
        if (secureToken != null) {
            result = secureObject.tokenExport(secureToken);
        }
        return result;
    }

    /**
     * Creates a secure token of the entry's type and id. TOTP and HOTP are the only types that
     * also get the hash type, the Base32-decoded secret, the digits and READY status; TOTP adds
     * its time step and HOTP its counter. Other types come back as created.
     */
    public Token getSecureTokenFor(de.zalratec.zenritro.Token token) {
        TkType tkt = token.getType();
        Token st = secureObject.tokenNew(tkt, token.getId());

        if (TkType.TOTP.equals(tkt) || TkType.HOTP.equals(tkt)) {

            st.setHmacType(token.getHmactype());
            st.setSharedSecret(base32Decoded(token.getSecret()));
            st.setDigits(token.getDigits());
            st.setStatus(TkStatus.READY);

            if (TkType.TOTP.equals(tkt)) {
                st.setTimeStep(token.getTimeStep());
            } else if (TkType.HOTP.equals(tkt)) {
                st.setCounter(token.getCounter());
            }
        }

        return st;
    }


    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    /**
     * Adds the current token to the list first, then writes the object file.
     */
    public void save() {
        saveToken();
        saveSecObj();
    }

    /**
     * Builds the callback URL with the transaction id and the accept signature; the URL is
     * returned whether or not it was sent.
     */
    private String getQrTokenChallengeUrl(Boolean send, Challenge challenge, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) throws NetworkErrorException {
        String loadUrl;
        loadUrl = challenge.getCallbackUrl() + "?transactionid=" + challenge.getTr() + "&pass=" + challenge.getSignatureAccept();
        if (send)
            loadUrl(loadUrl, responseHandler, progressUpdater, "GET");
        return loadUrl;
    }

    /**
     * Builds the callback URL plus /v1/accept or /v1/reject, with the transaction id and the
     * matching signature; the only call in this class passes accept as true.
     */
    private String getPushTokenChallengeUrl(Boolean send, Challenge challenge, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater, Boolean accept) throws NetworkErrorException {
        String loadUrl;
        String action = accept.booleanValue()?"accept":"reject";
        loadUrl = challenge.getCallbackUrl() + "/v1/"+action+"?transactionId=" + challenge.getTr() + "&signature=" + ((accept.booleanValue())?challenge.getSignatureAccept():challenge.getSignatureDeny());
        if (send)
            loadUrl(loadUrl, responseHandler, progressUpdater, "POST");
        return loadUrl;
    }

    /**
     * Each pair of hex digits becomes one byte: "1f" gives (1 << 4) + 15 = 31. The input length
     * must be even.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes only to the getPath directory, never to the plain files directory; any failure,
     * including no open object, gives false.
     */
    private boolean saveSecObj() {
        try {
            File dirFile = new File(getPath(context), secobjFilename);
            FileUtils.writeByteArrayToFile(dirFile, secureObject.save());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error: Couldn't write data to file " + secobjFilename);
        } catch (Exception e) {
            Log.e(TAG, "Error saving Secure Object: " + e.getMessage());
        }
        return false;
    }

    /**
     * Standard Base32 decoding from Apache Commons Codec.
     */
    private byte[] base32Decoded(String secret) {
        Base32 b32 = new Base32();
        return b32.decode(secret);
    }

    /**
     * Needs an open object, as do importToken and getTokenIdFromUrl.
     */
    public byte[] exportToken(Token token) {
        return secureObject.tokenExport(token);
    }

    public Token importToken(byte[] token) {
        return secureObject.tokenImport(token);
    }

    public long getTokenIdFromUrl(String url) {
        return secureObject.urlId(url);
    }

    public TkType getSecureTokenType() {
        return secureToken.getType();
    }

    public boolean isPushToken() {
        return secureToken.getType().equals(TkType.PUSHTK);
    }

    /**
     * From API 21 on, uses the no-backup files directory, which Android leaves out of automatic
     * backups; older versions use the ordinary files directory.
     */
    private String getPath(Context context) {
        String path = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            path = context.getNoBackupFilesDir().getPath();
        } else {
            path = context.getFilesDir().getPath();
        }

        return path;
    }

    /**
     * Needs a current token. Asks its server for pending challenges by POST with the device
     * address; being offline is only logged, and the reply goes to responseHandler.
     */
    public void getChallenges(NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) {
        try {
            String loadUrl = secureToken.getServerCburl() + "/v1/challenges?gda=" + getGDA();
            loadUrl(loadUrl, responseHandler, progressUpdater, "POST");
        } catch (NetworkErrorException e) {
            Log.e(TAG, "Error: Couldn't get challenges "+e.getMessage());
        }
    }
}
