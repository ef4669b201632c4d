/*
 * Reads fields from the single JSON response object given at construction. Each method looks up
 * keys under result, detail or challenges. getTokenType, isChallengeList, getChallengesList and
 * challengeTimeout catch JSONException and return a default (unknown, false or null), while the
 * other three throw it to the caller.
 */
package org.zenritro.authenticator.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses zenritro responses
 */
public class ZenriTroResponseParser {

    private JSONObject source;

    public ZenriTroResponseParser(JSONObject source) {
        this.source = source;
    }

    /*
     * Returns the token type from the zenritro message or unknown
     */
    public String getTokenType() {
        try {
            // A missing detail or token_type throws JSONException here, so unknown is returned.
            JSONObject detail = source.getJSONObject("detail");
            if(detail != null) {
                return detail.getString("token_type");
            }
        } catch (JSONException e) {

        }
        return "unknown";
    }

    /*
     * @return true if zenritro responded with a challeneglist otherwise false
     */
    public Boolean isChallengeList() {
        try {
            // getJSONArray throws when the key is absent or not an array, so either case gives
            // false.
            return (source.getJSONArray("challenges") != null);
        } catch (JSONException e) {

        }
        return false;
    }

    /**
     * Returns each challenge as a string, an empty list for an empty array, or null if challenges
     * is missing.
     */
    public List<String> getChallengesList() {
        try {
            List<String> result = new ArrayList<>();

            JSONArray challenges = source.getJSONArray("challenges");

            for(int i = 0; i < challenges.length(); i++) {
                result.add(challenges.getString(i));
            }
            return result;
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Applies the same test as isZenriTroResponseSuccess but returns false instead of throwing on
     * missing or wrongly typed keys; for example, status true with value {value: false} gives
     * true.
     */
    public boolean challengeTimeout() {
        try {
            JSONObject result = source.getJSONObject("result");
            // status true und value false
            // Nur wenn value false beinhaltet ist

            if (result.getBoolean("status")) {
                if(!result.getJSONObject("value").getBoolean("value")) {
                    return true;
                }
            }

        } catch (JSONException e) {

        }
        return false;
    }

    /**
     * Throws JSONException when result, status or the nested value object is missing.
     */
    public boolean isZenriTroResponseSuccess() throws JSONException {
        JSONObject result = source.getJSONObject("result");

        // status true und value false
        // Nur wenn value false beinhaltet ist

        if (result.getBoolean("status")) {
            if(!result.getJSONObject("value").getBoolean("value")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Here value is a plain boolean, and the result is true only for status true with value false.
     */
    public boolean isPairingSuccessful() throws JSONException {
        JSONObject result = source.getJSONObject("result");
        if(result.getBoolean("status") && !result.getBoolean("value")) {
            return true;
        }
        return false;
    }

    /**
     * value may be a nested object or a boolean, and either form is read as the success flag, so
     * status true with value true or {value: true} gives true.
     */
    public boolean isChallengeSuccessful() throws JSONException {
        JSONObject result = source.getJSONObject("result");
        if (result.getBoolean("status")) {
            if(result.get("value") instanceof JSONObject) {
                return result.getJSONObject("value").getBoolean("value");
            } else {
                return result.getBoolean("value");
            }
        }
        return false;
    }

}
