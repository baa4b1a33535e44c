/*
 * Stand-in for the host runtime's XmlUtil: parses an XML document into a tree of DHNode (the
 * elements, their attributes and child elements), read through the platform's DOM parser.
 */
package io.dcloud.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtil {

	/** An element: its tag, its attributes and its child elements in document order. */
	public static class DHNode {
		private final String name;
		private final HashMap<String, String> attributes = new HashMap<String, String>();
		private final ArrayList<DHNode> children = new ArrayList<DHNode>();

		DHNode(String name) {
			this.name = name;
		}
	}

	/** The document's root element, or null when the stream is missing or not XML. */
	public static DHNode XML_Parser(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			return toNode(root);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The attribute's value, or null. */
	public static String getAttributeValue(DHNode node, String name) {
		return node == null ? null : node.attributes.get(name);
	}

	/** The first child element with that tag, or null. */
	public static DHNode getElement(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		for (DHNode child : node.children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** The child elements with that tag (possibly none), or null when node is null. */
	public static ArrayList<DHNode> getElements(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		ArrayList<DHNode> list = new ArrayList<DHNode>();
		for (DHNode child : node.children) {
			if (child.name.equals(name)) {
				list.add(child);
			}
		}
		return list;
	}

	private static DHNode toNode(Element element) {
		DHNode node = new DHNode(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			node.attributes.put(attr.getNodeName(), attr.getNodeValue());
		}
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				node.children.add(toNode((Element) child));
			}
		}
		return node;
	}
}
