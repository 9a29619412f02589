package com.melsaro.diagnostics.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads an INI-style profile such as a points file: <code>[section]</code> headers followed by
 * <code>key = value</code> lines. Section and key names are matched without regard to case; a
 * value is everything after the first '=', trimmed, taken as it is (so regular expressions such as
 * <code>!.*</code> and descriptors with ';' or '=' survive). A line ending in a backslash goes on
 * in the next line (the lines are joined with a newline). Lines starting with '#' or ';' are
 * comments. A key given twice, or in a repeated section, keeps its last value.
 */
public class ProfileReader {

    /** lower-cased section name -> Map of lower-cased key -> value */
    private final Map sections = new HashMap();
    private final List sectionNames = new ArrayList();

    public ProfileReader(BufferedReader reader) throws IOException {
        Map section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            while (line.endsWith("\\")) {
                String next = reader.readLine();
                line = line.substring(0, line.length() - 1);
                if (next == null)
                    break;
                line = line + "\n" + next.trim();
            }
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = (Map) sections.get(name.toLowerCase());
                if (section == null) {
                    section = new HashMap();
                    sections.put(name.toLowerCase(), section);
                    sectionNames.add(name);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section != null && eq > 0)
                section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
        }
    }

    /** The section names in the order they first appear. */
    public String[] getSectionNames() {
        return (String[]) sectionNames.toArray(new String[sectionNames.size()]);
    }

    /** The value, or null if the section or key is absent. */
    public String getProfileString(String section, String key) {
        Map keys = (Map) sections.get(section.toLowerCase());
        return keys == null ? null : (String) keys.get(key.toLowerCase());
    }

    public String getProfileString(String section, String key, String def) {
        String value = getProfileString(section, key);
        return value == null ? def : value;
    }

    /** A comma-separated value as trimmed, non-empty items; <code>def</code> if absent. */
    public String[] getProfileStringList(String section, String key, String[] def) {
        String value = getProfileString(section, key);
        if (value == null)
            return def;
        List items = new ArrayList();
        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0)
                items.add(item);
        }
        return (String[]) items.toArray(new String[items.size()]);
    }

    /** A decimal value; <code>def</code> if absent or not a number. */
    public long getProfileLong(String section, String key, long def) {
        String value = getProfileString(section, key);
        if (value == null)
            return def;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
