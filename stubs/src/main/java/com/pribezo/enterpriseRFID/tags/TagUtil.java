// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.tags;

import com.pribezo.enterpriseRFID.util.Converters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes tag lists, one tag per line, into Tag objects: the Text format ("Tag:…, Disc:…, Last:…,
 * Count:…, Ant:…, Proto:…, RSSI:…") and Custom formats given as templates (%i %k %d %t %D %T %r
 * %a %p %s and ${NAME}, anything else literal). Keeps the global custom format and the terse flag.
 * Lines that don't decode are skipped; nothing here throws.
 */
public final class TagUtil {

    /** The Text layout as a template; the custom format until the program sets one. */
    private static final String TEXT_FORMAT =
            "Tag:%i, Disc:%d %t, Last:%D %T, Count:%r, Ant:%a, Proto:%p, RSSI:${RSSI}";

    private static volatile String customFormat = TEXT_FORMAT;
    private static volatile boolean acceptTerse;
    private static volatile Template cached;

    private TagUtil() {
    }

    /** The format that Custom tag lists (tag list replies and streams) are decoded with. */
    public static void setCustomFormatString(String format) {
        customFormat = format;
    }

    public static String getCustomFormatString() {
        return customFormat;
    }

    /** true: accept lines that lack trailing fields of the format (handheld streams). */
    public static void setAcceptTerseFormat(boolean accept) {
        acceptTerse = accept;
    }

    /** A Text format tag list; null when it holds no tags ("(No Tags)"). */
    public static Tag[] decodeTagList(String reply) {
        List<Tag> tags = new ArrayList<>();
        for (String line : lines(reply)) {
            try {
                // "Key:Value" fields separated by commas; the first ':' ends the key.
                Map<String, String> values = new HashMap<>();
                for (String field : line.split(",")) {
                    int colon = field.indexOf(':');
                    if (colon > 0) {
                        textField(values, field.substring(0, colon).trim(), field.substring(colon + 1).trim());
                    }
                }
                add(tags, values);
            } catch (RuntimeException e) {
                // not a tag line
            }
        }
        return tags.isEmpty() ? null : tags.toArray(new Tag[0]);
    }

    /** A Custom format tag list decoded with the given template; null when no line matches. */
    public static Tag[] decodeCustomTagList(String reply, String format) {
        List<Tag> tags = new ArrayList<>();
        try {
            Template template = template(format == null ? customFormat : format, acceptTerse);
            for (String line : lines(reply)) {
                Matcher m = template.pattern.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                Map<String, String> values = new HashMap<>();
                for (int i = 0; i < template.keys.length; i++) {
                    if (m.group(i + 1) != null) {
                        values.put(template.keys[i], m.group(i + 1).trim());
                    }
                }
                add(tags, values);
            }
        } catch (RuntimeException e) {
            // a bad template or value: keep what decoded
        }
        return tags.isEmpty() ? null : tags.toArray(new Tag[0]);
    }

    // ---- Text fields -> template keys

    private static void textField(Map<String, String> values, String key, String value) {
        String k = key.toUpperCase();
        switch (k) {
            case "TAG": values.put("i", value); break;
            case "DISC": dateTime(values, value, "d", "t"); break;
            case "LAST": dateTime(values, value, "D", "T"); break;
            case "COUNT": values.put("r", value); break;
            case "ANT": values.put("a", value); break;
            case "PROTO": values.put("p", value); break;
            case "VEL": values.put("s", value); break;
            default: values.put("$" + k, value); break;
        }
    }

    private static void dateTime(Map<String, String> values, String value, String dateKey, String timeKey) {
        int space = value.indexOf(' ');
        values.put(dateKey, space < 0 ? value : value.substring(0, space));
        if (space >= 0) {
            values.put(timeKey, value.substring(space + 1).trim());
        }
    }

    // ---- template keys -> Tag

    private static void add(List<Tag> tags, Map<String, String> v) {
        String id = v.containsKey("i") ? v.get("i") : v.get("k");
        if (id == null || id.isEmpty()) {
            return;
        }
        Tag tag = new Tag(id.matches("[0-9A-Fa-f ]+") ? Converters.reformatTagID(id) : id);
        Long disc = time(v.get("d"), v.get("t"));
        Long last = time(v.get("D"), v.get("T"));
        if (disc == null) {
            disc = last;
        }
        if (last == null) {
            last = disc;
        }
        if (disc != null) {
            tag.discoverTime = disc;
            tag.readerDiscoverTime = disc;
            tag.renewTime = last;
        }
        tag.renewCount = toInt(v.get("r"), 1);
        tag.antenna = toInt(v.get("a"), 0);
        tag.transmitAntenna = tag.antenna;
        tag.protocol = toInt(v.get("p"), 2);
        tag.speed = toDouble(v.containsKey("s") ? v.get("s") : v.get("$SPEED"));
        tag.rssi = toDouble(v.get("$RSSI"));
        String dir = v.get("$DIR");
        if (dir != null && !dir.isEmpty()) {
            tag.hasDirection = true;
            tag.direction = dir.startsWith("-") ? -1 : (dir.startsWith("+") ? 1 : Integer.signum(toInt(dir, 0)));
        }
        tag.tagAuth = v.get("$AUTH");
        if (v.get("$G2DATA") != null) {
            tag.g2Data = v.get("$G2DATA");
        }
        for (int i = 0; i < tag.g2Ops.length; i++) {
            tag.g2Ops[i] = v.get(i == 0 ? "$G2OPS" : "$G2OPS" + i);
        }
        tag.start();
        tags.add(tag);
    }

    /** "yyyy/MM/dd" and "HH:mm:ss.SSS" in the default time zone -> epoch ms; null if neither is given. */
    private static Long time(String date, String time) {
        if ((date == null || date.isEmpty()) && (time == null || time.isEmpty())) {
            return null;
        }
        try {
            LocalDate d = LocalDate.now();
            if (date != null && !date.isEmpty()) {
                String[] p = date.split("/");
                d = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            }
            LocalTime t = LocalTime.MIDNIGHT;
            if (time != null && !time.isEmpty()) {
                String[] p = time.split("[:.]");
                int ms = 0;
                if (p.length > 3) {
                    ms = Integer.parseInt((p[3] + "00").substring(0, 3));
                }
                t = LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), ms * 1_000_000);
            }
            return LocalDateTime.of(d, t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int toInt(String s, int dflt) {
        try {
            return s == null || s.isEmpty() ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static double toDouble(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> lines(String reply) {
        List<String> lines = new ArrayList<>();
        if (reply != null) {
            for (String line : reply.split("\r\n|\r|\n")) {
                line = line.replace("\0", "").trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    // ---- the template matcher

    /** A compiled format: one regex group per token, keys[i] names group i+1. */
    private static final class Template {
        final String format;
        final boolean terse;
        final Pattern pattern;
        final String[] keys;

        Template(String format, boolean terse, Pattern pattern, String[] keys) {
            this.format = format;
            this.terse = terse;
            this.pattern = pattern;
            this.keys = keys;
        }
    }

    private static Template template(String format, boolean terse) {
        Template t = cached;
        if (t != null && t.terse == terse && t.format.equals(format)) {
            return t;
        }
        List<String> keys = new ArrayList<>();
        List<String> segments = new ArrayList<>();   // literal before a token + the token's group
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            char next = i + 1 < format.length() ? format.charAt(i + 1) : 0;
            int close = format.indexOf('}', i);
            String key;
            if (c == '%' && next != 0 && "ikdtDTraps".indexOf(next) >= 0) {
                key = String.valueOf(next);
                i++;
            } else if (c == '$' && next == '{' && close > 0) {
                key = "$" + format.substring(i + 2, close).trim().toUpperCase();
                i = close;
            } else {
                literal.append(c);
                continue;
            }
            segments.add(literal(literal) + "(" + tokenRegex(key) + ")");
            keys.add(key);
            literal.setLength(0);
        }
        // Terse: every segment after the first is optional, nested so that only trailing ones go.
        StringBuilder regex = new StringBuilder("\\s*");
        String tail = literal(literal);
        for (int i = 0; i < segments.size(); i++) {
            regex.append(terse && i > 0 ? "(?:" : "").append(segments.get(i));
        }
        regex.append(terse && !segments.isEmpty() ? "(?:" + tail + ")?" : tail);
        for (int i = 1; terse && i < segments.size(); i++) {
            regex.append(")?");
        }
        regex.append("\\s*");
        t = new Template(format, terse, Pattern.compile(regex.toString()), keys.toArray(new String[0]));
        cached = t;
        return t;
    }

    /** Literal text: whitespace runs match any whitespace, the rest exactly. */
    private static String literal(CharSequence text) {
        StringBuilder regex = new StringBuilder();
        for (String part : text.toString().split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)")) {
            if (!part.isEmpty()) {
                regex.append(part.trim().isEmpty() ? "\\s*" : Pattern.quote(part));
            }
        }
        return regex.toString();
    }

    private static String tokenRegex(String key) {
        switch (key) {
            case "i": return "[0-9A-Fa-f][0-9A-Fa-f ]*?";
            case "k": return "[0-9A-Fa-f]+";
            case "d": case "D": return "\\d{4}/\\d{1,2}/\\d{1,2}";
            case "t": case "T": return "\\d{1,2}:\\d{1,2}:\\d{1,2}(?:\\.\\d+)?";
            case "r": case "a": case "p": return "-?\\d+";
            case "s": return "[-+]?[0-9.]+(?:[eE][-+]?\\d+)?";
            default: return ".*?";
        }
    }
}
