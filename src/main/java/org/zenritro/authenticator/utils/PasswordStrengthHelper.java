/*
 * Scores a password from weights set in resources and turns the score into a colour, a strength
 * ratio and a progress value for the password-setting screen. checkStrength runs calculateScore
 * and then classifyScore. Both write the instance fields color, score, strength and long_enough,
 * which the getters and the TextWatcher built by addListener read afterwards, so classifyScore
 * must run after calculateScore. The watcher re-scores on every edit, updates a progress bar and
 * the per-rule indicators, and enables the set button only when both password fields match and
 * Password.checkCriteria passes.
 */
package org.zenritro.authenticator.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenritro.authenticator.R;

public class PasswordStrengthHelper
{
    /**
     * Thresholds and weights are read once in the constructor from integer resources, so changing
     * those resources changes the scoring without touching this code.
     */
    private final int CS_PW_SHORT_CHARS;
    private final int CS_PW_MIN_LENGTH;
    private final int CS_PW_LONG_CHARS;
    private final int CS_PW_3LETTERS_SCORE;
    private final int CS_PW_TOO_SHORT_SCORE;
    private final int CS_PW_MIN_SCORE;
    private final int CS_PW_CLASS_MAX;
    private final int CS_PW_CLASS_HIGH;
    private final int CS_PW_CLASS_MEDIUM;
    private final int CS_PW_CLASS_LOW;
    private final int CS_PW_LONG_SCORE;
    private final int CS_PW_SPECIAL_SCORE;
    private final int CS_PW_LOWER_SCORE;
    private final int CS_PW_UPPER_SCORE;
    private final int CS_PW_NUMBER_SCORE;

    /**
     * Result state of the last checkStrength call. The watcher reads color, and the
     * calculateProgress_1822 path overwrites it.
     */
    private int color;
    private int score;
    private float strength;
    /**
     * Set by calculateScore and read by classifyScore and the watcher; true when the length
     * reaches password_min_length.
     */
    private boolean long_enough;
    /**
     * Used to resolve colours in classifyScore. Inside the watcher, the context parameter of
     * addListener shadows this field, so that parameter is the one used there.
     */
    private Context context;

    /**
     * Reads every weight and threshold up front, so a missing resource fails here with
     * Resources.NotFoundException rather than during typing.
     */
    public PasswordStrengthHelper( Context context )
    {
        this.context = context;
        Resources res = context.getResources();

        CS_PW_SHORT_CHARS = res.getInteger( R.integer.password_length );
        CS_PW_MIN_LENGTH = res.getInteger( R.integer.password_min_length );
        CS_PW_LONG_CHARS = res.getInteger( R.integer.password_max_length );
        CS_PW_3LETTERS_SCORE = res.getInteger( R.integer
                .password_three_chars_score );
        CS_PW_TOO_SHORT_SCORE = res.getInteger( R.integer
                .password_short_score );
        CS_PW_MIN_SCORE = res.getInteger( R.integer.password_min_score );
        CS_PW_CLASS_MAX = res.getInteger( R.integer.password_class_max );
        CS_PW_CLASS_HIGH = res.getInteger( R.integer.password_class_high );
        CS_PW_CLASS_MEDIUM = res.getInteger( R.integer.password_class_medium );
        CS_PW_CLASS_LOW = res.getInteger( R.integer.password_class_low );
        CS_PW_LONG_SCORE = res.getInteger( R.integer.password_long_score );
        CS_PW_SPECIAL_SCORE = res.getInteger( R.integer.password_symbol_score );
        CS_PW_LOWER_SCORE = res.getInteger( R.integer.password_lower_char_score );
        CS_PW_UPPER_SCORE = res.getInteger( R.integer.password_upper_char_score );
        CS_PW_NUMBER_SCORE = res.getInteger( R.integer.password_number_score );
    }

    /**
     * Returns the raw score. color, strength and long_enough are updated as a side effect and can
     * be read through the getters afterwards.
     */
    public int checkStrength( String password )
    {
        score = calculateScore( password );
        classifyScore( score );

        return score;
    }

    public int getColor()
    {
        return color;
    }

    public float getStrength()
    {
        return strength;
    }

    /**
     * Starts at a base of 5 and adds one weight for each feature present, so the result is 5 plus
     * a sum of resource values. Example: for "aaa1", if it is shorter than password_length and
     * below password_max_length, the score is 5 plus the too-short, lower, number and three-chars
     * weights.
     */
    private int calculateScore( String password )
    {
        int score = 5;

        // The short and long tests use different resources, password_length and
        // password_max_length, so a length between them adds neither weight.
        if( password.length() < CS_PW_SHORT_CHARS )
        {
            score += CS_PW_TOO_SHORT_SCORE;
        }

        // Because the test is >=, a password of exactly password_max_length already gets the long
        // weight.
        if( password.length() >= CS_PW_LONG_CHARS )
        {
            score += CS_PW_LONG_SCORE;
        }

        if( checkLower( password ) )
        {
            score += CS_PW_LOWER_SCORE;
        }

        if( checkUpper( password ) )
        {
            score += CS_PW_UPPER_SCORE;
        }

        if( checkNumber( password ) )
        {
            score += CS_PW_NUMBER_SCORE;
        }

        if( check3Chars( password ) )
        {
            score += CS_PW_3LETTERS_SCORE;
        }

        if( checkSpecial( password ) )
        {
            score += CS_PW_SPECIAL_SCORE;
        }

        // Computed here, not in classifyScore, so it is refreshed before classifyScore reads it.
        long_enough = password.length() >= CS_PW_MIN_LENGTH;

        return score;
    }

    /**
     * Any character outside ASCII letters and digits counts as special, including spaces and
     * non-ASCII letters.
     */
    private boolean checkSpecial( String pw )
    {
        return checkRegex( pw, "[^a-zA-Z0-9]" );
    }

    private boolean checkLower( String pw )
    {
        return checkRegex( pw, "[a-z]" );
    }

    private boolean checkUpper( String pw )
    {
        return checkRegex( pw, "[A-Z]" );
    }

    private boolean checkNumber( String pw )
    {
        return checkRegex( pw, "[0-9]" );
    }

    /**
     * Matches any character repeated three times in a row, such as "aaa" or "111"; "aab" does not
     * match.
     */
    private boolean check3Chars( String pw )
    {
        return checkRegex( pw, "(.)\\1\\1" );
    }

    /**
     * find searches anywhere in the string, so one matching character is enough. The pattern is
     * compiled again on each call.
     */
    private boolean checkRegex( String pw, String regex )
    {
        Pattern pattern = Pattern.compile( regex );
        Matcher matcher = pattern.matcher( pw );

        return matcher.find();
    }

    /**
     * Bands are checked from low to high and the first band that fits sets the colour. Two later
     * overrides may then replace it.
     */
    private void classifyScore( int score )
    {
        if( score <= CS_PW_CLASS_LOW )
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_very_low );

        }
        else if( score <= CS_PW_CLASS_MEDIUM )
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_low );

        }
        else if( score <= CS_PW_CLASS_HIGH )
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_medium );

        }
        else
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_good );
        }

        // Applied after the bands, so a score below password_min_score gets the weak colour even
        // if its band would be good.
        if( score < CS_PW_MIN_SCORE )
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_weak );
        }

        // Last override: any password shorter than password_min_length gets the short colour
        // regardless of score, replacing both the band and the weak colour.
        if( !long_enough )
        {
            color = ContextCompat.getColor(
                    context,
                    R.color.color_password_strength_short );
        }

        // Ratio of score to password_class_max. It is not clamped, so it can fall below 0 or rise
        // above 1; a score of 30 with a max of 60 gives 0.5.
        strength = (float) score / (float) CS_PW_CLASS_MAX;

    }

    /**
     * Builds the watcher but does not attach it; the caller must add it to an EditText. The button
     * starts with its inactive colours, and its enabled state is first set on the first text
     * change. The TextView parameters checkLower, checkUpper, checkDigit and checkSpecial share
     * names with the private regex methods. Java keeps variables and methods apart, so calls like
     * checkLower(pwString) still reach the methods.
     */
    public TextWatcher addListener(
            final EditText pw,
            final ProgressBar progressBar,
            final Button buttonSetPW,
            final EditText pwValidation,
            final TextView textViewLength,
            final TextView textViewLower,
            final TextView textViewUpper,
            final TextView textViewDigit,
            final TextView textViewSpecial,
            final TextView checkLower,
            final TextView checkUpper,
            final TextView checkDigit,
            final TextView checkSpecial,
            final Context context )
    {
        buttonSetPW.setTextColor(
            ContextCompat.getColorStateList(
                context, R.color.colorButtonTextInactive ) );

        buttonSetPW.setBackgroundColor(
            ContextCompat.getColor( context,
                R.color.colorButtonInactive ) );

        return new TextWatcher()
        {
            public void afterTextChanged( Editable s )
            {
                String pwString = s.toString();

                // Refreshes score, color and long_enough before anything below reads them; without
                // this call the values from the previous edit would be shown.
                checkStrength( s.toString() );

                // Progress for the 1822 brand
                if( progressBar.getContext().getResources().getString(
                        R.string.app_brand ).equals( "1822" ) )
                {
                    progressBar.setProgress( calculateProgress_1822( s ) );

                }
                else
                {
                    // Maps the colour chosen by classifyScore to one of four fixed progress steps.
                    progressBar.setProgress( calculateProgress_KeyIdentity( s ) );
                }

                // Applied after the progress mapping, because calculateProgress_1822 may have
                // replaced the colour set by classifyScore.
                progressBar.getProgressDrawable().setColorFilter(
                        color,
                        android.graphics.PorterDuff.Mode.SRC_IN );

                // The per-rule indicators change only for non-empty text. Empty text returns every
                // label to the neutral primary colour and clears every mark.
                if( s.length() > 0 )
                {
                    // Length
                    if( long_enough )
                    {
                        // An empty string hides the length hint once the minimum length is
                        // reached.
                        textViewLength.setText( "" );

                    }
                    else
                    {
                        textViewLength.setText( R.string.pw_set_short );
                        textViewLength.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_very_low
                            )
                        );
                    }

                    // Lower
                    if( checkLower( pwString ) )
                    {
                        // A met rule turns its label and check mark to the medium colour. An unmet
                        // rule returns the label to primary and clears the mark.
                        textViewLower.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );
                        checkLower.setText( "\u2713" );
                        checkLower.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );

                    }
                    else
                    {
                        textViewLower.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_primary
                            )
                        );

                        checkLower.setText( "" );
                    }

                    // Upper
                    if( checkUpper( pwString ) )
                    {
                        textViewUpper.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );
                        checkUpper.setText( "\u2713" );
                        checkUpper.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );

                    }
                    else
                    {
                        textViewUpper.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_primary
                            )
                        );
                        checkUpper.setText( "" );
                    }

                    // Digit
                    if( checkNumber( pwString ) )
                    {
                        textViewDigit.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );

                        checkDigit.setText( "\u2713" );
                        checkDigit.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );

                    }
                    else
                    {
                        textViewDigit.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_primary
                            )
                        );
                        checkDigit.setText( "" );
                    }

                    // Special
                    if( checkSpecial( pwString ) )
                    {
                        textViewSpecial.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );
                        checkSpecial.setText( "\u2713" );
                        checkSpecial.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_medium
                            )
                        );

                    }
                    else
                    {
                        textViewSpecial.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.color_password_strength_primary
                            )
                        );
                        checkSpecial.setText( "" );
                    }
                }
                else
                {
                    // Set inactive
                    textViewLength.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_primary
                        )
                    );
                    textViewLower.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_primary
                        )
                    );
                    textViewUpper.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_primary
                        )
                    );
                    textViewDigit.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_primary
                        )
                    );
                    textViewSpecial.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_primary
                        )
                    );

                    checkLower.setText( "" );
                    checkUpper.setText( "" );
                    checkDigit.setText( "" );
                    checkSpecial.setText( "" );

                }

                // Both fields are read directly rather than from s, so the button state is
                // recomputed from both fields whichever field fired.
                boolean passwordEquality = pw.getText()
                    .toString().equals( pwValidation.getText().toString() );
                boolean passwordCriteria = Password.checkCriteria(
                        pw.getText().toString(), context );

                // The button is enabled only when the texts match exactly and checkCriteria
                // passes; the strength score and colour play no part here.
                if( passwordEquality && passwordCriteria )
                {
                    // The 2nd password edit text field is
                    // only important for error presentation,
                    // therefor it will only be black if all
                    // rules are fulfilled
                    pwValidation.setTextColor( Color.BLACK );

                    buttonSetPW.setEnabled( true );
                    buttonSetPW.setTextColor(
                        ContextCompat.getColorStateList(
                            context, R.color.colorButtonText
                        )
                    );
                    buttonSetPW.setBackgroundColor(
                        ContextCompat.getColor( context, R.color.colorButton )
                    );

                }
                else
                {
                    // The validation field turns to the very-low colour on any failure, including
                    // a criteria failure when both texts match.
                    pwValidation.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_password_strength_very_low
                        )
                    );

                    buttonSetPW.setEnabled( false );
                    buttonSetPW.setTextColor(
                        ContextCompat.getColorStateList(
                            context,
                            R.color.colorButtonTextInactive
                        )
                    );
                    buttonSetPW.setBackgroundColor(
                        ContextCompat.getColor( context,
                            R.color.colorButtonInactive )
                    );
                }
            }

            // Compares the colour set by classifyScore with resolved colour values. Weak, short
            // and very-low all fall through to 25. Because the comparison uses colour ints, if two
            // colour resources had the same value, the first matching branch would win. Empty text
            // always gives 5.
            private int calculateProgress_KeyIdentity( Editable s )
            {
                int password_score = 0;

                if( PasswordStrengthHelper.this.color ==
                    ContextCompat.getColor(
                        context,
                        R.color.color_password_strength_good )
                )
                {
                    password_score = 100;

                }
                else if( PasswordStrengthHelper.this.color ==
                    ContextCompat.getColor(
                        context,
                        R.color.color_password_strength_medium )
                )
                {
                    password_score = 75;

                }
                else if( PasswordStrengthHelper.this.color ==
                    ContextCompat.getColor(
                        context,
                        R.color.color_password_strength_low )
                )
                {
                    password_score = 50;

                }
                else
                {
                    password_score = 25;
                }

                if( s.length() == 0 )
                {
                    password_score = 5;
                }

                return password_score;
            }

            // Uses the raw score instead of the colour, and overwrites color to match. Empty text
            // gives progress 1, and a score under 40 gives 20. Otherwise the score itself is the
            // progress, in the low colour below 100 and the medium colour from 100. Example: a
            // score of 65 shows 65 in the low colour. This replaces any weak or short colour set
            // by classifyScore.
            private int calculateProgress_1822( Editable s )
            {
                int password_score = score;

                if( s.length() == 0 )
                {
                    PasswordStrengthHelper.this.color = ContextCompat.getColor( context,
                            R.color.color_password_strength_very_low );
                    password_score = 1;

                }
                else if( password_score < 40 )
                {
                    PasswordStrengthHelper.this.color = ContextCompat.getColor( context,
                            R.color.color_password_strength_very_low );
                    password_score = 20;

                }
                else if( password_score < 100 )
                {
                    PasswordStrengthHelper.this.color = ContextCompat.getColor( context,
                            R.color.color_password_strength_low );

                }
                else
                {
                    PasswordStrengthHelper.this.color = ContextCompat.getColor( context,
                            R.color.color_password_strength_medium );
                }

                return password_score;
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                // Nothing to do
            }

            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // Nothing to do
            }
        };
    }
}
