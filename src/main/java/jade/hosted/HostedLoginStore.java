/*
 * Persists hosted login credentials and guest identities as property files in a given directory,
 * one file per storage origin, named by the SHA-256 hex of that origin. Login entries are checked
 * by the same rules on save and on load, so a malformed file reads as absent. A guest identity is
 * generated randomly on first request and reused after that, and a chosen guest password can be
 * added to it and read back as a fallback. Every write goes through an owner-restricted temporary
 * file that is then renamed over the target.
 */
package jade.hosted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Stores hosted login choices in property files named by a hash of the storage origin.
 */
final class HostedLoginStore {

	static final String LOGIN = "login", GUEST = "guest";
	private static final String REGISTER = "register", PRIMARY = "https://jade-hosted.example";

	private HostedLoginStore() {}

	/**
	 * Register collapses to login, so a later load treats a registered account like a plain login;
	 * any other value, including null, throws.
	 */
	static String storedAction(String action) throws java.io.IOException {
		if (GUEST.equals(action)) return GUEST;
		if (LOGIN.equals(action) || REGISTER.equals(action)) return LOGIN;
		throw new java.io.IOException("Unknown authentication route");
	}

	static File loginFile(File directory, String host) throws Exception {
		return new File(directory, "jade-login-" + scope(storageOrigin(host)) + ".properties");
	}

	static File guestFile(File directory, String host) throws Exception {
		return new File(directory, "jade-guest-" + scope(storageOrigin(host)) + ".properties");
	}

	/**
	 * Every host HostedRoute.known accepts maps to one fixed origin, so those hosts share login
	 * and guest files.
	 */
	static String storageOrigin(String host) { return HostedRoute.known(host) ? PRIMARY : host; }

	/**
	 * Returns {action, login, password}, or null when the file is missing, unreadable or fails the
	 * checks saveLogin enforces; missing keys default to empty and fail validation.
	 */
	static String[] loadLogin(File directory, String host) {
		Properties values = read(loginFileQuietly(directory, host));
		if (values == null) return null;
		String action = values.getProperty("action", "");
		String login = values.getProperty("login", "");
		String password = values.getProperty("password", "");
		return valid(action, login, password) ? new String[] { action, login, password } : null;
	}

	static void saveLogin(File directory, String host, String action, String login, String password)
			throws Exception {
		if (!valid(action, login, password)) throw new java.io.IOException("Refusing to save an invalid login");
		Properties values = new Properties();
		values.setProperty("action", action);
		values.setProperty("login", login);
		values.setProperty("password", password);
		write(loginFile(directory, host), values);
	}

	/**
	 * Path errors are swallowed and the result of delete is ignored, so clearing is best effort.
	 */
	static void clearLogin(File directory, String host) {
		File file = loginFileQuietly(directory, host);
		if (file != null) file.delete();
	}

	/**
	 * 15 random bytes give 30 hex digits after "g-", and 32 bytes give 64, matching the patterns
	 * checked below. An existing file is reused; a stored value breaking a pattern throws rather
	 * than being regenerated.
	 */
	static String[] guestIdentity(File directory, String host) throws Exception {
		File file = guestFile(directory, host);
		Properties values = read(file);
		if (values == null) {
			java.security.SecureRandom random = new java.security.SecureRandom();
			byte[] login = new byte[15];
			byte[] password = new byte[32];
			random.nextBytes(login);
			random.nextBytes(password);
			values = new Properties();
			values.setProperty("login", "g-" + hex(login));
			values.setProperty("password", hex(password));
			write(file, values);
		}
		String login = values.getProperty("login", "");
		String password = values.getProperty("password", "");
		if (!login.matches("g-[a-f0-9]{30}") || !password.matches("[a-f0-9]{64}"))
			throw new java.io.IOException("Invalid stored guest identity");
		return new String[] { login, password };
	}

	/**
	 * Requires the guest file from guestIdentity; the chosen password goes under a separate key,
	 * leaving the generated one intact.
	 */
	static void rememberGuestPassword(File directory, String host, String password) throws Exception {
		if (password == null || password.length() < 5 || password.length() > 128)
			throw new java.io.IOException("Refusing an invalid password");
		File file = guestFile(directory, host);
		Properties values = read(file);
		if (values == null) throw new java.io.IOException("No guest identity");
		values.setProperty("chosen", password);
		write(file, values);
	}

	/**
	 * Returns null on any failure or a length outside 5 to 128, the bound rememberGuestPassword
	 * enforces.
	 */
	static String guestFallback(File directory, String host) {
		try {
			Properties values = read(guestFile(directory, host));
			String password = values == null ? null : values.getProperty("chosen");
			return password != null && password.length() >= 5 && password.length() <= 128 ? password : null;
		} catch (Exception e) {
			return null;
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		// Masking with 255 turns a signed byte such as -1 into 255, printed "ff", so each byte
		// yields exactly two lowercase digits.
		for (byte value : bytes) result.append(String.format(java.util.Locale.ROOT, "%02x", value & 255));
		return result.toString();
	}

	private static boolean valid(String action, String login, String password) {
		if (action == null || login == null || password == null || password.length() < 5 || password.length() > 128)
			return false;
		if (action.equals(GUEST)) return login.matches("g-[a-f0-9]{30}") && password.matches("[a-f0-9]{64}");
		// Otherwise the action must be login, and the login either 3 to 32 characters starting
		// with a letter or digit, or an email HostedLoginRules accepts.
		return action.equals(LOGIN) && (login.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,31}")
				|| HostedLoginRules.isEmail(login) && HostedLoginRules.emailProblem(login) == null);
	}

	private static File loginFileQuietly(File directory, String host) {
		try { return loginFile(directory, host); } catch (Exception e) { return null; }
	}

	private static String scope(String origin) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(origin.getBytes("UTF-8")));
	}

	private static Properties read(File file) {
		if (file == null || !file.isFile()) return null;
		Properties values = new Properties();
		try (InputStream input = new FileInputStream(file)) { values.load(input); }
		catch (Exception e) { return null; }
		return values;
	}

	private static void write(File file, Properties values) throws Exception {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new java.io.IOException("Cannot save login");
		// Writing beside the target and renaming keeps readers from seeing a half-written file;
		// permissions are narrowed before secrets are written.
		File temporary = new File(parent, file.getName() + ".pending");
		temporary.createNewFile();
		restrictToOwner(temporary);
		try (FileOutputStream output = new FileOutputStream(temporary)) {
			values.store(output, null);
			output.getFD().sync();
		}
		if (temporary.renameTo(file)) return;
		// If rename cannot replace an existing file, the old one is deleted and the rename
		// retried.
		if (!file.delete() || !temporary.renameTo(file)) throw new java.io.IOException("Cannot persist login");
	}

	private static void restrictToOwner(File file) {
		// Clearing each flag for everyone and then granting it to the owner leaves read and write
		// for the owner only.
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(false, false);
	}
}
