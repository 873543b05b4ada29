package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * Stand-in for the maker's XML parser node type: every node of an XMLDocument is one.
 */
public interface XMLNode extends Node {
}
