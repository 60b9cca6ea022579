/*
 * Tests AccIdentityRegistration's helpers for merging an identity into a server list and for
 * reading and writing the remote-access settings.
 */
package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AccIdentityRegistrationTest {

	@Test
	void newIdentityReplacesPreviousOnesAndKeepsPlainServers() {
		// Entries with an @ are identities and are all replaced by the new one, added at the end;
		// entries without @ keep their place.
		var current = List.of("lm.invalid", "old@acc.invalid", "other:pw@acc.invalid");
		assertEquals(List.of("lm.invalid", "new@acc.invalid"),
				AccIdentityRegistration.mergeServerList(current, "new@acc.invalid"));
		// registered already: the list stays as it is, so nothing is sent
		var registered = List.of("new@acc.invalid", "lm.invalid");
		assertEquals(registered, AccIdentityRegistration.mergeServerList(registered, "new@acc.invalid"));
	}

	@Test
	void settingsPageIsReadAsTheSentinelShowsThem() {
		// A checkbox is on when it has the checked attribute; the textarea splits into trimmed
		// lines, with blank lines dropped.
		var config = AccIdentityRegistration.parseConfigHtml("""
				<input type="checkbox" id="accesstoremote" checked> <input type="checkbox" id="broadcastsearch">
				<textarea id="serverlist" rows="4">lm.invalid

				  u@acc.invalid  </textarea>""");
		assertEquals(new AccIdentityRegistration.AccRemoteConfig(true, false, List.of("lm.invalid", "u@acc.invalid")),
				config);
		// Each setting is written as name=1 or 0, then the servers between serverlist and
		// /serverlist, with an empty line before the close.
		assertEquals("config\naccesstoremote=1\nbroadcastsearch=0\nserverlist\nlm.invalid\nu@acc.invalid\n\n/serverlist\n/config\n",
				AccIdentityRegistration.buildConfigBody(true, false, config.serverList()));
	}
}
