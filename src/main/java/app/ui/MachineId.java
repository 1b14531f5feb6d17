/*
 * Builds one ID string per machine, computed once and cached; later calls return the cached value,
 * even when it is null. It first reads an OS machine identifier (files on Linux, a command on
 * macOS or Windows) and falls back to the first suitable network MAC address. The raw value is
 * hashed with SHA-256, shortened, and prefixed with "pc-".
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;

public final class MachineId {

	/**
	 * A separate flag lets a null result be cached as well as a real ID.
	 */
	private static String cachedId = null;
	private static boolean initialized = false;

	/**
	 * Returns a stable hardware-derived ID for the current machine, or null if unavailable.
	 * The ID is prefixed with "pc-" and includes a SHA-256 hash of the hardware identifier.
	 */
	public static synchronized String getId() {
		if (initialized) return cachedId;
		// The flag is set before the lookup, so a failed lookup is never retried.
		initialized = true;

		String raw = readOsMachineId();
		if (raw == null || raw.isEmpty()) {
			raw = readMacAddress();
		}
		if (raw == null || raw.isEmpty()) {
			cachedId = null;
			return null;
		}

		// The result is "pc-" followed by 16 hex characters; this drops to 8 or fewer if the
		// SHA-256 fallback is used.
		cachedId = "pc-" + hashId(raw);
		return cachedId;
	}

	/**
	 * Reads the OS-level machine ID (Linux/macOS/Windows).
	 */
	private static String readOsMachineId() {
		try {
			// The OS checks run in the order linux, mac, win, and the first match is the only
			// branch that runs.
			String os = System.getProperty("os.name", "").toLowerCase();
			if (os.contains("linux")) {
				// Try systemd machine-id
				String[] paths = {"/etc/machine-id", "/var/lib/dbus/machine-id"};
				for (String p : paths) {
					File f = new File(p);
					if (f.canRead()) {
						String content = readStream(new FileInputStream(f));
						// The first readable file with non-blank content is used, and its value is
						// trimmed.
						if (content.trim().length() > 0) return content.trim();
					}
				}
			} else if (os.contains("mac")) {
				// macOS IOPlatformUUID
				String output = runCommand(new String[]{
						"/bin/sh", "-c", "ioreg -rd1 -c IOPlatformExpertDevice"
				});
				if (output != null) {
					// The split handles both \n and \r\n line endings.
					for (String line : output.split("\\r?\\n")) {
						if (line.contains("IOPlatformUUID")) {
							int eq = line.indexOf('=');
							if (eq > 0) {
								// The value is everything after the first '=', with the quotes
								// removed and the whitespace trimmed.
								String uuid = line.substring(eq + 1).replace("\"", "").trim();
								return uuid;
							}
						}
					}
				}
			} else if (os.contains("win")) {
				// Windows MachineGuid
				String output = runCommand(new String[]{
						"reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"
				});
				if (output != null) {
					for (String line : output.split("\\r?\\n")) {
						if (line.toLowerCase().contains("machineguid")) {
							// The GUID is taken as the last whitespace-separated token on the
							// first line that contains machineguid, matched case-insensitively.
							String[] parts = line.trim().split("\\s+");
							if (parts.length > 0) return parts[parts.length - 1];
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		// This is reached on an unknown OS, when nothing matches, or after any exception.
		return null;
	}

	/**
	 * Returns the MAC of the first non-loopback, non-virtual interface that is up, as a fallback ID.
	 */
	private static String readMacAddress() {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces != null && ifaces.hasMoreElements()) {
				NetworkInterface ni = ifaces.nextElement();
				// Loopback, virtual and down interfaces are skipped; the first remaining interface
				// with a hardware address is used.
				if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) continue;
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two lowercase hex digits, so a 6-byte MAC gives 12 characters.
				for (byte b : mac) sb.append(String.format("%02x", b));
				if (sb.length() > 0) return sb.toString();
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	private static String hashId(String raw) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(raw.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Only the first 8 of the 32 digest bytes are kept, which gives 16 hex characters.
			for (int i = 0; i < 8; i++) sb.append(String.format("%02x", digest[i]));
			return sb.toString();
		} catch (Exception e) {
			// If hashing fails, the String hashCode in hex is used instead, which is up to 8
			// characters.
			return Integer.toHexString(raw.hashCode());
		}
	}

	private static String runCommand(String[] cmd) {
		try {
			// Merging stderr into stdout means a single read collects all of the output.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The output is read to its end before waiting for the process to exit.
			String out = readStream(p.getInputStream());
			p.waitFor();
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	private static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			// The bytes are decoded as UTF-8; any I/O error instead returns an empty string, which
			// callers treat as no ID.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
