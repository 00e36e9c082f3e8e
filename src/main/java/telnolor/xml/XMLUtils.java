package telnolor.xml;

/**
 * Escapes and unescapes the five predefined XML entities.
 */
public class XMLUtils {

	public static String escape(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * "&amp;" is replaced last, so escaped entity text such as "&amp;lt;" comes back as "&lt;".
	 */
	public static String unescape(String str) {
		return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
