/*
 * Checks the static validators in HostedLoginRules. Each returns null when the input is accepted,
 * or a text key that names the first problem found. formProblem chooses which fields to check from
 * the form kind. The cases sit on each boundary: 32 against 33 name characters, 4 against 5 and
 * 128 against 129 password characters.
 */
package jade.hosted;

import static jade.hosted.HostedLoginRules.confirmProblem;
import static jade.hosted.HostedLoginRules.emailProblem;
import static jade.hosted.HostedLoginRules.formProblem;
import static jade.hosted.HostedLoginRules.nameProblem;
import static jade.hosted.HostedLoginRules.passwordProblem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HostedLoginRulesTest {
    private static String repeat(int count) {
        // Fills a char array of NULs and replaces each with 'a', so repeat(33) gives a name one
        // character past the accepted 32.
        return new String(new char[count]).replace('\0', 'a');
    }

    @Test public void names() {
        assertEquals("err_name_empty", nameProblem("", false));
        assertEquals("err_name_short", nameProblem("ab", true));
        assertEquals("err_name_long", nameProblem(repeat(33), true));
        assertNull(nameProblem(repeat(32), true));
        assertEquals("err_name_cyrillic", nameProblem("аб", true));
        assertEquals("err_name_space", nameProblem("ab cd", true));
        assertEquals("err_name_chars", nameProblem("ab!cd", true));
        assertEquals("err_name_start", nameProblem(".abc", true));
        assertEquals("err_name_reserved", nameProblem("G-abc", true));
        assertNull(nameProblem("g-abc", false));
        assertNull(nameProblem("a@b.example", false));
        assertEquals("err_email_format", nameProblem("a@b", false));
        assertEquals("err_name_chars", nameProblem("a@b.example", true));
    }

    @Test public void passwordsConfirmationAndEmail() {
        assertEquals("err_password_empty", passwordProblem(""));
        assertEquals("err_password_short", passwordProblem("1234"));
        assertNull(passwordProblem("12345"));
        assertNull(passwordProblem(repeat(128)));
        assertEquals("err_password_long", passwordProblem(repeat(129)));
        assertNull(confirmProblem("12345", "12345"));
        assertEquals("err_confirm", confirmProblem("12345", "12346"));
        assertEquals("err_email_empty", emailProblem(null));
        assertEquals("err_email_format", emailProblem("a b@c.example"));
        assertEquals("err_email_format", emailProblem("a@example"));
        // The domain label of 250 letters makes a 255-character address, which is refused as a
        // format problem.
        assertEquals("err_email_format", emailProblem("a@" + repeat(250) + ".ru"));
        assertNull(emailProblem("a@b.example"));
    }

    @Test public void formsCheckTheirFieldsInOrder() {
        // A guest form checks none of its fields, so all nulls pass.
        assertNull(formProblem("guest", null, null, null, null));
        assertEquals("err_name_empty", formProblem("login", "", "", "", null));
        // A login form checks name and password only: an empty confirmation and a null email are
        // ignored.
        assertNull(formProblem("login", "player", "12345", "", null));
        // Register checks email before password and password before confirmation, so an empty
        // password still reports the missing email.
        assertEquals("err_email_empty", formProblem("register", "player", "", "", ""));
        assertEquals("err_password_short", formProblem("register", "player", "1234", "", "a@b.example"));
        assertEquals("err_confirm", formProblem("register", "player", "12345", "", "a@b.example"));
        assertNull(formProblem("register", "player", "12345", "12345", "a@b.example"));
    }
}
