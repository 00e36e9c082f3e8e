/*
 * Parses a bare JID string by splitting at its first '@', checking each part for white space and
 * the forbidden characters, and lowercasing it; toString joins the parts back with '@', or gives
 * the domain alone when there is no localpart.
 */
package telnolor.xmpp.jid;

import telnolor.util.stringprep.TelnolorStringprepException;

/**
 * A JID without a resource: "localpart@domain" or "domain", both parts lowercased.
 */
public class BareJID {

	// White space and these characters are not allowed in either part
	private static final String FORBIDDEN = "\"&'/:<>@";

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		if (jid == null) throw new TelnolorStringprepException("JID is null");
		// With no '@', at is -1, so substring(at + 1) takes the whole string as the domain; for
		// "a@b@c" the domain "b@c" still holds '@' and checkPart refuses it.
		int at = jid.indexOf('@');
		String localpart = (at < 0) ? null : checkPart(jid.substring(0, at));
		String domain = checkPart(jid.substring(at + 1));
		// An empty domain, as from "user@", is refused here, while an empty localpart, as from
		// "@b", passes.
		if (domain.isEmpty()) throw new TelnolorStringprepException("Empty domain in JID: " + jid);
		return new BareJID(localpart, domain);
	}

	private static String checkPart(String part) throws TelnolorStringprepException {
		for (int i = 0; i < part.length(); ++i) {
			char c = part.charAt(i);
			if (Character.isWhitespace(c) || FORBIDDEN.indexOf(c) >= 0) {
				throw new TelnolorStringprepException("Illegal character in JID part: " + part);
			}
		}
		return part.toLowerCase();
	}

	@Override
	public String toString() {
		return (localpart == null) ? domain : localpart + "@" + domain;
	}
}
