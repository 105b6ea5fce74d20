// Stand-in for the reader maker's tag-collection library (com.pribezo.enterpriseTags): written from this program's calls.
package com.pribezo.enterpriseTags.tags;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a collection to new File(PATHNAME, FILENAME), in UTF-8:
 * <pre>
 * # RFID Gateway tag collection
 * NAME = Shelf 1
 * PERSIST-TIME = 5000
 *
 * [TAG]
 * TAGID = E200 3411 B802 0115
 * IMAGE = box.gif
 * </pre>
 * The header line, then the collection's properties (NAME first, the rest sorted; PATHNAME and FILENAME
 * are not written: the reader sets them from where the file is), then per record a [TAG] line and its
 * KEY = value lines (TAGID first). Escapes in keys and values: \\ \n \r \t \= \s (a space at either end),
 * \\uXXXX (other control characters), and \# \[ at the start of a key. TagCollectionReader undoes them.
 */
public class TagCollectionWriter {

    static final String HEADER = "# RFID Gateway tag collection";
    static final String RECORD = "[TAG]";

    public TagCollectionWriter() {
    }

    public void writeTagCollection(TagCollection collection) throws Exception {
        Object pathname = collection.get("PATHNAME");
        Object filename = collection.get("FILENAME");
        if (filename == null) {
            throw new IOException("The tag collection \"" + collection + "\" has no FILENAME");
        }
        File file = new File(pathname == null ? null : pathname.toString(), filename.toString());
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        TreeMap<String, Object> properties = copy(collection);
        properties.remove("PATHNAME");
        properties.remove("FILENAME");
        append(out, properties, "NAME");
        for (int i = 0; i < collection.getTagInfoCount(); i++) {
            out.append('\n').append(RECORD).append('\n');
            append(out, copy(collection.getTagInfo(i)), "TAGID");
        }
        // Write a temporary file beside it, then put it in place
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create the directory " + parent);
        }
        Path tmp = new File(file.getPath() + ".tmp").toPath();
        Files.write(tmp, out.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static TreeMap<String, Object> copy(Map<String, Object> map) {
        synchronized (map) {
            return new TreeMap<>(map);
        }
    }

    /** KEY = value lines, the first key before the others. */
    private static void append(StringBuilder out, TreeMap<String, Object> entries, String first) {
        Object value = entries.remove(first);
        if (value != null) {
            out.append(escape(first, true)).append(" = ").append(escape(value.toString(), false)).append('\n');
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            out.append(escape(e.getKey(), true)).append(" = ").append(escape(e.getValue().toString(), false)).append('\n');
        }
    }

    static String escape(String s, boolean key) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '=': b.append("\\="); break;
                case ' ': b.append(i == 0 || i == s.length() - 1 ? "\\s" : " "); break;
                case '#': case '[': b.append(key && i == 0 ? "\\" : "").append(c); break;
                default: b.append(c < ' ' || c == 0x7f ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return b.toString();
    }
}
