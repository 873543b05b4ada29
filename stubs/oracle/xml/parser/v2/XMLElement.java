package oracle.xml.parser.v2;

import java.io.OutputStream;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's XML parser element, on Xerces' element.
 */
public class XMLElement extends ElementNSImpl implements XMLNode {
  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
    super(owner, namespaceURI, qualifiedName, localName);
  }

  /**
   * The direct child elements with this tag name.
   */
  public XMLNodeList getChildrenByTagName(String name) {
    XMLNodeList children = new XMLNodeList();
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
        children.add(child);
      }
    }
    return children;
  }

  /**
   * The descendant elements with this tag name, or all of them for "*".
   */
  public XMLNodeList getElementsByTagName(String name) {
    return new XMLNodeList(super.getElementsByTagName(name));
  }

  public void print(OutputStream out) {
    XMLDocument.print(this, out);
  }
}
