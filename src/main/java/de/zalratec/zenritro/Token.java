/*
 * Serializable app-level token record that keeps display and OTP settings in Java fields: name,
 * issuer, icon, status, digits, time step, counter, secret, type and HMAC type. It also holds a
 * transient link to a native secure token. getTan and timeLeft go straight to that native token,
 * so it has to be set first through fillWrappedToken, setSecureToken or deserialization.
 * writeObject exports the native token to bytes through DataManager into serializedSecureToken,
 * and readObject imports those bytes back.
 */
package de.zalratec.zenritro;

import de.telvavex.secureobject.HmacType;
import de.telvavex.secureobject.TkType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.zenritro.authenticator.services.DataManager;

public class Token implements Serializable {
    private final static long serialVersionUID=3969685028167396191L;

    public static final String TOKEN_ID="tokenId";

    private long id;

    /**
     * The secure Token type does not implement Serializable, so this field is transient and
     * travels as bytes through writeObject and readObject.
     */
    private transient de.telvavex.secureobject.Token secureToken;

    /**
     * Refreshed by writeObject only when secureToken is non-null; otherwise any earlier value is
     * written again unchanged.
     */
    private byte[] serializedSecureToken;

    private int digits= 6;

    private int defaultTimestep= 30;

    /**
     * getTimeStep substitutes defaultTimestep only for 0: a fresh Token reports -1, setTimeStep(0)
     * makes it report 30, and setTimeStep(60) reports 60.
     */
    private int timestep= -1;

    private long counter;

    private String secret;

    private String issuer= "LSE";

    private TkType type;

    private HmacType hmactype;

    private String name= "Neu (unbest\u00E4tigt)";

    private TokenStatus status= TokenStatus.NEW;

    private int icon;

    public enum TokenStatus {
        NEW,
        PAIRED,
        CONFIRMED
    }

    public Token() {
    }


    public Token(long id, String title) {
        // title is dereferenced, so null throws; a title must be longer than three characters to
        // replace the default name, so "ABC" keeps the default and "ABCD" replaces it.
        if(title.length()>3) {
            this.name=title;
        }

        this.id=id;
    }


    /**
     * Resolves the native token through DataManager using this record; getTan and timeLeft
     * dereference secureToken, so this or setSecureToken must run first.
     */
    public void fillWrappedToken() {
        secureToken= DataManager.getInstance().getSecureTokenFor(this);
    }


    public long getId() {
        return this.id;
    }

    public String getStringId() {
        return String.valueOf(id);
    }


    public void setId(int id) {
        this.id= id;
    }


    public TkType getType() {
        return this.type;
    }


    /**
     * HOTP gives 1, TOTP 2 and PUSHTK 3, while QRTAN and QRTAN_P256 both give 0 and null gives -1.
     * setType(int) maps 1 to 3 back and any other code to QRTAN, so a QRTAN_P256 or null type
     * comes back as QRTAN.
     */
    public int getIntType() {
        if(this.type==null)
            return -1;

        switch(this.type) {
            case HOTP:
                return 1;
            case TOTP:
                return 2;
            case PUSHTK:
                return 3;
            case QRTAN:
                return 0;
            default:
                return 0;
        }
    }


    public void setType(TkType type) {
        this.type= type;
    }


    public void setType(String value) {
        // Case-insensitive, and any unmatched text, such as "qrtan" or "qrtan_p256", becomes
        // QRTAN; null throws from toLowerCase.
        switch(value.toLowerCase()) {
            case "hotp":
                type= TkType.HOTP;
                break;
            case "totp":
                type= TkType.TOTP;
                break;
            case "pushtk":
                type= TkType.PUSHTK;
                break;
            default:
                type= TkType.QRTAN;
        }
    }


    public void setType(int typeCode) {
        switch(typeCode) {
            case 1:
                type= TkType.HOTP;
                break;
            case 2:
                type= TkType.TOTP;
                break;
            case 3:
                type= TkType.PUSHTK;
                break;
            default:
                type= TkType.QRTAN;
        }
    }


    public int getIcon() {
        return icon;
    }


    public void setIcon(int icon) {
        this.icon= icon;
    }


    public TokenStatus getStatus() {
        return status;
    }


    public void setStatus(TokenStatus status) {
        this.status= status;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name= name;
    }


    public String getTan() {
        return secureToken.tan();
    }


    public String getSecret() {
        return secret;
    }


    public void setSecret(String secret) {
        this.secret= secret;
    }


    public int getTimeStep() {
        return timestep==0 ? defaultTimestep : timestep;
    }


    public void setTimeStep(int timestep) {
        this.timestep= timestep;
    }


    public long timeLeft() {
        return secureToken.timeLeft();
    }


    public int getDigits() {
        return digits;
    }


    public void setDigits(int digits) {
        this.digits= digits;
    }


    public HmacType getHmactype() {
        return hmactype;
    }


    public void setHmactype(String value) {
        // Only "sha256" and "sha512", in any case, select those types; anything else, such as
        // "sha1" or "SHA-256", falls back to HMAC_SHA1.
        switch(value.toLowerCase()) {
            case "sha256":
                hmactype= HmacType.HMAC_SHA256;
                break;
            case "sha512":
                hmactype= HmacType.HMAC_SHA512;
                break;
            default:
                hmactype= HmacType.HMAC_SHA1;
        }
    }


    public String getIssuer() {
        return issuer;
    }


    public void setIssuer(String issuer) {
        this.issuer= issuer;
    }


    public long getCounter() {
        return counter;
    }


    public void setCounter(long counter) {
        this.counter= counter;
    }


    public void setSecureToken(byte[] exported) {
        secureToken= DataManager.getInstance().importToken(exported);
    }


    /**
     * Default fields come back first, so serializedSecureToken is filled before it is imported
     * through DataManager.getInstance().
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if(serializedSecureToken!=null) {
            secureToken= DataManager.getInstance().importToken(serializedSecureToken);
        }
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        // Exporting runs before defaultWriteObject so the bytes written match the current native
        // token.
        if(secureToken!=null) {
            serializedSecureToken= DataManager.getInstance().exportToken(secureToken);
        }

        out.defaultWriteObject();
    }


    public de.telvavex.secureobject.Token getSecureToken() {
        return secureToken;
    }
}
