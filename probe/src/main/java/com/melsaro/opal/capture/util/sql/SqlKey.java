/*
 * Base for the key builders. getKey selects how much of a SQL statement to keep: its first word, a
 * subclass-built key without literals, or the statement unchanged, then truncates to an optional
 * limit ending in "...". The public constructor loads an uppercase keyword list from a file or
 * classpath resource and hands it to the subclass through the abstract setKeywords(Collection).
 * main times getIgnoreLiteralsKey over statements read from a URL.
 */
package com.melsaro.opal.capture.util.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The mode values 2, 3 and 4 equal MethodSQLArgument's QUERY_KEYWORD_ONLY, FULL_QUERY and
 * ORIGINAL_QUERY, which that class passes straight to getKey.
 */
public abstract class SqlKey {
    /**
     * Mode that causes only the leading keyword of the given SQL query to be
     * used.
     */
    public static final int FIRST_TOKEN = 2;
    /**
     * Mode that causes quoted strings and numbers to be stripped from the
     * given SQL query before being used.
     */
    public static final int IGNORE_LITERALS = 3;
    /**
     * Mode that causes the SQL query to be used exactly as passed.
     */
    public static final int FULL = 4;

    /**
     * Load failures are printed and ignored, leaving the subclass with no keywords, so identifiers
     * keep their original case.
     */
    private void setKeywordsIgnoreIOException(String filename) {
        try {
            setKeywords(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setKeywords(String filename) throws IOException {
        File file = new File(filename);
        // Absolute paths and files found relative to the working directory are read from disk; a
        // missing absolute path makes FileReader throw FileNotFoundException instead of falling
        // back to the classpath.
        if (file.isAbsolute() || file.exists()) {
            setKeywords(new BufferedReader(new FileReader(file)));
            return;
        }

        ClassLoader cl = getClass().getClassLoader();
        InputStream in = cl.getResourceAsStream(filename);
        // A bare name is looked up at the classpath root, then in this package's resource folder.
        if (in == null) {
            in = cl.getResourceAsStream("com/melsaro/opal/capture/util/sql/" + filename);
        }

        if (in == null) {
            throw new FileNotFoundException('"' + filename
                    + "\" (Cannot find the file specified neither in working directory"
                    + " nor via classloader)");
        }

        setKeywords(new BufferedReader(new InputStreamReader(in)));
    }

    private void setKeywords(BufferedReader in) throws IOException {
        List keywordList = new ArrayList();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            // Blank lines and lines starting with ';' are skipped; the rest split on spaces, tabs,
            // commas, semicolons and colons, so "select, from;where" gives SELECT, FROM and WHERE.
            if (line.length() == 0 || line.startsWith(";")) {
                continue;
            }
            StringTokenizer tok = new StringTokenizer(line, " \t\r\n,;:");
            while (tok.hasMoreTokens()) {
                keywordList.add(tok.nextToken().toUpperCase());
            }
        }

        setKeywords(keywordList);
    }

    abstract void setKeywords(Collection keywords);

    public String getKey(String sql, int mode) throws Exception {
        return getKey(sql, mode, 0);
    }

    public String getKey(String sql, int mode, int limit) throws Exception {
        // A null statement gives the text "null" in every mode, even an unknown one.
        if (sql == null) {
            return "null";
        }

        String key = null;
        switch (mode) {
            case FIRST_TOKEN:
                key = getFirstTokenKey(sql);
                break;
            case IGNORE_LITERALS:
                key = getIgnoreLiteralsKey(sql);
                break;
            case FULL:
                key = sql;
                break;
            default:
                throw new Exception("Unknown mode: " + mode);
        }

        // Three characters are reserved for "...": limit 10 on a 15-character key keeps 7
        // characters plus "...". A limit under 3 still appends "...", so limit 2 gives "...", one
        // over the limit.
        if (limit > 0 && key.length() > limit) {
            if ((limit -= 3) < 0) {
                limit = 0;
            }

            key = key.substring(0, limit) + "...";
        }

        return key;
    }

    private String getFirstTokenKey(String sql) {
        StringTokenizer t = new StringTokenizer(sql, " \t\n\r");
        // A statement of only whitespace makes nextToken throw NoSuchElementException, which
        // getKey passes on; a first word starting with '{', as in JDBC escape syntax {call
        // proc(?)}, is reported as "Stored Procedure".
        String firstToken = t.nextToken();

        if (firstToken.charAt(0) == '{')
            return "Stored Procedure";

        return firstToken.toUpperCase();

    }

    abstract String getIgnoreLiteralsKey(String sql) throws Exception, MalformedSQLQueryException;

    public static void main(String[] args) {
        try {
            URL url = new URL(args[0]);
            // Arguments: URL of the statements (one per line), count of timed passes, and "true"
            // to use FasterSqlKey instead of LegacySqlKey.
            boolean useFasterKey = args[2].equals("true");
            InputStream in = url.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String s;
            ArrayList list = new ArrayList();
            while ((s = br.readLine()) != null)
                list.add(s);

            String[] elements = new String[list.size()];
            elements = (String[]) list.toArray(elements);

            SqlKey sKey;

            if (useFasterKey) {
                sKey = new FasterSqlKey();
            } else {
                sKey = new LegacySqlKey();
            }

            String element;
            int loops = Integer.parseInt(args[1]);
            // 20000 untimed warm-up passes over all statements run before timing starts.
            for (int j = 0; j < 20000; ++j)
                for (int i = 0; i < elements.length; i++) {
                    element = elements[i];
                    sKey.getIgnoreLiteralsKey(element);
                }

            System.out.println("Finished warm up.");
            long startTime = System.currentTimeMillis();
            // Counts down through 0, so loops + 1 passes are timed.
            for (; loops >= 0; --loops)
                for (int i = 0; i < elements.length; i++) {
                    element = elements[i];
                    sKey.getIgnoreLiteralsKey(element);
                }

            long endTime = System.currentTimeMillis();
            System.out.println(new StringBuffer().append("Total: ").append(endTime - startTime).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    SqlKey(boolean loadKeywords) {
        // setKeywords runs from here, before the subclass constructor body; a field initializer on
        // a subclass's keyword field would run afterwards and discard what was loaded.
        if (loadKeywords) {
            // The system property overrides the default keyword file name.
            String filename = System.getProperty("com.melsaro.opal.capture.util.sql.keywordsFile");
            if (filename == null) {
                filename = "SqlKeywords.txt";
            }
            setKeywordsIgnoreIOException(filename);
        }
    }

    public SqlKey() {
        this(true);
    }
}
