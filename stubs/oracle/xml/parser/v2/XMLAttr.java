package oracle.xml.parser.v2;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * Stand-in for the maker's XML parser attribute, on Xerces' attribute.
 */
public class XMLAttr extends AttrNSImpl implements XMLNode {
  XMLAttr(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
    super(owner, namespaceURI, qualifiedName, localName);
  }
}
