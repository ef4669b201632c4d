/*
 * Validates a new password against rules set in resources. check returns CORRECT or the string
 * resource ID of the first rule that fails, so the caller can show that message. checkCriteria
 * applies only the length, digit and letter rules and returns a boolean. The old-password test
 * goes through the DataManager singleton.
 */
package org.zenritro.authenticator.utils;

import android.content.Context;
import android.content.res.Resources;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.services.DataManager;

public class Password
{
    /**
     * Success value of check; every other result of check is an R.string ID.
     */
    public static int CORRECT = 1;

    /**
     * Rules run in a fixed order and the first failure wins: wrong old password, mismatch, too
     * short, no digit, no letter. Example: with digits required, two matching copies of "abcdefgh"
     * that meet the minimum length give pw_set_no_numbers.
     */
    public static int check( String pwString,
                             String pwString2,
                             String pwStringOld,
                             Context context )
    {
        int result;

        // The old password is verified only when one is passed and a secure object already exists;
        // a null pwStringOld skips the test.
        if( ( pwStringOld != null )
            && exists()
            && !oldPasswordCorrect( pwStringOld ) )
        {
            result = R.string.password_not_correct;

        }
        else if( pwString.equals( pwString2 ) )
        {
            result = CORRECT;

            Resources resources = context.getResources();

            // Length is counted in UTF-16 chars and compared with the password_min_length integer
            // resource.
            if( pwString.length() < resources.getInteger(
                    R.integer.password_min_length ) )
            {
                result = R.string.pw_set_short;

            }
            else if( resources.getBoolean(
                    R.bool.password_must_contain_digits )
                && !pwString.matches( "^(?=.*\\d).+$" ) )
            {
                // matches must cover the whole string, so this lookahead pattern accepts any
                // non-empty string that contains at least one digit; the letter rule below works
                // the same way for ASCII letters.
                result = R.string.pw_set_no_numbers;

            }
            else if( resources.getBoolean(
                R.bool.password_must_contain_letters )
                && !pwString.matches( "^(?=.*[A-Za-z]).+$" ) )
            {
                result = R.string.pw_set_no_letters;
            }
        }
        else
        {
            // Passwords do not match
            result = R.string.pw_set_failed;
        }

        return result;
    }

    /**
     * Same length, digit and letter rules as check, without the equality and old-password tests.
     * The strength helper's watcher uses it to decide whether to enable the set button.
     */
    public static boolean checkCriteria( String pwString,
                                         Context context )
    {
        Resources resources = context.getResources();

        if( pwString.length() < resources.getInteger(
            R.integer.password_min_length ) )
        {
            return false;
        }
        else if( resources.getBoolean( R.bool.password_must_contain_digits )
                 && !pwString.matches( "^(?=.*\\d).+$" ) )
        {
            return false;
        }
        else if( resources.getBoolean( R.bool.password_must_contain_letters )
                 && !pwString.matches( "^(?=.*[A-Za-z]).+$" ) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static boolean exists()
    {
        return DataManager.getInstance().secureObjectExists();
    }

    private static boolean oldPasswordCorrect(
            String pwStringOld )
    {
        // The boolean from openSecureObject is taken as the verdict on the old password.
        return DataManager.getInstance().openSecureObject( pwStringOld );
    }
}
