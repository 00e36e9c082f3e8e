/*
 * Tests StatisticsData by writing a snapshot with toElement, rebuilding or altering the tree with
 * copy, and reading it back with fromElement. The cases cover a full round trip, escaping of
 * additional data, defaults for left-out or unparseable values, and refusal of a wrong root,
 * version, counter or JID.
 */
package telnolor.stats.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

public class StatisticsDataTest {

	/**
	 * Holds all five characters that XMLUtils escapes.
	 */
	private static final String ADDITIONAL = "<a & \"b\" 'c'>";

	private static StatisticsData snapshot(boolean withVHosts) throws TelnolorStringprepException {
		// Mixed-case JIDs, so the round trip also checks lowercasing.
		StatisticsData data = new StatisticsData(BareJID.bareJIDInstance("Example.COM"));
		if (withVHosts) {
			data.addVHost(BareJID.bareJIDInstance("Admin@Chat.example.com"));
			data.addVHosts(Arrays.asList(BareJID.bareJIDInstance("muc.example.com")));
		}
		data.setUptime(1000);
		data.setHeapUsed(2000);
		data.setHeapMax(3000);
		data.setClusterNodesCount(4);
		data.setUsersOnline(5);
		data.setUsersActive(6);
		data.setMaxSessionsToday(7);
		data.setMaxSessionsYesterday(8);
		data.setAdditionalData(ADDITIONAL);
		return data;
	}

	/**
	 * A copy built from names made at run time, in which each child called name gets the text
	 * cdata, or is left out when cdata is null.
	 */
	private static Element copy(Element el, String name, String cdata) {
		// Element interns the name it is given, so the copy's name still matches literals by
		// reference.
		Element copy = new Element(new String(el.getName()), el.getCData());
		if (el.getAttributes() != null) {
			for (Map.Entry<String, String> attr : el.getAttributes().entrySet()) {
				copy.setAttribute(attr.getKey(), attr.getValue());
			}
		}
		if (el.getChildren() != null) {
			for (Element child : el.getChildren()) {
				// Children with other names are copied deeply; every child called name is replaced
				// by a childless element holding cdata, or dropped.
				if (!child.getName().equals(name)) {
					copy.addChild(copy(child, name, cdata));
				} else if (cdata != null) {
					copy.addChild(new Element(name, cdata));
				}
			}
		}
		return copy;
	}

	@Test
	public void roundTripsEveryField() throws Exception {
		StatisticsData data = snapshot(true);
		// No child is named "", so this is a plain deep copy.
		StatisticsData read = StatisticsData.fromElement(copy(data.toElement(), "", null));

		assertEquals("example.com", read.getDomain().toString());
		assertEquals(data.getTimestamp(), read.getTimestamp());
		assertEquals("[admin@chat.example.com, muc.example.com]", read.getVHosts().toString());
		assertEquals(1000, read.getUptime());
		assertEquals(2000, read.getHeapUsed());
		assertEquals(3000, read.getHeapMax());
		assertEquals(4, read.getClusterNodesCount());
		assertEquals(5, read.getUsersOnline());
		assertEquals(6, read.getUsersActive());
		assertEquals(7, read.getMaxSessionsToday());
		assertEquals(8, read.getMaxSessionsYesterday());
		assertEquals(ADDITIONAL, read.getAdditionalData());
	}

	@Test
	public void writesAdditionalDataEscapedOrRawAndReadsItUnescaped() throws Exception {
		StatisticsData data = snapshot(true);
		String[] path = StatisticsData.ADDITIONAL_DATA_PATH;
		// toElement() escapes additional data, while toElement(false) writes it raw.
		assertEquals("&lt;a &amp; &quot;b&quot; &apos;c&apos;&gt;", data.toElement().getCData(path));
		assertEquals(ADDITIONAL, data.toElement(false).getCData(path));

		data.setAdditionalData("a &lt; b");
		// Reading unescapes, so the raw text "a &lt; b" comes back as "a < b".
		assertEquals("a < b", StatisticsData.fromElement(data.toElement(false)).getAdditionalData());
	}

	@Test
	public void readsLeftOutAndUnparseableValuesAsDefaults() throws Exception {
		StatisticsData data = snapshot(false);
		data.setAdditionalData("");
		// Drops max_today and puts the non-numeric text "yesterday" in timestamp.
		Element elem = copy(copy(data.toElement(), "max_today", null), "timestamp", "yesterday");

		StatisticsData read = StatisticsData.fromElement(elem);
		assertTrue(read.getVHosts().isEmpty());
		assertNull(read.getAdditionalData());
		assertNull(read.getTimestamp());
		// A missing max_today reads as -1, while max_yesterday keeps its value of 8.
		assertEquals(-1, read.getMaxSessionsToday());
		assertEquals(8, read.getMaxSessionsYesterday());
	}

	@Test
	public void refusesWrongRootVersionCountersAndJIDs() throws Exception {
		Element elem = snapshot(true).toElement();
		Element wrongRoot = new Element("stats");
		wrongRoot.setAttribute("version", "1");
		// A root with a different name is refused even though its version is "1".
		assertThrows(IllegalArgumentException.class, () -> StatisticsData.fromElement(wrongRoot));
		// A missing uptime or a non-numeric online count throws, unlike max_today, which defaults.
		assertThrows(NumberFormatException.class, () -> StatisticsData.fromElement(copy(elem, "uptime", null)));
		assertThrows(NumberFormatException.class, () -> StatisticsData.fromElement(copy(elem, "online", "many")));

		// Each vhost item gets a bad JID: empty domain, white space, a forbidden character, or a
		// second '@'.
		for (String jid : new String[] {"user@", "a b", "a\"b", "a&b", "a'b", "a/b", "a:b", "a<b", "a>b", "a@b@c"}) {
			assertThrows(jid, TelnolorStringprepException.class, () -> StatisticsData.fromElement(copy(elem, "item", jid)));
		}
		assertThrows(TelnolorStringprepException.class, () -> BareJID.bareJIDInstance(null));

		// Changed last because every copy above is built from elem.
		elem.setAttribute("version", "2");
		assertThrows(IllegalArgumentException.class, () -> StatisticsData.fromElement(elem));
	}
}
