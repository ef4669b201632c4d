/*
 * Stand-in for the bank's QR-TAN and push protocol, shared by the stand-in of the native library
 * libsecobj_android (SecObjEngine) and the bank server stand-in (stubs/server). The real formats
 * belong to the bank and are unknown; these are the smallest self-consistent ones that fit every
 * caller in the app.
 *
 * Pairing QR:    lseqr://pair?serial=<s>&cb=<%-enc callback URL>&k=<b64u 32-byte key>   (QR-TAN)
 *                lseqr://push?serial=<s>&cb=<%-enc base URL>&k=<b64u 32-byte key>       (push)
 * Shared secret: S = HMAC-SHA256(k, "S" | nonce | serial), nonce 16 random bytes of the app.
 * Pairing reply: b64u(serial) . id . b64u(gda) . b64u(nonce) . b64u(HMAC-SHA256(S, "pair"|serial|id|gda))
 * Challenge:     lseqr://chal?tid=<token id>&serial=..&tr=..&ct=free|pair|auth&msg=..&login=..&host=..&cb=..&mac=..
 *                mac = b64u(HMAC-SHA256(S, "chal"|serial|tr|ct|msg|login|host|cb)) over the decoded values
 * TAN:           RFC 4226 dynamic truncation of HMAC-SHA256(S, "tan"|tr|msg), 6 digits
 * Signatures:    accept = b64p(HMAC-SHA256(S, "accept"|tr)), deny = b64p(HMAC-SHA256(S, "deny"|tr))
 * Here | is a 0x00 separator, b64u is base64url without padding and b64p base64url with it.
 */
package stubs.secobj;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Protocol {

    public static final String[] CHALLENGE_FIELDS = {"serial", "tr", "ct", "msg", "login", "host", "cb"};

    private Protocol() {
    }

    public static byte[] hmac(String algorithm, byte[] key, String... parts) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    data.write(0);
                }
                data.writeBytes(parts[i].getBytes(StandardCharsets.UTF_8));
            }
            return mac.doFinal(data.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] sharedSecret(byte[] k, byte[] nonce, String serial) {
        return hmac("HmacSHA256", k, "S", b64u(nonce), serial);
    }

    public static String pairMac(byte[] s, String serial, long id, String gda) {
        return b64u(hmac("HmacSHA256", s, "pair", serial, Long.toString(id), gda));
    }

    /** The MAC over a challenge's fields, in the order of CHALLENGE_FIELDS. */
    public static String challengeMac(byte[] s, Map<String, String> query) {
        String[] parts = new String[CHALLENGE_FIELDS.length + 1];
        parts[0] = "chal";
        for (int i = 0; i < CHALLENGE_FIELDS.length; i++) {
            parts[i + 1] = query.getOrDefault(CHALLENGE_FIELDS[i], "");
        }
        return b64u(hmac("HmacSHA256", s, parts));
    }

    public static String tan(byte[] s, String tr, String msg) {
        return truncate(hmac("HmacSHA256", s, "tan", tr, msg), 6);
    }

    public static String signature(byte[] s, boolean accept, String tr) {
        return Base64.getUrlEncoder().encodeToString(hmac("HmacSHA256", s, accept ? "accept" : "deny", tr));
    }

    /** RFC 4226 dynamic truncation, zero-padded to the given number of digits. */
    public static String truncate(byte[] hash, int digits) {
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        String code = Long.toString(binary % (long) Math.pow(10, digits));
        return "0".repeat(digits - code.length()) + code;
    }

    public static String b64u(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] unb64u(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The decoded query of a URL or a form body, in order; a key without "=" maps to "". */
    public static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The query of an lseqr URL whose authority is the given kind; throws for any other text. */
    public static Map<String, String> lseqr(String url, String kind) {
        URI uri = URI.create(url);
        if (!"lseqr".equals(uri.getScheme()) || !kind.equals(uri.getAuthority())) {
            throw new IllegalArgumentException("not an lseqr " + kind + " URL");
        }
        return query(uri.getRawQuery());
    }
}
