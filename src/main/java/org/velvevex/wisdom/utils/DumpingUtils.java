/*
 * Renders rows of strings as a pipe-delimited text table into a PrintWriter. The generic overload
 * maps each item to a row and passes it on. The list overload sizes each column to its widest
 * cell, counting the titles too. The last overload prints the title line, a dash rule of equal
 * length, then each row. The column count is taken from the first row, so every row and the titles
 * need at least that many cells.
 */
package org.velvevex.wisdom.utils;

import java.io.PrintWriter;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DumpingUtils {

    public static <T> void printTable(PrintWriter writer, String[] titles, List<T> items, Function<T,String[]> valueExtractor) {
        printTable(writer, titles, items.stream().map(valueExtractor).collect(Collectors.toList()));
    }

    /**
     * Prints nothing, not even the titles, when rows is empty. The titles are appended only so
     * resolveWidths measures them, then removed again, so the list must be mutable and ends up
     * unchanged.
     */
    public static void printTable(PrintWriter writer, String[] titles, List<String[]> rows) {
        if (rows.isEmpty()) return;

        rows.add(titles);

        int[] columnWidths = resolveWidths(rows);

        rows.remove(rows.size() - 1);

        printTable(writer, titles, columnWidths, rows);
    }
    public static void printTable(PrintWriter writer, String[] titles, int[] columnWidths, List<String[]> rows) {
        String prefix = "";

        String titleLine = formatRow(titles, columnWidths, prefix);

        writer.println(titleLine);
        writer.println(TextUtils.duplicate('-', titleLine.length()));

        for (String[] row: rows) {
            writer.println(formatRow(row, columnWidths, prefix));
        }
    }

    private static int[] resolveWidths(List<String[]> rows) {
        // Extra cells beyond the first row's length are ignored, while shorter rows throw
        // ArrayIndexOutOfBoundsException. A null cell counts as width 0, so cells "ab" and null
        // under the title "name" give width 4.
        int numberOfColumns = rows.get(0).length;

        int[] columnWidths = new int[numberOfColumns];

        for (String[] values: rows) {
            for (int j = 0; j < numberOfColumns; j++) {
                String v = values[j];
                int n = v == null ? 0 : v.length();
                columnWidths[j] = Math.max(columnWidths[j], n);
            }
        }
        return columnWidths;
    }

    private static String formatRow(String[] values, int[] columnWidths, String missingValuePlaceholder) {
        String[] paddedValues = padRows(values, columnWidths, missingValuePlaceholder);

        StringBuilder sb = new StringBuilder();

        // A leading pipe plus one pipe after each cell gives n+1 pipes for n columns.
        sb.append("|");
        for (String v: paddedValues) {
            sb.append(v).append("|");
        }

        return sb.toString();
    }

    private static String[] padRows(String[] values, int[] columnWidths, String missingValuePlaceholder) {
        int n = columnWidths.length;
        String[] paddedValues = new String[n];
        for (int i = 0; i < n; i++) {
            String v = values[i];
            // A null cell is replaced by the placeholder, which printTable passes as an empty
            // string.
            if (v == null) v = missingValuePlaceholder;
            paddedValues[i] = TextUtils.padRight(v, ' ', columnWidths[i]);
        }
        return paddedValues;
    }
}
