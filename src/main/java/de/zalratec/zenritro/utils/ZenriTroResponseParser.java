/*
 * Wraps one JSON response and reads from it a token type under "detail", a "challenges" string
 * array, and three readings of a "result" object with a boolean "status". For
 * isZenriTroResponseSuccess, isChallengeSuccessful and challengeTimeout, "value" is a nested
 * object with its own boolean "value"; for isPairingSuccessful it is a bare boolean.
 * challengeTimeout applies the same test as isZenriTroResponseSuccess but returns false instead of
 * throwing.
 */
package de.zalratec.zenritro.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fields from a ZenriTro JSON response. Missing or mistyped fields give a default value,
 * except in the methods that declare JSONException.
 */
public class ZenriTroResponseParser {
    private JSONObject source;

    public ZenriTroResponseParser(JSONObject source) {
        this.source = source;
    }

    public String getTokenType(){
        try {
            JSONObject detail = source.getJSONObject("detail");
            // getJSONObject and getString throw when a field is missing or mistyped, so any such
            // gap reaches the catch and gives "unknown".
            if (detail != null)
                return detail.getString("token_type");

        } catch (JSONException e) {
            return "unknown";
        }

        return "unknown";
    }

    public Boolean isChallengeList(){
        try {
            JSONArray challengeList = source.getJSONArray("challenges");
            if (challengeList != null)
                return true;
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    /**
     * Returns null, not an empty list, when "challenges" is missing or not an array; an empty
     * array gives an empty list.
     */
    public List<String> getChallengesList(){
        try {
            List<String> result = new ArrayList<String>();
            JSONArray challengeList = source.getJSONArray("challenges");
            for (int i = 0; i < challengeList.length(); i++) {
                result.add(challengeList.getString(i));
            }

            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean challengeTimeout(){
        try {
            JSONObject result = source.getJSONObject("result");
            if(result.getBoolean("status")){
                JSONObject dollar = result.getJSONObject("value");
                return !dollar.getBoolean("value");

            }

        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    public boolean isZenriTroResponseSuccess() throws JSONException {
        JSONObject result = source.getJSONObject("result");
        return result.getBoolean("status") && !result.getJSONObject("value").getBoolean("value");
    }

    /**
     * Here "value" must be a bare boolean; a nested object makes getBoolean throw JSONException.
     */
    public boolean isPairingSuccessful() throws JSONException {
        JSONObject result = source.getJSONObject("result");
        return result.getBoolean("status") && !result.getBoolean("value");
    }

    public boolean isChallengeSuccessful() throws JSONException {
        JSONObject result = source.getJSONObject("result");
        return result.getBoolean("status") && result.getJSONObject("value").getBoolean("value");
    }
}
