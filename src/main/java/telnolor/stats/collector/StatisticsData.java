/*
 * Holds one statistics snapshot and converts it to and from a statistics XML element. The snapshot
 * has a domain, a timestamp, a list of virtual hosts, and counters for uptime, heap, cluster size
 * and users. toElement builds the tree that fromElement reads back, and the path arrays address
 * the nested children. One shared date format writes and parses the timestamp under a lock. The
 * counters are set through setters after construction, while the domain and timestamp are fixed
 * once the object is built.
 */
package telnolor.stats.collector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.jid.BareJID;

public class StatisticsData {

	private static final Logger LOG = Logger.getLogger(StatisticsData.class.getCanonicalName());

	private static final String ROOT_ELEMENT = "statistics";
	private static final String TIMESTAMP_ELEMENT = "timestamp";
	/**
	 * Each path lists element names from the root down. For example, HEAP_USED_PATH addresses
	 * statistics/heap/used, and fromElement passes these arrays to the Element lookup methods.
	 */
	public static final String[] TIMESTAMP_PATH = {ROOT_ELEMENT, TIMESTAMP_ELEMENT};
	private static final String DOMAIN_ELEMENT = "domain";
	public static final String[] DOMAIN_PATH = {ROOT_ELEMENT, DOMAIN_ELEMENT};
	private static final String VHOSTS_ELEMENT = "vhosts";
	/**
	 * This path ends at vhosts itself; fromElement reads that element's children, which toElement
	 * writes as item elements.
	 */
	public static final String[] VHOSTS_ITEM_PATH = {ROOT_ELEMENT, VHOSTS_ELEMENT};
	private static final String UPTIME_ELEMENT = "uptime";
	public static final String[] UPTIME_PATH = {ROOT_ELEMENT, UPTIME_ELEMENT};
	private static final String HEAP_ELEMENT = "heap";
	private static final String ITEM_ELEMENT = "item";
	private static final String MAX_ELEMENT = "max";
	public static final String[] HEAP_MAX_PATH = {ROOT_ELEMENT, HEAP_ELEMENT, MAX_ELEMENT};
	private static final String USED_ELEMENT = "used";
	public static final String[] HEAP_USED_PATH = {ROOT_ELEMENT, HEAP_ELEMENT, USED_ELEMENT};
	private static final String USERS_ELEMENT = "users";
	private static final String ONLINE_ELEMENT = "online";
	public static final String[] USERS_ONLINE_PATH = {ROOT_ELEMENT, USERS_ELEMENT, ONLINE_ELEMENT};
	private static final String ACTIVE_ELEMENT = "active";
	public static final String[] USERS_ACTIVE_PATH = {ROOT_ELEMENT, USERS_ELEMENT, ACTIVE_ELEMENT};
	private static final String CLUSTER_ELEMENT = "cluster";
	private static final String NODES_COUNT_ELEMENT = "nodes_count";
	public static final String[] CLUSTER_NODES_COUNT_PATH = {ROOT_ELEMENT, CLUSTER_ELEMENT, NODES_COUNT_ELEMENT};
	private static final String ADDITIONAL_DATA_ELEMENT = "additional_data";
	public static final String[] ADDITIONAL_DATA_PATH = {ROOT_ELEMENT, ADDITIONAL_DATA_ELEMENT};
	private static final String MAX_TODAY_ELEMENT = "max_today";
	/**
	 * max_today and max_yesterday sit under users, next to online and active.
	 */
	public static final String[] MAX_SESSIONS_TODAY_PATH = {ROOT_ELEMENT, USERS_ELEMENT, MAX_TODAY_ELEMENT};
	private static final String MAX_YESTERDAY_ELEMENT = "max_yesterday";
	public static final String[] MAX_SESSIONS_YESTERDAY_PATH = {ROOT_ELEMENT, USERS_ELEMENT, MAX_YESTERDAY_ELEMENT};

	/**
	 * SimpleDateFormat keeps mutable state while parsing and formatting, so every use synchronizes
	 * on this shared instance. Output has millisecond precision and a numeric zone offset such as
	 * +0100.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public static StatisticsData fromElement(Element elem) throws TelnolorStringprepException {
		LOG.log(Level.FINEST, "element = " + elem);
		// Any root other than statistics is rejected before the version is read.
		if (elem.getName() != ROOT_ELEMENT) {
			throw new IllegalArgumentException("Invalid element passed, elem = " + elem.toString());
		}
		final String verStr = elem.getAttributeStaticStr("version");
		// The version attribute must be a decimal integer equal to VERSION; a missing or
		// non-numeric value makes parseInt throw NumberFormatException.
		final int version = Integer.parseInt(verStr);
		if (version != VERSION) {
			throw new IllegalArgumentException("Invalid version, expected " + VERSION + " got " + version);
		}
		LOG.log(Level.FINEST, "version = " + version);
		BareJID domain = null;
		String domainStr = elem.getChildCData(DOMAIN_PATH);
		// The domain is optional when parsing and stays null if it is absent.
		if (domainStr != null) {
			domain = BareJID.bareJIDInstance(domainStr);
		}
		LOG.log(Level.FINEST, "domain = " + domain);
		Date timestamp = null;
		String timestampStr = elem.getChildCData(TIMESTAMP_PATH);
		synchronized (DATE_FORMAT) {
			// An unparseable timestamp is ignored, and the timestamp is left null.
			try {
				timestamp = DATE_FORMAT.parse(timestampStr);
			} catch (ParseException ex) {}
		}
		LOG.log(Level.FINEST, "timestamp = " + timestamp);

		StatisticsData data = new StatisticsData(domain, timestamp);
		List<Element> vhElems = elem.getChildren(VHOSTS_ITEM_PATH);
		LOG.log(Level.FINEST, "vhosts = " + Arrays.asList(vhElems));
		// Each child of vhosts becomes one virtual host, in document order, whatever the child is
		// named.
		for (Element element : vhElems) {
				data.vHosts.add(BareJID.bareJIDInstance(element.getCData()));
		}
		LOG.log(Level.FINEST, "data.vhosts = " + Arrays.asList(data.vHosts));
		// These six counters must be present and numeric, otherwise parsing throws
		// NumberFormatException.
		data.uptime = Long.parseLong(elem.getCData(UPTIME_PATH));
		data.heapUsed = Long.parseLong(elem.getCData(HEAP_USED_PATH));
		data.heapMax = Long.parseLong(elem.getCData(HEAP_MAX_PATH));
		data.clusterNodesCount = Integer.parseInt(elem.getCData(CLUSTER_NODES_COUNT_PATH));
		data.usersOnline = Long.parseLong(elem.getCData(USERS_ONLINE_PATH));
		data.usersActive = Long.parseLong(elem.getCData(USERS_ACTIVE_PATH));

		data.additionalData = elem.getCData(ADDITIONAL_DATA_PATH);
		// Reverses the escaping that toElement applies by default.
		if (data.additionalData != null) {
			data.additionalData = XMLUtils.unescape(data.additionalData);
		}
		String maxSessionsStr = elem.getCData(MAX_SESSIONS_TODAY_PATH);
		// An absent max_today or max_yesterday becomes -1, so it can be told apart from a reported
		// count of 0.
		data.maxSessionsToday = (maxSessionsStr == null) ? -1L : Long.parseLong(maxSessionsStr);
		maxSessionsStr = elem.getCData(MAX_SESSIONS_YESTERDAY_PATH);
		data.maxSessionsYesterday = (maxSessionsStr == null) ? -1L : Long.parseLong(maxSessionsStr);
		return data;
	}

	/**
	 * toElement writes this static field into every element and fromElement requires it, so
	 * changing it changes both what is produced and what is accepted.
	 */
	protected static int VERSION = 1;

	private final BareJID domain;
	private final Date timestamp;

	/**
	 * Free-form text carried in additional_data; it is held unescaped in memory.
	 */
	private String additionalData;
	private int clusterNodesCount;
	private long heapMax;
	private long heapUsed;
	/**
	 * Both session maxima stay at 0 after the public constructor until they are set; fromElement
	 * uses -1 when the element is missing.
	 */
	private long maxSessionsToday;
	private long maxSessionsYesterday;
	private long uptime;
	private long usersActive;
	private long usersOnline;
	/**
	 * The mutable list behind getVHosts and the add methods; duplicates are kept.
	 */
	private List<BareJID> vHosts;

	public StatisticsData(BareJID domain) {
		// The timestamp is the moment of construction.
		this(domain, new Date());
	}

	/**
	 * fromElement uses this to keep the parsed timestamp, which may be null.
	 */
	private StatisticsData(BareJID domain, Date timestamp) {
		this.domain = domain;
		this.timestamp = timestamp;
		this.vHosts = new ArrayList<BareJID>();
	}

	public int getVersion() {
		// Returns the class-wide VERSION, not a value stored per instance.
		return VERSION;
	}

	public BareJID getDomain() {
		return domain;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public List<BareJID> getVHosts() {
		// The view is read-only for callers, but hosts added later through addVHost or addVHosts
		// show through it.
		return Collections.unmodifiableList(vHosts);
	}

	public void addVHost(BareJID jid) {
		vHosts.add(jid);
	}

	public void addVHosts(Collection<BareJID> vhs) {
		// Hosts are appended in the collection's iteration order.
		vHosts.addAll(vhs);
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapUsed(long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getHeapMax() {
		return heapMax;
	}

	public void setHeapMax(long heapMax) {
		this.heapMax = heapMax;
	}

	public int getClusterNodesCount() {
		return clusterNodesCount;
	}

	public void setClusterNodesCount(int clusterNodesCount) {
		this.clusterNodesCount = clusterNodesCount;
	}

	public long getUsersActive() {
		return usersActive;
	}

	public void setUsersActive(long usersActive) {
		this.usersActive = usersActive;
	}

	public long getUsersOnline() {
		return usersOnline;
	}

	public void setUsersOnline(long usersOnline) {
		this.usersOnline = usersOnline;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public Element toElement() {
		// Escapes additional_data by default, matching the unescape that fromElement performs.
		return toElement(true);
	}

	public Element toElement(boolean escape) {
		Element elem = new Element(ROOT_ELEMENT);
		elem.setAttribute("version", String.valueOf(getVersion()));
		// domain and timestamp must be non-null here, because toString and format are called on
		// them.
		elem.addChild(new Element(DOMAIN_ELEMENT, domain.toString()));
		String timestampStr = null;
		synchronized (DATE_FORMAT) {
			timestampStr = DATE_FORMAT.format(timestamp);
		}
		elem.addChild(new Element(TIMESTAMP_ELEMENT, timestampStr));
		// vhosts is written only when at least one host is present, with each host as an item
		// child.
		if (!vHosts.isEmpty()) {
			Element vhChild = new Element(VHOSTS_ELEMENT);
			for (BareJID vHost : vHosts) {
				vhChild.addChild(new Element(ITEM_ELEMENT, vHost.toString()));
			}
			elem.addChild(vhChild);
		}
		// The counters are always written as decimal strings, so every counter that fromElement
		// requires is present.
		elem.addChild(new Element(UPTIME_ELEMENT, String.valueOf(uptime)));
		Element heapChild = new Element(HEAP_ELEMENT);
		heapChild.addChild(new Element(USED_ELEMENT, String.valueOf(heapUsed)));
		heapChild.addChild(new Element(MAX_ELEMENT, String.valueOf(heapMax)));
		elem.addChild(heapChild);
		Element clusterChild = new Element(CLUSTER_ELEMENT);
		clusterChild.addChild(new Element(NODES_COUNT_ELEMENT, String.valueOf(clusterNodesCount)));
		elem.addChild(clusterChild);
		Element usersChild = new Element(USERS_ELEMENT);
		usersChild.addChild(new Element(ONLINE_ELEMENT, String.valueOf(usersOnline)));
		usersChild.addChild(new Element(ACTIVE_ELEMENT, String.valueOf(usersActive)));
		// The session maxima are always written, including the value -1, which parses back as -1.
		usersChild.addChild(new Element(MAX_TODAY_ELEMENT, String.valueOf(maxSessionsToday)));
		usersChild.addChild(new Element(MAX_YESTERDAY_ELEMENT, String.valueOf(maxSessionsYesterday)));
		elem.addChild(usersChild);
		// additional_data is left out when it is null or empty.
		if (additionalData != null && !additionalData.isEmpty()) {
			Element additionalDataChild = new Element(ADDITIONAL_DATA_ELEMENT);
			if (escape) {
				additionalDataChild.setCData(XMLUtils.escape(additionalData));
			} else {
				// With escape set to false, the stored text is written unchanged.
				additionalDataChild.setCData(additionalData);
			}
			elem.addChild(additionalDataChild);
		}
		return elem;
	}

	public long getMaxSessionsYesterday() {
		return maxSessionsYesterday;
	}

	/**
	 * No range check is made here; -1 is the value fromElement uses when the element is absent.
	 */
	public void setMaxSessionsYesterday(long maxSessionsYesterday) {
		this.maxSessionsYesterday = maxSessionsYesterday;
	}

	public long getMaxSessionsToday() {
		return maxSessionsToday;
	}

	public void setMaxSessionsToday(long maxSessionsToday) {
		this.maxSessionsToday = maxSessionsToday;
	}
}
