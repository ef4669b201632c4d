package de.zalratec.zenritro.utils;

import android.content.Context;
import android.content.res.Resources;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.services.DataManager;

public class Password {

    /**
     * check if given password complies with the minimum security requirements
     *
     * @param newPassword        the first entry of the new password
     * @param passwordConfirm    the second entry of the new password
     * @param currentPassword    current password - leave null to not check if the current password is correct
     * @param context            needed to read resources (e.g. minimum length of the password)
     * @return one of:
     * string resource id of the error message if the new password is not accepted
     * R.string.password_not_correct if the current password is not correct
     * 1 if the new password is accepted
     */
    public static int check(String newPassword, String passwordConfirm, String currentPassword, Context context) {

        // The checks run in a fixed order and the first failure decides: current password,
        // confirmation, length, digits, letters.
        int ret;

        // if the password is currently needed, check if everything is fine
        if (currentPassword != null && secureObjectExists()) {
            if (!oldPasswordCorrect(currentPassword)) {
                return R.string.password_not_correct;
            }
        }

        // check if new password is entered correctly
        if (newPassword.equals(passwordConfirm)) {

            ret = 1;
            Resources res = context.getResources();

            // Length counts UTF-16 chars. With a minimum of 8, "abc1234" (7) fails.
            if (newPassword.length() < res.getInteger(R.integer.password_min_length)) {
                // password is too short

                ret = R.string.pw_set_short;

            } else if (res.getBoolean(R.bool.password_must_contain_digits)
                    && !newPassword.matches("^(?=.*\\d).+$")) {
                // password does not contain digits

                ret = R.string.pw_set_no_numbers;

            } else if (res.getBoolean(R.bool.password_must_contain_letters)
                    && !newPassword.matches("^(?=.*[A-Za-z]).+$")) {
                // password does not contain letters

                ret = R.string.pw_set_no_letters;
            }

        } else {
            // password confirm not correct

            ret = R.string.pw_set_failed;
        }

        return ret;

    }


    private static boolean secureObjectExists() {
        return DataManager.getInstance().secureObjectExists();
    }


    private static boolean oldPasswordCorrect(String oldPassword) {
        return DataManager.getInstance().openSecureObject(oldPassword);
    }

}
