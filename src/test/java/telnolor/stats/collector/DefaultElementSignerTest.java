/*
 * Tests DefaultElementSigner by signing a small message and checking the envelope against an
 * HMAC-SHA256 value computed independently, then verifying hand-built envelopes that are changed,
 * incomplete or of the wrong version. The message, object and envelope helpers let each case swap
 * out one part of a real signed envelope while keeping the rest.
 */
package telnolor.stats.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import telnolor.xml.Element;

public class DefaultElementSignerTest {

	private static final byte[] KEY = "secret".getBytes();

	/**
	 * Sets the same two attributes in either order; Element keeps insertion order, so reversed
	 * prints to before from.
	 */
	private static Element message(boolean reversedAttributes) {
		Element msg = new Element("msg", "text");
		msg.setAttribute(reversedAttributes ? "to" : "from", reversedAttributes ? "b" : "a");
		msg.setAttribute(reversedAttributes ? "from" : "to", reversedAttributes ? "a" : "b");
		msg.addChild(new Element("body", "hi"));
		return msg;
	}

	private static Element object(Element content) {
		Element object = new Element("object");
		object.addChild(content);
		return object;
	}

	/** A signature envelope of the given parts; a null part is left out. */
	private static Element envelope(String ver, Element timestamp, Element object, Element signatureValue) {
		// Children go in the order timestamp, object, signaturevalue, with null parts skipped, so
		// each incomplete case drops exactly one part.
		Element envelope = new Element("signature");
		if (ver != null) envelope.setAttribute("ver", ver);
		for (Element child : new Element[] {timestamp, object, signatureValue}) {
			if (child != null) envelope.addChild(child);
		}
		return envelope;
	}

	/**
	 * Only the start of the message is checked; the exception is returned so a caller can also
	 * inspect its cause.
	 */
	private static SignatureException assertRefused(DefaultElementSigner signer, Element envelope, String message) {
		SignatureException e = assertThrows(SignatureException.class, () -> signer.verify(envelope));
		assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		return e;
	}

	@Test
	public void signsWithHmacOverTimestampAndCanonicalFormAndVerifies() throws Exception {
		long before = System.currentTimeMillis();
		Element msg = message(false);
		Element signature = new DefaultElementSigner(KEY).sign(msg);

		assertEquals("signature", signature.getName());
		assertEquals("1", signature.getAttributeStaticStr("ver"));
		String timestamp = signature.getChild("timestamp", null).getCData();
		// The timestamp is milliseconds since the epoch, taken between the start of the test and
		// the end of sign.
		assertTrue(Long.parseLong(timestamp) >= before && Long.parseLong(timestamp) <= System.currentTimeMillis());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
		// The text the MAC must cover: attributes from then to, child elements before the
		// element's own text.
		String canonical = "<msg from=\"a\" to=\"b\"><body>hi</body>text</msg>";
		// The MAC input is "timestamp=" plus the timestamp, a ';', then the canonical text, and
		// the value is standard Base64.
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(("timestamp=" + timestamp + ";" + canonical).getBytes()));
		assertEquals(expected, signature.getChild("signaturevalue", null).getCData());

		// A signer built from a SecretKeySpec accepts what the byte-array signer made, and verify
		// hands back the very object that was signed.
		assertSame(msg, new DefaultElementSigner(new SecretKeySpec(KEY, "HmacSHA256")).verify(signature));
	}

	@Test
	public void refusesUnsupportedChangedAndIncompleteEnvelopes() {
		DefaultElementSigner signer = new DefaultElementSigner(KEY);
		Element signature = signer.sign(message(false));
		Element timestamp = signature.getChild("timestamp", null);
		Element object = signature.getChild("object", null);
		Element signatureValue = signature.getChild("signaturevalue", null);

		assertRefused(signer, object, "Unsupported element");
		assertRefused(signer, envelope(null, timestamp, object, signatureValue), "Unsupported signature version (null)");
		assertRefused(signer, envelope("2", timestamp, object, signatureValue), "Unsupported signature version (2)");

		Element changed = message(false);
		changed.setCData("changed");
		// Changing the content, the timestamp, the signature value or the key each gives "Invalid
		// MAC!", so the timestamp is covered by the MAC too.
		assertRefused(signer, envelope("1", timestamp, object(changed), signatureValue), "Invalid MAC!");
		assertRefused(signer, envelope("1", new Element("timestamp", "1"), object, signatureValue), "Invalid MAC!");
		assertRefused(signer, envelope("1", timestamp, object, new Element("signaturevalue", "AAAA")), "Invalid MAC!");
		assertRefused(new DefaultElementSigner("other".getBytes()), signature, "Invalid MAC!");

		// An envelope missing any one part, or whose object has no child, is refused with a cause
		// attached rather than a MAC mismatch.
		for (Element incomplete : new Element[] {envelope("1", timestamp, null, signatureValue),
				envelope("1", null, object, signatureValue), envelope("1", timestamp, object, null),
				envelope("1", timestamp, new Element("object"), signatureValue)}) {
			assertNotNull(assertRefused(signer, incomplete, "Can't verify signature").getCause());
		}
	}

	@Test
	public void attributeOrderDoesNotChangeTheSignature() throws Exception {
		Element signature = new DefaultElementSigner(KEY).sign(message(false));
		// Keeps the original timestamp and signature value but wraps a message whose attributes
		// were set in reverse order; it still verifies.
		Element reordered = envelope("1", signature.getChild("timestamp", null), object(message(true)),
				signature.getChild("signaturevalue", null));
		assertEquals("msg", new DefaultElementSigner(KEY).verify(reordered).getName());
	}
}
