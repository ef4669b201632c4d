/*
 * Scores a password against limits and score terms read from integer resources, and drives a live
 * strength display for a password form. checkStrength runs calculateScore, which also records
 * whether the minimum length is met, and then classifyScore, which turns the score into a color
 * and a strength fraction. isAcceptable, getColor and getStrength only report what the last
 * checkStrength left in the shared fields. addListener returns a TextWatcher that rechecks the
 * text after each edit, sets a progress bar and its tint, ticks the character-class hints, and
 * enables the submit button only when both password fields match and the length is sufficient.
 */
package de.zalratec.zenritro.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalratec.zenritro.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordStrengthHelper {

    /**
     * All fifteen limits and score terms are read once in the constructor from integer resources,
     * so scoring is tuned there and not in this class.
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
     * score and longEnough are set by calculateScore, color and strength by classifyScore, and
     * color is reassigned again by the watcher's progress helpers; all of them describe only the
     * most recent check.
     */
    private int score;
    private boolean longEnough;
    private int color;
    private float strength;
    private Context context;

    public PasswordStrengthHelper(Context context) {
        super();
        this.context = context;
        Resources resources = context.getResources();
        CS_PW_SHORT_CHARS = resources.getInteger(R.integer.password_length);
        CS_PW_MIN_LENGTH = resources.getInteger(R.integer.password_min_length);
        CS_PW_LONG_CHARS = resources.getInteger(R.integer.password_max_length);
        CS_PW_3LETTERS_SCORE = resources.getInteger(R.integer.password_three_chars_score);
        CS_PW_TOO_SHORT_SCORE = resources.getInteger(R.integer.password_short_score);
        CS_PW_MIN_SCORE = resources.getInteger(R.integer.password_min_score);
        CS_PW_CLASS_MAX = resources.getInteger(R.integer.password_class_max);
        CS_PW_CLASS_HIGH = resources.getInteger(R.integer.password_class_high);
        CS_PW_CLASS_MEDIUM = resources.getInteger(R.integer.password_class_medium);
        CS_PW_CLASS_LOW = resources.getInteger(R.integer.password_class_low);
        CS_PW_LONG_SCORE = resources.getInteger(R.integer.password_long_score);
        CS_PW_SPECIAL_SCORE = resources.getInteger(R.integer.password_symbol_score);
        CS_PW_LOWER_SCORE = resources.getInteger(R.integer.password_lower_char_score);
        CS_PW_UPPER_SCORE = resources.getInteger(R.integer.password_upper_char_score);
        CS_PW_NUMBER_SCORE = resources.getInteger(R.integer.password_number_score);
    }


    /**
     * Order matters: calculateScore must run first because classifyScore reads the longEnough flag
     * that it sets. The raw score is returned, not the strength fraction.
     */
    public int checkStrength(String input) {
        score = calculateScore(input);
        classifyScore(score);

        return score;
    }

    /**
     * Checks if the last checked password was long enough and reached the minimum score
     *
     * @return boolean
     */
    public boolean isAcceptable() {
        // Both conditions come from the last checkStrength call; before any call longEnough is
        // still false, so this returns false.
        return (longEnough && score >= CS_PW_MIN_SCORE);
    }



    /**
     * After a watcher update this is the color chosen by the progress helper, which may differ
     * from the one classifyScore picked.
     */
    public int getColor(){
        return this.color;
    }

    /**
     * The fraction is score divided by CS_PW_CLASS_MAX and is not clamped to any range.
     */
    public float getStrength(){
        return this.strength;
    }


    private int calculateScore(String input) {
        // Every rule below adds its resource term, so whether a rule raises or lowers the score
        // depends only on the sign of that value. For example, "Abc12345" matches lower, upper and
        // digit but neither the triple nor the special rule, giving 5 + LOWER + UPPER + NUMBER
        // plus whichever length terms its 8 characters trigger.
        int score = 5;

        // if shorter than n chars, tooshort (penalize)
        if (input.length() < CS_PW_SHORT_CHARS) {
            score = score + CS_PW_TOO_SHORT_SCORE;
        }

        // if longer than m, excellent
        if (input.length() >= CS_PW_LONG_CHARS) {
            score+=CS_PW_LONG_SCORE;
        }

        // checks if the password has lowercase letters
        if (checkLower(input)) {
            score+=CS_PW_LOWER_SCORE;
        }

        // checks if the password has capital letters
        if (checkUpper(input)) {
            score+=CS_PW_UPPER_SCORE;
        }

        // checks if the password has numbers
        if (checkNumber(input)) {
            score+=CS_PW_NUMBER_SCORE;
        }

        // checks if the password has three or more of the same characters in a row
        if (check3Chars(input)) {
            score = score + CS_PW_3LETTERS_SCORE;
        }

        // checks if the password has other caracters (such as #, $...)
        if (checkSpecial(input)) {
            score = score + CS_PW_SPECIAL_SCORE;
        }


        // The minimum length is a separate limit from CS_PW_SHORT_CHARS used for the score term
        // above, so a password can take the short term yet still count as long enough, or the
        // reverse.
        if (input.length() < CS_PW_MIN_LENGTH) {
            longEnough = false;
        } else {
            longEnough = true;
        }
        return score;

    }

    /**
     * Checks if the password has other caracters (#, $, etc)
     *
     * @param input String
     * @return boolean
     */
    private boolean checkSpecial(String input) {
        // The classes are ASCII only, so spaces, punctuation and non-ASCII letters such as "é" all
        // count as special.
        return checkRegex(input, "[^a-zA-Z0-9]");
    }

    /**
     * Checks if the password has lowercase letters
     *
     * @param input String
     * @return boolean
     */
    private boolean checkLower(String input) {
        // Only ASCII a-z count; "é" does not match here.
        return checkRegex(input, "[a-z]");
    }

    /**
     * Checks if the password has capital letters
     *
     * @param input String
     * @return boolean
     */
    private boolean checkUpper(String input) {
        return checkRegex(input, "[A-Z]");
    }

    /**
     * Checks if the password has numbers
     *
     * @param input String
     * @return boolean
     */
    private boolean checkNumber(String input) {
        return checkRegex(input, "[0-9]");
    }

    /**
     * Checks if the password has three or more of the same characters in a row
     *
     * @param input String
     * @return boolean
     */
    private boolean check3Chars(String input) {
        // (.) captures one character and each \\1 requires that same character again right after
        // it; "." does not match line terminators by default.
        return checkRegex(input, "(.)\\1\\1");
    }

    /**
     * Checks if the input matches the regex pattern
     *
     * @param input String
     * @param pattern String
     * @return boolean
     */
    private boolean checkRegex(String input, String pattern) {
        // The pattern is compiled on every call, and find() succeeds on the first match anywhere
        // in the input, not only on a match of the whole string.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        return m.find();
    }

    /**
     * Classifies the score calculated for the password
     *
     * @param input int
     * @return void
     */
    private void classifyScore(int input) {
        // Bands are tested from lowest upward, so the first bound the score does not exceed wins;
        // if LOW were 20 and MEDIUM 40, a score of 30 would get the low color.
        if (input <= CS_PW_CLASS_LOW) {
            color = ContextCompat.getColor(this.context, R.color.password_strength_very_low);
        } else if (input <= CS_PW_CLASS_MEDIUM) {
            color = ContextCompat.getColor(this.context, R.color.password_strength_low);
        } else if (input <= CS_PW_CLASS_HIGH) {
            color = ContextCompat.getColor(this.context, R.color.password_strength_medium);
        } else {
            color = ContextCompat.getColor(this.context, R.color.password_strength_good);
        }

        // These two overrides run after the bands, and the short check runs last, so a password
        // below the minimum length always shows the short color whatever its score.
        if (input < CS_PW_MIN_SCORE) {
            color = ContextCompat.getColor(this.context, R.color.password_strength_weak);
        }

        if (!longEnough) {
            color = ContextCompat.getColor(this.context, R.color.password_strength_short);
        }
        // The cast forces float division; a score of 45 with a maximum of 100 gives 0.45 rather
        // than 0.
        strength = (float)input / CS_PW_CLASS_MAX;
    }

    /**
     * Monitors a password field and catures changes into the password. It will check the strength of the password
     * in realtime and update the progress bar accoringly.
     *
     * @param pw EditText
     * @param progressBar ProgressBar
     * @return TextWatcher
     */
    public TextWatcher addListener(final EditText pw, final ProgressBar progressBar, final Button buttonSetPassword,
                             final EditText pwValidation, final TextView textView_length,
                             final TextView textView_lower, final TextView textView_upper,
                             final TextView textView_digit, final TextView textView_special,
                             final TextView check_lower, final TextView check_upper,
                             final TextView check_digit, final TextView check_special) {

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The same text is scored here and tested again by the character-class checks
                // further down.
                String input = s.toString();
                checkStrength(s.toString());

                int progressStatus;
                // The app_brand string picks the progress mapping. Both helpers may reassign
                // color, and the tint below uses whatever they leave.
                if (progressBar.getContext().getResources().getString(R.string.app_brand).equals("1822")) {
                    progressStatus = calculateProgress_1822(s);
                } else {
                    progressStatus = calculateProgress_KeyIdentity(s);
                }
                progressBar.setProgress(progressStatus);
                // SRC_IN tints the bar's drawable with the color chosen after the progress helper
                // ran.
                progressBar
                        .getProgressDrawable()
                        .setColorFilter(color, PorterDuff.Mode.SRC_IN);


                // An empty field only resets the hint colors and clears the ticks; the length text
                // keeps whatever it last showed.
                if (s.length() > 0) {

                    if (longEnough) {
                        textView_length.setText("");
                    } else {
                        textView_length.setText(R.string.pw_set_short);
                        textView_length.setTextColor(ContextCompat.getColor(context, R.color.password_strength_very_low));
                    }
                    // Each class check runs its regex again on the text instead of reusing the
                    // scoring results. A matched class gets the medium color and a check mark, an
                    // unmatched one the primary color and no mark.
                    if(checkLower(input)) {
                        textView_lower.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                        check_lower.setText("\u2713");
                        check_lower.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));

                    } else {
                        textView_lower.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                        check_lower.setText("");
                    }
                    if(checkUpper(input)) {
                        textView_upper.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                        check_upper.setText("\u2713");
                        check_upper.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                    } else {
                        textView_upper.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                        check_upper.setText("");
                    }
                    if(checkNumber(input)) {
                        textView_digit.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                        check_digit.setText("\u2713");
                        check_digit.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                    } else {
                        textView_digit.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                        check_digit.setText("");
                    }
                    if(checkSpecial(input)) {
                        textView_special.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                        check_special.setText("\u2713");
                        check_special.setTextColor(ContextCompat.getColor(context, R.color.password_strength_medium));
                    } else {
                        textView_special.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                        check_special.setText("");
                    }

                } else {
                    textView_length.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                    textView_lower.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                    textView_upper.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                    textView_digit.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                    textView_special.setTextColor(ContextCompat.getColor(context, R.color.password_strength_primary));
                    check_lower.setText("");
                    check_upper.setText("");
                    check_digit.setText("");
                    check_special.setText("");
                }

                // This compares the contents of pw and pwValidation, not s, so the button state
                // reflects both fields whichever one changed. The score is not part of the
                // condition, only equality and length.
                if (pw.getText().toString().equals(pwValidation.getText().toString()) && longEnough) {
                    pwValidation.setTextColor(Color.BLACK);
                    buttonSetPassword.setEnabled(true);
                    buttonSetPassword.setTextColor(ContextCompat.getColorStateList(context, R.color.colorPrimary));
                } else {
                    pwValidation.setTextColor(ContextCompat.getColor(context, R.color.password_strength_very_low));
                    buttonSetPassword.setEnabled(false);
                    buttonSetPassword.setTextColor(ContextCompat.getColorStateList(context, R.color.colorInactive));
                }
            }

            // The raw score is used as progress with fixed thresholds: an empty text gives 1,
            // below 40 gives 20, 40 to 99 keeps the score with the low color, and 100 or more
            // keeps it with the medium color. For example, 35 gives 20 and 70 gives 70.
            private int calculateProgress_1822(Editable s) {
                int progressStatus;
                progressStatus = score;

                if (s.length() == 0) {
                    progressStatus = 1;
                    color = ContextCompat.getColor(context, R.color.password_strength_very_low);
                }

                // if the score is less than forty, only allow the score to be twenty as it is too weak for anything.
                else if (progressStatus < 40) {
                    progressStatus = 20;
                    color = ContextCompat.getColor(context, R.color.password_strength_very_low);
                }

                else if (progressStatus >= 100) {

                    color = ContextCompat.getColor(context, R.color.password_strength_medium);
                }

                else {
                    color = ContextCompat.getColor(context, R.color.password_strength_low);
                }

                return progressStatus;
            }

            // Maps the color set by classifyScore back to a quarter step by comparing resolved
            // color ints, so the weak, short and very low colors all fall through to 25. The empty
            // check runs last and overrides everything with 5.
            private int calculateProgress_KeyIdentity(Editable s) {
                int progressStatus;
                if (color == ContextCompat.getColor(context, R.color.password_strength_good)) {
                    progressStatus = 100;
                } else if (color == ContextCompat.getColor(context, R.color.password_strength_medium)) {
                    progressStatus = 75;
                } else if (color == ContextCompat.getColor(context, R.color.password_strength_low)) {
                    progressStatus = 50;
                } else {
                    progressStatus = 25;
                }
                if (s.length() == 0) {
                    progressStatus = 5;
                }
                return progressStatus;
            }
        };
        return textWatcher;
    }
}
