/*
 * Turns gadget secure tokens into strings and back, signing them with HMAC-SHA1 under a key drawn
 * at random when the class loads. Because the key lives only in memory, strings issued before a
 * restart no longer verify.
 */
package net.galbenia.web.opensocial.impl.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.galbenia.web.opensocial.base.SecureToken;
import net.galbenia.web.opensocial.base.SecureTokenService;

import org.eclipse.osgi.internal.signedcontent.Base64;

public class JazzSecureTokenService extends SecureTokenService {
	static final String HMACSHA1 = "HMACSHA1";
	
	static final Key key;
	
	static {
		byte[] bytes = new byte[32]; // 256 bits of random data
		new SecureRandom().nextBytes(bytes);

		key = new SecretKeySpec(bytes, HMACSHA1);				
	}
	
	public String getRemoteUser(HttpServletRequest request) {
		return request.getRemoteUser();
	}

	public String stringForToken(SecureToken token) {
		Mac mac;
		try {
			mac = Mac.getInstance(HMACSHA1);
			mac.init(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		StringBuilder result = new StringBuilder();

		try {
		// URL-encoding each part turns any ':' inside it into %3A, so the only colons are
		// separators. For example, viewer a:b becomes a%3Ab, and splitting still gives three
		// parts.
		result.append(URLEncoder.encode(token.getViewer(), "UTF-8"));
		result.append(':');
		result.append(URLEncoder.encode(token.getContainer(), "UTF-8"));
		result.append(':');
		result.append(URLEncoder.encode(token.getModuleId(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		// The MAC covers the encoded viewer, container and module id with their separators. The
		// Base64 signature is added after one more ':'.
		byte[] sigBytes = mac.doFinal(result.toString().getBytes());
		result.append(':');
		result.append(new String(Base64.encode(sigBytes)));
		
		return result.toString();
	}

	/**
	 * The signature is taken after the last ':'. Returns null for a string with no ':' and on a
	 * signature mismatch.
	 */
	public SecureToken tokenForString(String string) {
		int index = string.lastIndexOf(":");
		if (index < 0) {
			return null;
		}
		byte[] sigBytes = Base64.decode(string.substring(index + 1).getBytes());
		String toTest = string.substring(0, index);

		Mac mac;
		try {
			mac = Mac.getInstance(HMACSHA1);
			mac.init(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		byte[] correct = mac.doFinal(toTest.getBytes());
		
		// The comparison takes the same time wherever the bytes first differ.
		if (!MessageDigest.isEqual(sigBytes, correct)) {
			return null;
		}

		// A limit of -1 keeps trailing empty strings, so an empty module id still gives a third
		// part.
		String[] parts = toTest.split(":", -1);
		try {
			return new SecureToken(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"), URLDecoder.decode(parts[2], "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
	}

}
