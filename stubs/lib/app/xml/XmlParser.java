// Stand-in for the bundled JSON library's XML reader, not served under this name: turns an XML
// document into nested JsonObjects keyed by qualified tag names (attributes are not kept).
package app.xml;

import app.json.JsonException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XmlParser {

    public static JsonObject toJsonObject(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            JsonObject document = new JsonObject();
            document.values.put(root.getTagName(), convert(root));
            return document;
        } catch (Exception e) {
            throw new JsonException("invalid XML: " + e.getMessage());
        }
    }

    private static Object convert(Element element) {
        JsonObject object = new JsonObject();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                // Repeated tags keep only the last, while the library's XML reader makes an array.
                object.values.put(((Element) child).getTagName(), convert((Element) child));
            }
        }
        return object.values.isEmpty() ? element.getTextContent().trim() : object;
    }
}
