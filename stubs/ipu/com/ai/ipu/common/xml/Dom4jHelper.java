/*
 * Stand-in for the IPU common library's Dom4jHelper, which can't be had here: only the members
 * this project calls, parsing with dom4j.
 */
package com.ai.ipu.common.xml;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

    private final Document document;

    /**
     * Parses the XML text; null or malformed XML throws.
     */
    public Dom4jHelper(String xml, String encoding) throws Exception {
        SAXReader reader = SAXReader.createDefault();
        reader.setEncoding(encoding);
        this.document = reader.read(new ByteArrayInputStream(xml.getBytes(encoding)));
    }

    /**
     * @return the root element's children: each name to its text, or to a map of the same form
     * when it has child elements
     */
    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    private static Map<String, Object> toMap(Element parent) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Element element : parent.elements()) {
            map.put(element.getName(), element.elements().isEmpty() ? element.getTextTrim() : toMap(element));
        }
        return map;
    }
}
