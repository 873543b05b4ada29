package oracle.xml.parser.v2;

import java.io.OutputStream;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentFragmentImpl;

/**
 * Stand-in for the maker's XML parser document fragment, on Xerces' fragment.
 */
public class XMLDocumentFragment extends DocumentFragmentImpl implements XMLNode {
  XMLDocumentFragment(CoreDocumentImpl owner) {
    super(owner);
  }

  public void print(OutputStream out) {
    XMLDocument.print(this, out);
  }
}
