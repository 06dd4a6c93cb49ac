// Stand-in for the host platform: writes a MetaData as a small XML document.
package com.garnolor.dqc.commons.metadata;

import java.io.IOException;
import java.io.Writer;

public class MetaDataWriter {
    private final MetaData md;

    public MetaDataWriter(MetaData md) {
        this.md = md;
    }

    public void write(Writer w) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata"
                + attr("numberOfLinesInHeader", String.valueOf(md.getNumberOfLinesInHeader()))
                + attr("lineWithColumnNames", String.valueOf(md.getLineWithColumnNames()))
                + attr("encoding", md.getEncoding()) + attr("recordSeparator", md.getRecordSeparator())
                + attr("fieldSeparator", md.getFieldSeparator()) + attr("stringQualifier", md.getStringQualifier())
                + attr("stringQualifierEscapeSequence", md.getStringQualifierEscapeSequence()) + ">\n");
        for (TextColumnMetaData c : md.getColumns()) {
            w.write("  <column" + attr("name", c.getName()) + attr("dataType", String.valueOf(c.getDataType()))
                    + attr("dateFormat", c.getDateFormat()) + attr("booleanTrueValue", c.getBooleanTrueValue())
                    + attr("booleanFalseValue", c.getBooleanFalseValue()) + "/>\n");
        }
        w.write("</metadata>\n");
        w.flush();
    }

    private static String attr(String name, String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == '&' || ch == '<' || ch == '"' || ch < ' ') {
                sb.append("&#").append((int) ch).append(';');
            } else {
                sb.append(ch);
            }
        }
        return " " + name + "=\"" + sb + "\"";
    }
}
