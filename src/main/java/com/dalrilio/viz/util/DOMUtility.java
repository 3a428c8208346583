/*
 * Static helpers read and compare XML held in W3C DOM trees. The attribute readers all go through
 * the three-argument getAttribute, which turns a missing attribute into a default, and the boolean
 * and integer readers then parse that string. The list finders scan a NodeList in order and return
 * the first match, or null if nothing matches. getXml and matchXml walk a tree recursively: getXml
 * writes it out as markup, and matchXml tests whether two trees have equal names, attributes,
 * children and values.
 */
package com.dalrilio.viz.util;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General purpose utility class for DOM document navigation and transformation.
 *
 */
public class DOMUtility {
	/**
	 * Retrieve an attribute value from a DOM element
	 * @param node   DOM node that has the attribute
	 * @param attrName   name of the attribute
	 * @return  value of the attribute
	 */
	 public static String getAttribute(Node node, String attrName) {
		// A null default means a missing attribute comes back as null, which is how
		// getBoolAttribute and getIntAttribute detect that it is absent.
		return getAttribute(node, attrName, null);
	}
		 
	/**
	 * Return attribute of a node, in the context of a default value
	 * @param node    DOM node containing the attribute
	 * @param attrName    name of the attribute
	 * @param defaultValue    default attribute value if the named attribute is not found
	 * @return    attribute value, or defaultValue if not found
	 */
	 public static String getAttribute(Node node, String attrName, String defaultValue) {
		 // DOM returns null from getAttributes for any node that is not an element, so node is
		 // expected to be an Element.
		 NamedNodeMap attrList = node.getAttributes();
		 Node attrNode = attrList.getNamedItem(attrName);
		String result= (attrNode != null) ? attrNode.getNodeValue() : defaultValue;
		return result;
	}
	
	/**
	 * An absent attribute keeps defaultVal. A present one is true only for YES, Y, TRUE or T in
	 * any case, so "t" gives true, while "no", "1" or an empty value give false.
	 */
	public static boolean getBoolAttribute(Node node, String attrName, boolean defaultVal) {
		boolean result= defaultVal;
		String s = getAttribute(node, attrName);
		if(s != null) {
			if(s.toUpperCase().equals("YES") || s.toUpperCase().equals("Y") || s.toUpperCase().equals("TRUE") || s.toUpperCase().equals("T")) result = true;
			else result = false;
		}
		return result;
	}
	
	/**
	 * Uses the same case-insensitive test as getBoolAttribute but has no default, so s must be
	 * non-null.
	 */
	public static boolean getBoolean(String s) {
		return s.toUpperCase().equals("YES") || s.toUpperCase().equals("Y") || s.toUpperCase().equals("TRUE") || s.toUpperCase().equals("T");
	}
	
	/**
	 * index counts element nodes only. For [text, A, text, B], index 1 gives B, and an index below
	 * zero or past the last element gives null.
	 */
	public static Node getElementIndex(NodeList list, int index) {
		// count the elements in the node list; return the Nth element or null
		int counter= index;
		for(int i=0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				if(counter == 0) return n;
				else counter --;
			}
		}
		return null;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a present value that is not a decimal
	 * integer, so only a missing attribute falls back to defaultVal.
	 */
	public static int getIntAttribute(Node node, String attrName, int defaultVal) {
		int result= defaultVal;
		String s = getAttribute(node, attrName);
		if(s != null) {
			result = Integer.parseInt(s);
		}
		return result;
	}
	
	/**
	 * index counts only elements whose tag equals name, so index 0 is the first matching element
	 * even when other elements come before it.
	 */
	public static Node getNamedIndex(NodeList list, String name, int index) {
		// count the elements in the node list; return the Nth element or null
		int counter= index;
		for(int i=0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String childtag= n.getNodeName();
				if(childtag.equals(name)) {
					if(counter == 0) return n;
					else counter --;
				}
			}
		}
		return null;
	}

	
	/**
	 * Unlike the other finders, this checks nodes of every type, not only elements, and returns
	 * the first whose name matches exactly.
	 */
	public static Node getNamedNode(NodeList nl, String name) {
		for(int i=0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			String childtag= n.getNodeName();
			if(childtag.equals(name)) {
				return n;
			}
		}
		return null;
	}
	
	public static int getNodeTypeCount(NodeList list, int nodeType) {
		// return the number of nodes with a given type in a nodeList
		int i;
		int n=0;
		for(i=0; i < list.getLength(); i++) {
			Node cn = list.item(i);
			if(cn.getNodeType() == nodeType) n++;
		}
		return n;
	}
	
	/**
	 * Elements without the attribute never match, so a null attrval finds nothing.
	 */
	public static Node getNodeWithAttribute(NodeList list, String name, String attrname, String attrval) {
		for(int i=0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String childTag= n.getNodeName();
				if(childTag.equals(name)) {
					String candVal= getAttribute(n, attrname);
					if(candVal != null && candVal.equals(attrval)) {
						return n;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * An attribute that is present with an empty value still counts as present, so that element is
	 * skipped.
	 */
	public static Node getNodeWithNoAttribute(NodeList list, String name, String attrname) {
		for(int i=0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String childTag= n.getNodeName();
				if(childTag.equals(name)) {
					String candVal= getAttribute(n, attrname);
					if(candVal == null) {
						return n;
					}
				}
			}
		}
		return null;
	}
	
	public static Node getNamedChild(Node node, String name) {
		NodeList nodeList =node.getChildNodes();
		return getNamedNode(nodeList, name);
	}
	
	/**
	 * A null root gives "", and a Document is replaced by its root element. An element is written
	 * with a space after its name and after each attribute, so <a x="1"/> becomes <a x="1" ></a>.
	 * CDATA content is written unescaped inside its markers. Any other node that has a value, such
	 * as text, contributes only that value, passed through StringEscapeUtils.forHTML.
	 */
	public static String getXml(Node root) {
		StringBuilder buffer = new StringBuilder();
		String result = null;
		if(root == null) {
			result = "";
		}
		else {
			if (root instanceof Document) {
				buffer.append(getXml(((Document) root).getDocumentElement()));
			} else if (root instanceof Element) {
				Element element = (Element) root;
				buffer.append("<");
				buffer.append(element.getNodeName());
				buffer.append(" ");
				if (element.hasAttributes()) {
					NamedNodeMap map = element.getAttributes();
					for (int i = 0; i < map.getLength(); i++) {
						Node attrNode = map.item(i);
						buffer.append(attrNode.getNodeName());
						buffer.append("=\"");
						String escapedXML = StringEscapeUtils.forHTML(attrNode.getNodeValue());
						buffer.append(escapedXML);
						buffer.append("\" ");
					}
				}
				buffer.append(">");
				NodeList children = element.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					buffer.append(getXml(children.item(i)));
				}
				buffer.append("</");
				buffer.append(element.getNodeName());
				buffer.append(">");
			} else if ((root != null)&&(root instanceof CDATASection)) {
				buffer.append("<![CDATA[");
				buffer.append(root.getNodeValue());
				buffer.append("]]>");
			} 
			else if ((root != null) && (root.getNodeValue() != null)) {
				String nodeVal = root.getNodeValue();
				String escapedXML = StringEscapeUtils.forHTML(nodeVal); 
				buffer.append(escapedXML);
			}
			result = buffer.toString();
		}
		return result;
	}
	
	/**
	 * Evaluates the one compiled expression against each context node in list order. A null result
	 * is stored as "", so the array holds no nulls.
	 */
	public static String[] getXPathStringList(Document xmlData, NodeList contextNodeList,
			XPathExpression xpathElementReferenceExpr) throws XPathExpressionException {
		int irow;
		int rowCount = contextNodeList.getLength();
		String[] sarray = new String[rowCount];
		for(irow=0; irow < rowCount; irow++) {
			Node contextNode = contextNodeList.item(irow);
			String referenceValue = 
					xpathElementReferenceExpr.evaluate(contextNode);
			if(referenceValue == null) sarray[irow] = "";
			else sarray[irow] = referenceValue;
		}
		return sarray;
	}
	
	/**
	 * Two nulls match, and a single null does not. Otherwise both nodes must have the same
	 * implementation class, and unless they are Documents or CDATA they must also share a node
	 * name. Element attributes are compared pair by pair by index, and children are compared count
	 * first and then recursively one by one, so whitespace text nodes matter. Remaining node types
	 * compare their values with Objects.equals.
	 */
	public static boolean matchXml(Node xml1, Node xml2) {
		boolean result = true;
		if(xml1 == null && xml2 == null) result = true;
		else if(xml1 == null) result = false;
		else if(xml2 == null) result = false;
		else if(!xml1.getClass().equals(xml2.getClass())) result = false;
		else if((xml2 instanceof Document) && (xml1 instanceof Document)) {
			result = matchXml(((Document) xml1).getDocumentElement(), ((Document) xml2).getDocumentElement());
		}
		else if((xml1 instanceof CDATASection) && (xml2 instanceof CDATASection)) {
			result = xml1.getNodeValue().equals(xml2.getNodeValue());
		}
		else if (!xml1.getNodeName().equals(xml2.getNodeName())) {
			result = false;
		}
		else if ((xml1 instanceof Element) && (xml2 instanceof Element)) {
			if (xml1.hasAttributes() || xml2.hasAttributes()) {				
				NamedNodeMap mapa = xml1.getAttributes();
				NamedNodeMap mapb = xml2.getAttributes();
				if(mapa.getLength() != mapb.getLength()) return false;
				for (int i = 0; i < mapa.getLength(); i++) {
					Node attra = mapa.item(i);
					Node attrb = mapb.item(i);
					if(!attra.getNodeName().equals(attrb.getNodeName())) return false;
					if(!attra.getNodeValue().equals(attrb.getNodeValue())) return false;
				}
			}
			NodeList childrena = xml1.getChildNodes();
			NodeList childrenb = xml2.getChildNodes();
			if(childrena.getLength() != childrenb.getLength()) return false;
			for (int i = 0; i < childrena.getLength(); i++) {
				Node childa = childrena.item(i);
				Node childb = childrenb.item(i);
				if(!matchXml(childa, childb)) {
					return false;
				}
			}
			// DOM gives elements a null node value, so once attributes and children have matched
			// this step yields true.
			String avalue = xml1.getNodeValue();
			String bvalue = xml2.getNodeValue();
			if(avalue == null && bvalue == null) result= true;
			else if(avalue != null && bvalue != null) result = avalue.equals(bvalue);
			else result = false;
		}
		else {
			result = java.util.Objects.equals(xml1.getNodeValue(), xml2.getNodeValue());
		}
		return result;
	}
	
	/**
	 * getTextContent on an element joins the text of all its descendants.
	 */
	public static String[] nodeListToStringList(NodeList nodelist) {
		int irow;
		int rowCount = nodelist.getLength();
		String[] sarray = new String[rowCount];
		for(irow=0; irow < rowCount; irow++) {			
			Node node = nodelist.item(irow);
			sarray[irow] = node.getTextContent();
		}
		return sarray;
	}
}
