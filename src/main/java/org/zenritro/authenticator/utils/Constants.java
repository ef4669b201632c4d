/*
 * Holds the names of the shared-preference keys that record whether the app store rating was
 * offered, postponed or given feedback, and whether biometrics were offered or enabled.
 */
package org.zenritro.authenticator.utils;

public final class Constants {

    public static final String SHARED_PREF_APP_STORE_RATING_FEEDBACK_KEY  = "appStoreRatingFeedback";
    public static final String SHARED_PREF_APP_STORE_RATING_OFFERED_KEY   = "appStoreRatingOffered";
    public static final String SHARED_PREF_APP_STORE_RATING_POSTPONED_KEY = "appStoreRatingPostponed";

    /**
     * BiometricsHelper reads and writes these two flags through Preference.
     */
    public static final String SHARED_PREF_BIOMETRICS_OFFERED_KEY         = "biometryOffered";
    public static final String SHARED_PREF_BIOMETRICS_ENABLED_KEY         = "biometryEnabled";

    public static final String FEEDBACK_URL_1822 = "https://www.feedback.example/app/settings/";
}
