/*
 * Overrides the Xerces document's node factories so that elements, attributes, text, comments,
 * CDATA sections, processing instructions and fragments are built as this package's XMLNode
 * classes, taking a qualified name's local part after its first colon. It also gives print, which
 * the element and fragment classes call, to write a node as UTF-8 without an XML declaration.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Stand-in for the maker's XML parser document, on Xerces' document. Its node factories make
 * every node, whether parsed, imported, cloned or created, one of the XMLNode classes.
 */
public class XMLDocument extends DocumentImpl implements XMLNode {
  public XMLDocument() {
  }

  public Element createElement(String tagName) {
    return new XMLElement(this, null, tagName, null);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) {
    return createElementNS(namespaceURI, qualifiedName, localName(qualifiedName));
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public Attr createAttribute(String name) {
    return new XMLAttr(this, null, name, null);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    return createAttributeNS(namespaceURI, qualifiedName, localName(qualifiedName));
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localName) {
    return new XMLAttr(this, namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data) {
    return new XMLText(this, data);
  }

  public Comment createComment(String data) {
    return new XMLComment(this, data);
  }

  public CDATASection createCDATASection(String data) {
    return new XMLCDATA(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data) {
    return new XMLPI(this, target, data);
  }

  public DocumentFragment createDocumentFragment() {
    return new XMLDocumentFragment(this);
  }

  private static String localName(String qualifiedName) {
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }

  /**
   * Writes the node as UTF-8 XML text without an XML declaration, keeping its whitespace.
   */
  static void print(Node node, OutputStream out) {
    DOMImplementationLS impl = (DOMImplementationLS)node.getOwnerDocument().getImplementation();
    LSSerializer serializer = impl.createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
    LSOutput output = impl.createLSOutput();
    output.setEncoding("UTF-8");
    output.setByteStream(out);
    serializer.write(node, output);
  }

  static class XMLText extends TextImpl implements XMLNode {
    XMLText(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  static class XMLComment extends CommentImpl implements XMLNode {
    XMLComment(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  static class XMLCDATA extends CDATASectionImpl implements XMLNode {
    XMLCDATA(CoreDocumentImpl owner, String data) {
      super(owner, data);
    }
  }

  static class XMLPI extends ProcessingInstructionImpl implements XMLNode {
    XMLPI(CoreDocumentImpl owner, String target, String data) {
      super(owner, target, data);
    }
  }
}
