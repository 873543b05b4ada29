package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's XML parser node list: a snapshot, so nodes may be removed from the
 * document while the list is walked.
 */
public class XMLNodeList implements NodeList {
  private final List<Node> m_nodes = new ArrayList<Node>();

  XMLNodeList() {
  }

  XMLNodeList(NodeList nodes) {
    for (int i = 0; i < nodes.getLength(); i++) {
      m_nodes.add(nodes.item(i));
    }
  }

  void add(Node node) {
    m_nodes.add(node);
  }

  public Node item(int index) {
    return (index >= 0 && index < m_nodes.size()) ? m_nodes.get(index) : null;
  }

  public int getLength() {
    return m_nodes.size();
  }
}
