import java.util.Arrays;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.SignatureException;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Writes a statistics snapshot, signs it, verifies it and reads it back, then shows that a value
 * changed inside the signed envelope is refused. Run after the build with
 * java -cp target/classes examples/Example.java
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StatisticsData data = new StatisticsData(BareJID.bareJIDInstance("example.com"));
		data.addVHosts(Arrays.asList(BareJID.bareJIDInstance("chat.example.com"),
				BareJID.bareJIDInstance("muc.example.com")));
		data.setUptime(3600000);
		data.setUsersOnline(42);
		data.setUsersActive(17);
		data.setAdditionalData("load < 0.5 & rising");

		DefaultElementSigner signer = new DefaultElementSigner("example key".getBytes());
		Element envelope = signer.sign(data.toElement());
		System.out.println("Signed: " + envelope);

		StatisticsData read = StatisticsData.fromElement(signer.verify(envelope));
		System.out.println("Verified and read back: domain " + read.getDomain() + ", vhosts "
				+ read.getVHosts() + ", uptime " + read.getUptime() + ", users online "
				+ read.getUsersOnline() + ", additional data " + read.getAdditionalData());

		envelope.getChild("object", null).getChild("statistics", null).getChild("users", null)
				.getChild("online", null).setCData("4200");
		try {
			signer.verify(envelope);
			throw new IllegalStateException("The changed envelope verified");
		} catch (SignatureException e) {
			System.out.println("Changed envelope refused: " + e);
		}
	}
}
