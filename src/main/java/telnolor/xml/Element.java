package telnolor.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes, child elements and text. Names, values and text are held as
 * given and never escaped. The name is interned, so it may be compared by reference with a
 * literal.
 */
public class Element {

	private final String name;
	private String cdata;
	private Map<String, String> attributes;
	private List<Element> children;

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name.intern();
		this.cdata = cdata;
	}

	public String getName() {
		return name;
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public void setAttribute(String key, String value) {
		if (attributes == null) attributes = new LinkedHashMap<String, String>();
		attributes.put(key, value);
	}

	public String getAttributeStaticStr(String key) {
		return (attributes == null) ? null : attributes.get(key);
	}

	/**
	 * Null when no attribute was set.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void addChild(Element child) {
		if (children == null) children = new ArrayList<Element>();
		children.add(child);
	}

	/**
	 * The children in the order added, or null when none was added.
	 */
	public List<Element> getChildren() {
		return children;
	}

	/**
	 * The first child of that name; a non-null xmlns must also equal the child's xmlns attribute.
	 */
	public Element getChild(String name, String xmlns) {
		if (children != null) {
			for (Element child : children) {
				if (child.name.equals(name)
						&& (xmlns == null || xmlns.equals(child.getAttributeStaticStr("xmlns")))) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * path[0] is this element's own name, each later entry the name of a child one level down.
	 * Returns null when any step is missing.
	 */
	private Element findChild(String[] path) {
		if (!name.equals(path[0])) return null;
		Element el = this;
		for (int i = 1; i < path.length && el != null; ++i) {
			el = el.getChild(path[i], null);
		}
		return el;
	}

	/**
	 * The children of the element at the path, or an empty list when it is missing or has none.
	 */
	public List<Element> getChildren(String[] path) {
		Element el = findChild(path);
		if (el == null || el.children == null) return Collections.emptyList();
		return el.children;
	}

	public String getCData(String[] path) {
		Element el = findChild(path);
		return (el == null) ? null : el.cdata;
	}

	public String getChildCData(String[] path) {
		return getCData(path);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (attributes != null) {
			for (Map.Entry<String, String> attr : attributes.entrySet()) {
				sb.append(' ').append(attr.getKey()).append("=\"").append(attr.getValue()).append('"');
			}
		}
		if (children == null && cdata == null) return sb.append("/>").toString();
		sb.append('>');
		if (children != null) {
			for (Element child : children) {
				sb.append(child);
			}
		}
		if (cdata != null) sb.append(cdata);
		return sb.append("</").append(name).append('>').toString();
	}
}
