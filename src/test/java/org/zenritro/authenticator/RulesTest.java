/*
 * Checks the rules beneath the screens without driving any activity. It covers Password.check and
 * checkCriteria on sample passwords, the colour band and score that PasswordStrengthHelper gives,
 * and the verdicts ZenriTroResponseParser draws from hand-written JSON answers. Each assertion
 * pins one rule, so a failing line shows which rule changed.
 */
package org.zenritro.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zenritro.authenticator.utils.Password;
import org.zenritro.authenticator.utils.PasswordStrengthHelper;
import org.zenritro.authenticator.utils.ZenriTroResponseParser;

/** The rules the jobs rest on: the password criteria and strength, and the server answers' verdicts. */
public class RulesTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordCheckNamesTheFirstRuleThatFails() {
        assertEquals(Password.CORRECT, Password.check("Sommer2024", "Sommer2024", null, context));
        assertEquals(R.string.pw_set_failed, Password.check("Sommer2024", "Sommer2025", null, context));
        // Each sample breaks exactly one rule. "Som2024" has seven characters and fails only the
        // length rule. The eight-character samples pass length, so only their missing digits or
        // letters are reported.
        assertEquals(R.string.pw_set_short, Password.check("Som2024", "Som2024", null, context));
        assertEquals(R.string.pw_set_no_numbers, Password.check("Sommertag", "Sommertag", null, context));
        assertEquals(R.string.pw_set_no_letters, Password.check("20242025", "20242025", null, context));
        // checkCriteria judges the content rules alone, without a confirmation entry.
        assertTrue(Password.checkCriteria("Sommer2024", context));
        assertFalse(Password.checkCriteria("Sommertag", context));
    }

    @Test
    public void strengthBandsFollowTheScore() {
        PasswordStrengthHelper helper = new PasswordStrengthHelper(context);
        // The samples climb through the four bands: four characters, then eight lower-case
        // letters, then mixed case with digits, then fourteen characters mixing case, a symbol and
        // digits.
        helper.checkStrength("Ab1!");
        assertEquals(color(R.color.color_password_strength_short), helper.getColor());
        helper.checkStrength("abcdefgh");
        assertEquals(color(R.color.color_password_strength_weak), helper.getColor());
        helper.checkStrength("Sommer2024");
        assertEquals(color(R.color.color_password_strength_low), helper.getColor());
        helper.checkStrength("Sommer!2024abc");
        assertEquals(color(R.color.color_password_strength_good), helper.getColor());
        // 40f / 40f is 1, so the strongest sample must reach the full score.
        assertEquals(40f / 40f, helper.getStrength(), 0.001f);
    }

    @Test
    public void serverAnswersGiveTheirVerdicts() throws Exception {
        // With status true, a false value means the pairing step succeeded and a true value means
        // the challenge succeeded, so the two verdicts exclude each other.
        ZenriTroResponseParser paired = parser("{\"result\":{\"status\":true,\"value\":false}}");
        assertTrue(paired.isPairingSuccessful());
        assertFalse(paired.isChallengeSuccessful());

        ZenriTroResponseParser accepted = parser("{\"result\":{\"status\":true,\"value\":true}}");
        assertTrue(accepted.isChallengeSuccessful());
        assertFalse(accepted.isPairingSuccessful());
        assertFalse(accepted.challengeTimeout());

        // A nested value object whose own value is false marks a challenge timeout.
        assertTrue(parser("{\"result\":{\"status\":true,\"value\":{\"value\":false}}}").challengeTimeout());

        // With status false and value false, neither verdict holds.
        ZenriTroResponseParser refused = parser("{\"result\":{\"status\":false,\"value\":false}}");
        assertFalse(refused.isPairingSuccessful());
        assertFalse(refused.isChallengeSuccessful());

        // A top-level challenges array makes the answer a challenge list, returned in its order.
        // An answer holding only result is not a list.
        ZenriTroResponseParser list = parser("{\"challenges\":[\"lseqr://chal?a\",\"lseqr://chal?b\"]}");
        assertTrue(list.isChallengeList());
        assertEquals(List.of("lseqr://chal?a", "lseqr://chal?b"), list.getChallengesList());
        assertFalse(paired.isChallengeList());
    }

    private int color(int id) {
        return ContextCompat.getColor(context, id);
    }

    private static ZenriTroResponseParser parser(String json) throws Exception {
        return new ZenriTroResponseParser(new JSONObject(json));
    }
}
