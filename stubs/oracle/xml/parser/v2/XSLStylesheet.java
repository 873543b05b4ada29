package oracle.xml.parser.v2;

import javax.xml.transform.Templates;

/**
 * Stand-in for the maker's compiled XSL stylesheet: the JDK's compiled templates.
 */
public class XSLStylesheet {
  private final Templates m_templates;

  XSLStylesheet(Templates templates) {
    m_templates = templates;
  }

  Templates getTemplates() {
    return m_templates;
  }
}
