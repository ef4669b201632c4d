/*
 * Parses one URL string into the fields needed to set up a token or handle a pairing or challenge.
 * The constructor parses it once with URI.create, which throws IllegalArgumentException on
 * malformed input, and caches the scheme and type strings from resources. getType classifies the
 * URL by scheme and authority or by path, and the getters read the decoded path or query
 * parameters, with the numeric ones falling back to 0.
 */
package de.zalratec.zenritro.utils;

import android.content.Context;

import de.zalratec.zenritro.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

public class URLParser {

    /**
     * These two values are returned by getType for response URLs, recognized by path rather than
     * scheme.
     */
    public static final String LSEQR_PAIR_1_RESPONSE = "lseqr_pair_1_response";
    public static final String LSEQR_PAIR_2_RESPONSE = "lseqr_pair_2_response";

    private String url;
    private URI uri;
    private String otpauth;
    private String lseqr;
    private String lseqrPair;
    private String lseqrPush;
    private String lseqrChal;

    public URLParser(Context context, String urlInput) {
        this.url = urlInput;

        this.uri = URI.create(urlInput);
        this.otpauth = context.getString(R.string.uri_otpauth);
        this.lseqr = context.getString(R.string.uri_lse);
        this.lseqrPair = context.getString(R.string.uri_lse_pair);
        this.lseqrPush = context.getString(R.string.uri_lse_push);
        this.lseqrChal = context.getString(R.string.uri_lse_chal);
    }

    public String getType(){

        // The scheme must equal one of the two resource strings exactly, using case-sensitive
        // String.equals.
        if (this.lseqr.equals(this.uri.getScheme()) || this.otpauth.equals(this.uri.getScheme())) {
            // String.valueOf lets a null authority reach the default branch instead of making the
            // string switch throw a NullPointerException; that branch then returns null.
            switch (String.valueOf(this.uri.getAuthority())) {
                case "chal":
                    return this.lseqrChal;
                case "pair":
                    return this.lseqrPair;
                case "push":
                    return this.lseqrPush;
                default:
                    // Any other authority is returned unchanged, so a value such as "totp" is
                    // passed through to the caller.
                    return this.uri.getAuthority();
            }
        } else {
            // the path of a response url decides the type; a url with no path is unknown
            switch (String.valueOf(URI.create(this.url).getPath())) {
                case "/validate/pair":
                    return LSEQR_PAIR_1_RESPONSE;
                case "/validate/check_t":
                    return LSEQR_PAIR_2_RESPONSE;
                default:
                    return "unknown";
            }
        }
    }

    private String getParameter(String parameter) throws UnsupportedEncodingException {
        // Scans the raw query, returns the first pair whose name matches, and URL-decodes only the
        // value. A pair without "=" has the value "".
        String[] params = this.getParameters().split("&");
        // For the query "secret=AB%2BC&digits=6", asking for "secret" returns "AB+C"; URLDecoder
        // also turns a literal "+" into a space.
        for(String param : params) {
            String name = param.split("=", 2)[0];
            String value = param.contains("=") ? param.split("=", 2)[1] : "";
            if (name.equals(parameter)) {
                return URLDecoder.decode(value, "UTF-8");
            }
        }
        return "";
    }

    public String getName() throws UnsupportedEncodingException {
        String path = this.uri.getRawPath();
        // Drops the leading slash of the raw path, if any, before decoding.
        return URLDecoder.decode(path.replaceFirst("^/", ""),"UTF-8");
    }

    public String getSecret() throws UnsupportedEncodingException {
        return this.getParameter("secret");
    }

    public String getHmactype() throws UnsupportedEncodingException {
        return this.getParameter("algorithm");
    }

    public String getIssuer() throws UnsupportedEncodingException {
        return this.getParameter("issuer");
    }

    public long getCounter() throws UnsupportedEncodingException {
        long result;
        try {
            // An absent parameter yields "", which fails to parse, so missing, non-numeric and
            // overflowing values all give 0; getDigits and getTimeStep follow the same rule.
            result = Long.parseLong(this.getParameter("counter"));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    public int getDigits() throws UnsupportedEncodingException {
        int result;
        try {
            result = Integer.parseInt(this.getParameter("digits"));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    public int getTimeStep() throws UnsupportedEncodingException {
        int result;
        try {
            result = Integer.parseInt(this.getParameter("period"));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    private String getParameters() {
        // A URL without a query becomes "", so every parameter lookup then returns "".
        return this.uri.getRawQuery() == null ? "" : this.uri.getRawQuery();
    }
}
