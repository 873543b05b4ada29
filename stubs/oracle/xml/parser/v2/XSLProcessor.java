/*
 * Compiles a stylesheet document into templates, then runs them on a document into a fragment of a
 * new XMLDocument. One shared listener prints warnings only when they are enabled, prints errors,
 * and rethrows fatal errors, which ends the transform.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

/**
 * Stand-in for the maker's XSLT processor, on the JDK's javax.xml.transform. The result is a
 * fragment of a new XMLDocument; warnings (when shown) and errors go to the error stream.
 */
public class XSLProcessor {
  private boolean m_showWarnings = false;
  private PrintStream m_errorStream = System.err;
  private final ErrorListener m_errorListener = new ErrorListener() {
      public void warning(TransformerException ex) {
        if (m_showWarnings) {
          m_errorStream.println(ex.getMessageAndLocation());
        }
      }

      public void error(TransformerException ex) {
        m_errorStream.println(ex.getMessageAndLocation());
      }

      public void fatalError(TransformerException ex) throws TransformerException {
        throw ex;
      }
    };

  public void showWarnings(boolean flag) {
    m_showWarnings = flag;
  }

  public void setErrorStream(OutputStream out) {
    m_errorStream = new PrintStream(out, true);
  }

  public XSLStylesheet newXSLStylesheet(XMLDocument xsl) throws TransformerException {
    TransformerFactory factory = TransformerFactory.newDefaultInstance();
    factory.setErrorListener(m_errorListener);
    return new XSLStylesheet(factory.newTemplates(new DOMSource(xsl)));
  }

  public XMLDocumentFragment processXSL(XSLStylesheet xsl, XMLDocument xml)
    throws TransformerException {
    XMLDocumentFragment result = (XMLDocumentFragment)new XMLDocument().createDocumentFragment();
    Transformer transformer = xsl.getTemplates().newTransformer();
    transformer.setErrorListener(m_errorListener);
    transformer.transform(new DOMSource(xml), new DOMResult(result));
    return result;
  }
}
