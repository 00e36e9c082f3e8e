/*
 * Wraps an XML element in a signature envelope that carries a timestamp and a Base64 HMAC, and
 * checks such envelopes. sign stamps the current time and hands off to createSignature. verify
 * checks the envelope's name and version before verifyObject recomputes the MAC. Both paths go
 * through calculateMac, which feeds the timestamp and then the canonical form built by
 * elementToBuffer into the Mac through a MacBufferWriter, so the same element and timestamp always
 * give the same bytes. A fresh Mac comes from getMacInstance on every call; only the key is
 * shared.
 */
package telnolor.stats.collector;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telnolor.util.Base64;
import telnolor.xml.Element;

public class DefaultElementSigner implements ElementSigner {
	private static final Logger LOG = Logger.getLogger(DefaultElementSigner.class.toString());
	/**
	 * Every Mac is initialized with this key, so signing and checking succeed together only when
	 * both sides hold the same key.
	 */
	private final Key key;

	public DefaultElementSigner(byte[] key) {
		this(new SecretKeySpec(key, "HmacSHA1"));
	}

	public DefaultElementSigner(Key key) {
		this.key = key;
	}

	public Element sign(Element object) {
		try {
			// The timestamp is the decimal count of epoch milliseconds, and it is fed into the
			// MAC, so editing it in the envelope makes verification fail.
			String timestamp = Long.toString(System.currentTimeMillis());
			return createSignature(object, timestamp);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Element verify(Element signatureElement) throws SignatureException {
		// Only an element named signature with ver equal to 1 is accepted, and this is checked
		// before any MAC work is done.
		if (!signatureElement.getName().equals("signature")) throw new SignatureException("Unsupported element" + signatureElement.toString());
		String verAttr = signatureElement.getAttributeStaticStr("ver");
		try {
			if (verAttr == null || !"1".equals(verAttr)) throw new SignatureException("Unsupported signature version (" + verAttr + ")");
			return verifyObject(signatureElement);
		} catch (SignatureException se) {
			throw se;
		} catch (Exception e) {
			throw new SignatureException("Can't verify signature", e);
		}
	}
	
	private String calculateMac(Mac mac, Element object, String timestamp) {
		// The MAC input is the text timestamp=, then the timestamp, then a semicolon, then the
		// canonical element. For example, timestamp 123 gives the prefix timestamp=123; before the
		// XML.
		mac.update("timestamp=".getBytes());
		mac.update(timestamp.getBytes());
		mac.update((byte) ';');
		this.elementToBuffer(new MacBufferWriter(this, mac), object);
		// doFinal also resets the Mac, and the raw MAC bytes are Base64-encoded so they can be
		// stored as element text.
		return Base64.encode(mac.doFinal());
	}

	private Element createSignature(Element object, String timestamp) {
		try {
			Mac mac = getMacInstance();
			mac.init(key);
			String signatureValue = calculateMac(mac, object, timestamp);
			// Envelope children are timestamp, then object (which wraps the signed element), then
			// signaturevalue; verifyObject finds each child by name, not by position.
			Element signatureElement = new Element("signature");
			signatureElement.setAttribute("ver", "1");
			Element objectElement = new Element("object");
			objectElement.addChild(object);
			Element sigValElement = new Element("signaturevalue", signatureValue);
			Element timestampElement = new Element("timestamp", timestamp);
			signatureElement.addChild(timestampElement);
			signatureElement.addChild(objectElement);
			signatureElement.addChild(sigValElement);
			return signatureElement;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * sign and verify both get their Mac here, so a subclass that overrides this changes both
	 * sides at once.
	 */
	protected Mac getMacInstance() throws NoSuchAlgorithmException {
		return Mac.getInstance("HmacSHA256");
	}

	private Element verifyObject(Element signatureElement) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		// Only the first child of object is checked and returned; any further children are not
		// covered by the MAC.
		Element objectElement = signatureElement.getChild("object", null).getChildren().get(0);
		String timestamp = signatureElement.getChild("timestamp", null).getCData();
		String signatureValue = signatureElement.getChild("signaturevalue", null).getCData();

		Mac mac = getMacInstance();
		mac.init(key);
		String calculatedSignatureValue = calculateMac(mac, objectElement, timestamp);
		// The comparison is between Base64 strings, so the stored value must match the encoding
		// character for character.
		if (!calculatedSignatureValue.equals(signatureValue)) { throw new SignatureException("Invalid MAC!"); }
		LOG.log(Level.FINEST, "DefaultElementSigner, object: " + objectElement + ", timestamp: "
				+ timestamp + ", signaturevalue: " + signatureValue);
		return objectElement;
	}

	// Receives the canonical serialized form of an element piece by piece
	public interface BufferWriter {
		void write(CharSequence data);
	}
	
	/**
	 * Writes the canonical form: the opening tag with attributes sorted by name as key="value",
	 * values written as stored. If there are no children and no text, the tag closes with />;
	 * otherwise it is followed by the children in order, then the text, then the closing tag. For
	 * example, element x with attributes b=2 and a=1 and text v gives <x a="1" b="2">v</x>.
	 */
	protected synchronized void elementToBuffer(BufferWriter buff, Element el) {
		buff.write("<");
		buff.write(el.getName());
		if (el.getAttributes() != null) {
			// Order of attributes is not guaranteed otherwise
			ArrayList<String> attrs = new ArrayList<String>();
			attrs.addAll(el.getAttributes().keySet());
			// Sorting makes the output independent of the map's iteration order, so the same
			// attributes always produce the same MAC.
			Collections.sort(attrs);

			for (String key : attrs) {
				buff.write(" ");
				buff.write(key);
				buff.write("=\"");
				buff.write(el.getAttributes().get(key));
				buff.write("\"");
			}
		}
		List<Element> children = el.getChildren();
		if ((children == null || children.size() == 0) && el.getCData() == null) {
			buff.write("/>");
			return;
		}
		buff.write(">");
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				elementToBuffer(buff, children.get(i));
			}
		}
		if (el.getCData() != null) {
			buff.write(el.getCData());
		}
		buff.write("</");
		buff.write(el.getName());
		buff.write(">");
	}
}
