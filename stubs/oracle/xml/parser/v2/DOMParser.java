package oracle.xml.parser.v2;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the maker's XML DOM parser, on Xerces. Validation mode 2 validates against the DTD
 * the DOCTYPE names, mode 3 against the XML Schema named by xsi:schemaLocation; any other mode
 * neither validates nor reads an external DTD. Validation errors throw.
 */
public class DOMParser {
  private static final String XERCES_FEATURE = "http://apache.org/xml/features/";

  private int m_validationMode = 0;
  private EntityResolver m_entityResolver = null;
  private XMLDocument m_document = null;

  public void setValidationMode(int mode) {
    m_validationMode = mode;
  }

  public void setEntityResolver(EntityResolver resolver) {
    m_entityResolver = resolver;
  }

  public void parse(URL url) throws SAXException, IOException {
    boolean dtd = (m_validationMode == 2);
    boolean schema = (m_validationMode == 3);
    org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

    parser.setFeature(XERCES_FEATURE + "dom/defer-node-expansion", false);
    parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                       XMLDocument.class.getName());
    parser.setFeature("http://xml.org/sax/features/validation", dtd || schema);
    parser.setFeature(XERCES_FEATURE + "validation/schema", schema);
    parser.setFeature(XERCES_FEATURE + "nonvalidating/load-external-dtd", dtd);
    if (m_entityResolver != null) {
      parser.setEntityResolver(m_entityResolver);
    }
    parser.setErrorHandler(new DefaultHandler() {
        public void error(SAXParseException ex) throws SAXException {
          throw ex;
        }
      });
    parser.parse(url.toString());
    m_document = (XMLDocument)parser.getDocument();
  }

  public XMLDocument getDocument() {
    return m_document;
  }
}
