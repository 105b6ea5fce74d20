// Stand-in for the reader maker's tag-collection library (com.pribezo.enterpriseTags): written from this program's calls.
package com.pribezo.enterpriseTags.tags;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the *.aln collection files of a directory (the format TagCollectionWriter describes) and
 * registers each with TagCollectionManager, its PATHNAME and FILENAME set to where it was found.
 */
public class TagCollectionReader {

    /** The parent is the caller's window; errors in a file go to System.err, and the file is skipped. */
    public TagCollectionReader(Component parent) {
    }

    /** Files in name order; *.old, other names and files without the header are not collections. A missing directory has none. */
    public void readTagCollections(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".aln")) {
                continue;
            }
            try {
                TagCollection collection = readTagCollection(file);
                if (collection != null) {
                    collection.put("PATHNAME", directory.getPath());
                    collection.put("FILENAME", file.getName());
                    TagCollectionManager.addTagCollection(collection);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Tag collection " + file + " skipped: " + e.getMessage());
            }
        }
    }

    /** One file; null when it doesn't start with the header. */
    static TagCollection readTagCollection(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || !line.replace("\uFEFF", "").trim().equals(TagCollectionWriter.HEADER)) {
                return null;
            }
            TagCollection collection = new TagCollection();
            Map<String, Object> target = collection;
            for (int n = 2; (line = in.readLine()) != null; n++) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals(TagCollectionWriter.RECORD)) {
                    TagInfo tagInfo = new TagInfo();
                    collection.addTagInfo(tagInfo);
                    target = tagInfo;
                    continue;
                }
                int eq = separator(line);
                if (eq < 0) {
                    throw new IOException("line " + n + " is not KEY = value");
                }
                target.put(unescape(line.substring(0, eq).trim()), unescape(line.substring(eq + 1).trim()));
            }
            return collection;
        }
    }

    /** The first '=' not escaped by a backslash, or -1. */
    private static int separator(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '=') {
                return i;
            }
        }
        return -1;
    }

    /** Undoes TagCollectionWriter.escape. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 's': b.append(' '); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    }
                    b.append(n);
                    break;
                default: b.append(n);
            }
        }
        return b.toString();
    }
}
