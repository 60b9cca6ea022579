/*
 * Adds a user@host identity to the server list of a license manager's web configuration, which by
 * default is reached on the loopback interface. registerIfNeeded reads the current page with an
 * HTTP GET, and parseConfigHtml pulls two checkbox flags and the server list out of it.
 * mergeServerList then swaps any older credentialed entry for the desired one. Only when the list
 * has changed does postConfig send the whole configuration back as a text body built by
 * buildConfigBody. Every network or HTTP failure is logged and swallowed, so callers never get an
 * exception from this class.
 */
package ag.leonardo.licensefacade.internal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AccIdentityRegistration {

	private static final Logger LOGGER = LogManager.getLogger(AccIdentityRegistration.class);

	private static final URI DEFAULT_BASE_URI = URI.create("http://127.0.0.1:1947/_int_/");
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 5000;
	private static final String CONF_TO_PATH = "conf_to.html";
	private static final String ACTION_PATH = "action.html";

	/**
	 * The lazy capture stops at the first closing textarea, and the id attribute may sit anywhere
	 * inside the opening tag.
	 */
	private static final Pattern SERVERLIST_PATTERN = Pattern
			.compile("<textarea[^>]*\\bid=\"serverlist\"[^>]*>([\\s\\S]*?)</textarea>");
	private static final Pattern ACCESSTOREMOTE_PATTERN = Pattern
			.compile("<input[^>]*\\bid=\"accesstoremote\"[^>]*>");
	private static final Pattern BROADCASTSEARCH_PATTERN = Pattern
			.compile("<input[^>]*\\bid=\"broadcastsearch\"[^>]*>");

	private AccIdentityRegistration() {
	}

	public static void registerIfNeeded(LicenseServerAddress address) {
		registerIfNeeded(address, DEFAULT_BASE_URI);
	}



	static void registerIfNeeded(LicenseServerAddress address, URI baseUri) {
		// Addresses without credentials return before any request is made.
		if (!address.hasCredentials()) {
			return;
		}
		AccRemoteConfig current = readCurrentConfig(baseUri, address);
		if (current == null) {
			return;
		}
		String desired = address.normalized();
		List<String> updated = mergeServerList(current.serverList(), desired);
		// The comparison is order-sensitive, so the list counts as unchanged only when it already
		// held the desired entry and no other credentialed entry; in that case nothing is posted.
		if (updated.equals(current.serverList())) {
			LOGGER.debug("ACC identity already registered for {}", address::redacted);
			return;
		}
		// Both flags are sent back as they were read, so the posted configuration differs from the
		// current one only in its server list.
		postConfig(baseUri, current.accessToRemote(), current.broadcastSearch(), updated, address);
	}

	// Keeps the desired entry, drops other credentialed (user@host) entries and appends the desired one if missing.
	static List<String> mergeServerList(List<String> current, String desired) {
		// Example: current [hostA, old@hostB, hostC] with desired u@hostB gives [hostA, hostC,
		// u@hostB]; plain entries keep their order and the desired entry goes last.
		List<String> result = new ArrayList<>();
		boolean desiredKept = false;
		for (String entry : current) {
			if (entry.equals(desired)) {
				result.add(entry);
				desiredKept = true;
			} else if (isCredentialed(entry)) {
				LOGGER.info("Removing previous ACC identity {}", redactCredentialedEntry(entry));
			} else {
				result.add(entry);
			}
		}
		// A desired entry that is already present, even more than once, stays where it is and is
		// not appended again.
		if (!desiredKept) {
			result.add(desired);
		}
		return result;
	}

	private static boolean isCredentialed(String entry) {
		return entry.indexOf('@') >= 0;
	}

	private static String redactCredentialedEntry(String entry) {
		// This uses the last '@', so a@b@host becomes ***@host.
		int atIdx = entry.lastIndexOf('@');
		return atIdx >= 0 ? "***@" + entry.substring(atIdx + 1) : entry;
	}

	record AccRemoteConfig(boolean accessToRemote, boolean broadcastSearch, List<String> serverList) {
	}

	/**
	 * A missing input tag reads as false and a missing textarea as an empty list, so a page of
	 * unexpected shape still parses.
	 */
	static AccRemoteConfig parseConfigHtml(String html) {
		return new AccRemoteConfig(
				parseChecked(html, ACCESSTOREMOTE_PATTERN),
				parseChecked(html, BROADCASTSEARCH_PATTERN),
				parseServerList(html));
	}

	private static AccRemoteConfig readCurrentConfig(URI baseUri, LicenseServerAddress address) {
		HttpURLConnection conn = null;
		try {
			// NO_PROXY keeps the request away from any configured proxy.
			conn = (HttpURLConnection) baseUri.resolve(CONF_TO_PATH).toURL()
					.openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("GET");
			// With redirects off, a 3xx reply fails the 200 check below, and the read returns null
			// just as it does on an IOException.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Accept", "text/html,*/*;q=0.1");
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				LOGGER.warn("ACC config read for {} returned HTTP {}", address.redacted(), status);
				return null;
			}
			return parseConfigHtml(readBody(conn.getInputStream()));
		} catch (IOException e) {
			LOGGER.warn("ACC config read for {} failed: {}", address.redacted(), e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void postConfig(URI baseUri, boolean accessToRemote, boolean broadcastSearch,
			List<String> serverList, LicenseServerAddress addressForLog) {
		LOGGER.info("Registering ACC identity for {} (serverlist size {} -> {})",
				addressForLog.redacted(), serverList.size() - 1, serverList.size());
		String body = buildConfigBody(accessToRemote, broadcastSearch, serverList);
		byte[] payload = body.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) baseUri.resolve(ACTION_PATH).toURL()
					.openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("Connection", "close");
			conn.setDoOutput(true);
			// The length is the UTF-8 byte count of the payload, which can be larger than the
			// character count of the body.
			conn.setFixedLengthStreamingMode(payload.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(payload);
			}
			int status = conn.getResponseCode();
			// getErrorStream may return null, and that case becomes an empty body for the log.
			InputStream stream = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
			String responseBody = stream == null ? "" : readBody(stream);
			// A 2xx status alone is not success; the reply must also contain the literal text
			// OK<br>.
			if (status >= 200 && status < 300 && responseBody.contains("OK<br>")) {
				LOGGER.info("ACC identity registration for {} succeeded", addressForLog.redacted());
			} else {
				LOGGER.warn("ACC identity registration for {} failed: HTTP {} body={}",
						addressForLog.redacted(), status, summarise(responseBody));
			}
		} catch (IOException e) {
			LOGGER.warn("ACC identity registration for {} failed: {}", addressForLog.redacted(), e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Example: true, false and [h1] give the lines config, accesstoremote=1, broadcastsearch=0,
	 * serverlist, h1, an empty line, /serverlist and /config, each ending in a newline.
	 */
	static String buildConfigBody(boolean accessToRemote, boolean broadcastSearch, List<String> serverList) {
		StringBuilder body = new StringBuilder();
		body.append("config\n");
		body.append("accesstoremote=").append(accessToRemote ? "1" : "0").append('\n');
		body.append("broadcastsearch=").append(broadcastSearch ? "1" : "0").append('\n');
		body.append("serverlist\n");
		for (String entry : serverList) {
			body.append(entry).append('\n');
		}
		body.append('\n');
		body.append("/serverlist\n");
		body.append("/config\n");
		return body.toString();
	}

	private static String readBody(InputStream stream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[2048];
			int n;
			while ((n = reader.read(buf)) >= 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		}
	}

	private static String summarise(String body) {
		if (body == null) {
			return "<null>";
		}
		// Collapses runs of whitespace to single spaces and caps the result at 200 characters plus
		// '...' for the warning log.
		String compact = body.replaceAll("\\s+", " ").trim();
		return compact.length() > 200 ? compact.substring(0, 200) + "..." : compact;
	}

	private static List<String> parseServerList(String html) {
		Matcher m = SERVERLIST_PATTERN.matcher(html);
		if (!m.find()) {
			return List.of();
		}
		List<String> result = new ArrayList<>();
		// Splits on any line break, trims each line and drops blank ones, so ' h1 \r\n\r\nh2'
		// yields [h1, h2].
		for (String line : m.group(1).split("\\R")) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	private static boolean parseChecked(String html, Pattern pattern) {
		Matcher m = pattern.matcher(html);
		// Any occurrence of 'checked' inside the matched tag counts as set, and a missing tag
		// gives false.
		return m.find() && m.group().contains("checked");
	}
}
