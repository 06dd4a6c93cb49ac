// Stand-in for the host platform: an HTML table with an optional header row.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table extends PageElement {

    private final List<TableRow> rows = new ArrayList<>();

    public TableHeader addTableHeader() {
        TableHeader header = new TableHeader();
        rows.add(header);
        return header;
    }

    public TableRow addTableRow() {
        TableRow row = new TableRow();
        rows.add(row);
        return row;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<table>\n");
        for (TableRow row : rows) {
            row.render(html);
        }
        html.append("</table>\n");
    }

    public static class TableRow extends PageElement {

        private final List<TableCell> cells = new ArrayList<>();

        public TableCell addCell() {
            return addCell(null, false);
        }

        public TableCell addCell(String text) {
            return addCell(text, false);
        }

        public TableCell addHeaderCell(String text) {
            return addCell(text, true);
        }

        protected TableCell addCell(String text, boolean header) {
            TableCell cell = new TableCell(text, header);
            cells.add(cell);
            return cell;
        }

        @Override
        public void render(StringBuilder html) {
            html.append("<tr>");
            for (TableCell cell : cells) {
                cell.render(html);
            }
            html.append("</tr>\n");
        }
    }

    public static class TableHeader extends TableRow {

        @Override
        public TableCell addCell(String text) {
            return addCell(text, true);
        }
    }

    public static class TableCell extends PageElement {

        private final String text;
        private final boolean header;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final Container container = new Container();

        TableCell(String text, boolean header) {
            this.text = text;
            this.header = header;
        }

        public Container getContainer() {
            return container;
        }

        public void setAttribute(String name, String value) {
            attributes.put(name, value);
        }

        @Override
        public void render(StringBuilder html) {
            String tag = header ? "th" : "td";
            html.append('<').append(tag);
            attributes.forEach((name, value) -> html.append(' ').append(escape(name)).append("=\"").append(escape(value)).append('"'));
            html.append('>').append(escape(text));
            container.render(html);
            html.append("</").append(tag).append('>');
        }
    }
}
