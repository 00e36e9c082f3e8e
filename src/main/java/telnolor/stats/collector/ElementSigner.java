package telnolor.stats.collector;

import telnolor.xml.Element;

/**
 * Signs an element into a signature envelope and verifies such an envelope, giving the signed
 * element back.
 */
public interface ElementSigner {

	Element sign(Element object);

	Element verify(Element signatureElement) throws SignatureException;
}
