package engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the game's data files. Each file is UTF-8 text: one entry per line, '|' between the
 * strings of a line, and a blank line between the records of /TaskText.bin.
 */
public final class ResourceLoader {

    /** All whole numbers in the file, in order (records of any length, one per line). */
    public static int[] loadInts(String path) {
        String text = readText(path);
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c == '-' || (c >= '0' && c <= '9')) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                values.addElement(text.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }

    /** One string per line. */
    public static String[] loadTexts(String path) {
        return readLines(path);
    }

    /** One row per line, its strings separated by '|'. */
    public static String[][] loadDialogs(String path) {
        String[] lines = readLines(path);
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = split(lines[i]);
        }
        return rows;
    }

    /** Records separated by blank lines; each line of a record is a row of '|'-separated strings. */
    public static String[][][] loadTaskTexts(String path) {
        String[] lines = readLines(path);
        Vector records = new Vector();
        Vector rows = new Vector();
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].length() == 0) {
                if (rows.size() > 0) {
                    String[][] record = new String[rows.size()][];
                    rows.copyInto(record);
                    records.addElement(record);
                    rows.removeAllElements();
                }
            } else {
                rows.addElement(split(lines[i]));
            }
        }
        String[][][] result = new String[records.size()][][];
        records.copyInto(result);
        return result;
    }

    /** The file's lines without line ends; a last empty line is dropped. */
    private static String[] readLines(String path) {
        String text = readText(path);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('|', start)) >= 0) {
            parts.addElement(line.substring(start, end));
            start = end + 1;
        }
        parts.addElement(line.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The whole resource as a UTF-8 string. */
    private static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }
}
