package jade.hosted;

/**
 * Checks the login fields before anything is sent. Each check gives a HostedLoginText key, or null
 * when the value passes, by the limits those texts state.
 */
final class HostedLoginRules {

    private HostedLoginRules() {
    }

    /**
     * Fields are checked in screen order: name, e-mail, password, confirmation. Guest sign-in sends
     * no fields, so nothing is checked.
     */
    static String formProblem(String operation, String name, String password, String confirm, String email) {
        if (operation.equals("guest")) return null;
        boolean register = operation.equals("register");
        String problem = nameProblem(name, register);
        if (problem == null && register) problem = emailProblem(email);
        if (problem == null) problem = passwordProblem(password);
        if (problem == null && register) problem = confirmProblem(password, confirm);
        return problem;
    }

    /**
     * A name is 3 to 32 characters from a-z, A-Z, 0-9 and . _ - and starts with a letter or digit.
     * Logging in also takes an e-mail; registering refuses the g- names kept for guests.
     */
    static String nameProblem(String name, boolean register) {
        if (name == null || name.isEmpty()) return "err_name_empty";
        if (!register && isEmail(name)) return emailProblem(name);
        // The kind of character is told before the length, so "аб" is reported as Cyrillic.
        if (name.matches("(?s).*[\\u0400-\\u04ff].*")) return "err_name_cyrillic";
        if (name.matches("(?s).*\\s.*")) return "err_name_space";
        if (!name.matches("[A-Za-z0-9._-]*")) return "err_name_chars";
        if (name.length() < 3) return "err_name_short";
        if (name.length() > 32) return "err_name_long";
        if (!Character.isLetterOrDigit(name.charAt(0))) return "err_name_start";
        if (register && name.regionMatches(true, 0, "g-", 0, 2)) return "err_name_reserved";
        return null;
    }

    static boolean isEmail(String value) {
        return value.indexOf('@') >= 0;
    }

    /**
     * One @ between a non-empty local part and a domain of at least two dot-separated labels, no
     * spaces, 254 characters at most.
     */
    static String emailProblem(String email) {
        if (email == null || email.isEmpty()) return "err_email_empty";
        if (email.length() > 254 || !email.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+")) return "err_email_format";
        return null;
    }

    static String passwordProblem(String password) {
        if (password == null || password.isEmpty()) return "err_password_empty";
        if (password.length() < 5) return "err_password_short";
        if (password.length() > 128) return "err_password_long";
        return null;
    }

    static String confirmProblem(String password, String confirm) {
        return password.equals(confirm) ? null : "err_confirm";
    }
}
