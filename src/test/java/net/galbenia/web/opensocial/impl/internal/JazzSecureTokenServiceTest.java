/*
 * Checks that JazzSecureTokenService turns a SecureToken into a string and back unchanged, and
 * refuses strings whose signature or fields were altered.
 */
package net.galbenia.web.opensocial.impl.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.galbenia.web.opensocial.base.SecureToken;

import org.junit.Test;

public class JazzSecureTokenServiceTest {
	final JazzSecureTokenService service = new JazzSecureTokenService();

	@Test
	public void tokenComesBackFromItsString() {
		SecureToken token = new SecureToken("user:a%b", "container", "7");
		assertEquals(token, service.tokenForString(service.stringForToken(token)));
		token = new SecureToken("user", "", "");
		assertEquals(token, service.tokenForString(service.stringForToken(token)));
	}

	@Test
	public void changedSignatureOrFieldIsRefused() {
		String string = service.stringForToken(new SecureToken("alice", "container", "7"));
		// The signature is taken as the text after the last ':'; its first character is swapped
		// between 'A' and 'B' so it always changes.
		int signature = string.lastIndexOf(':') + 1;
		char last = string.charAt(signature);
		assertNull(service.tokenForString(string.substring(0, signature) + (last == 'A' ? 'B' : 'A') + string.substring(signature + 1)));
		// Changing a field without re-signing must also be refused.
		assertNull(service.tokenForString(string.replace("alice", "mallory")));
	}
}
