/*
 * Turns a SQL statement into a key that groups statements differing only in literal values. Tokens
 * from FasterSqlLexer are joined with single spaces, quoted strings and numbers become '?',
 * identifiers found in the keyword set are uppercased, and whitespace tokens are dropped. A
 * comma-separated run of literals or '?' placeholders collapses to its first element, so IN (1, 2,
 * 3) and IN (4, 5) both give IN ( ? , ). Keywords arrive through setKeywords, which the SqlKey
 * constructor may call before any key is built.
 */
package com.melsaro.opal.capture.util.sql;

import java.util.Collection;
import java.util.TreeSet;

public class FasterSqlKey extends SqlKey {
    private FasterSqlLexer lexer;
    private TreeSet keywords;

    String getIgnoreLiteralsKey(String sql) throws Exception, MalformedSQLQueryException {
        if (lexer == null) {
            lexer = new FasterSqlLexer();
        }

        SortOfStringBuffer out = new SortOfStringBuffer(sql.length() + 2);
        FasterSqlLexer.TokenDetails t = new FasterSqlLexer.TokenDetails(sql);
        FasterSqlLexer.Pointer p = new FasterSqlLexer.Pointer();
        // 1: after a placeholder, 2: after a placeholder and a comma;
        // in state 2 further placeholders and commas are dropped
        int comma_state = 0;

        try {
            while (true) {
                // getToken fills t with the next token's type and bounds in sql and advances p
                // past it; an unterminated quote makes the lexer read past the end, which surfaces
                // as the StringIndexOutOfBoundsException caught below.
                lexer.getToken(t, p);

                switch (t.tokenType) {
                    case FasterSqlLexer.QUOTED_STRING:
                    case FasterSqlLexer.NUMBER: {
                        if (comma_state != 2) {
                            out.append("? ");
                            comma_state = 1;
                        }

                        break;
                    }

                    case FasterSqlLexer.WHITESPACES: {
                        break;
                    }

                    case FasterSqlLexer.IDENTIFIER: {
                        comma_state = 0;

                        // The lookup passes the TokenDetails itself, so the TreeSet's comparator
                        // set up in setKeywords does the matching; with no keywords loaded,
                        // identifiers keep their original case.
                        if (keywords != null && keywords.contains(t)) {
                            out.appendUpperCase(sql, t.tokenBegin, t.tokenEnd).append(' ');
                        } else {
                            out.append(sql, t.tokenBegin, t.tokenEnd).append(' ');
                        }

                        break;
                    }

                    case FasterSqlLexer.EOF: {
                        // Every appended token ends with a space, so the last character is always
                        // a separator to drop; empty input gives an empty key.
                        if (out.length() > 0) {
                            out.setLenth(out.length() - 1);
                        }

                        return out.toString();
                    }

                    case FasterSqlLexer.SIGNS: {
                        char c = sql.charAt(t.tokenBegin);

                        if (comma_state == 2) {
                            if (c == '?' || c == ',') {
                                break;
                            }

                            // Any other sign ends the run, e.g. the closing ')' of a collapsed
                            // list is written and the state returns to 0.
                            comma_state = 0;
                        } else if (comma_state == 1) {
                            if (c == ',') {
                                comma_state = 2;
                            }
                        } else if (c == '?') {
                            comma_state = 1;
                        }

                        out.append(sql.substring(t.tokenBegin, t.tokenEnd)).append(' ');
                        break;
                    }

                    default: {
                        // Quoted identifiers and comparison operators also end a run, so in a = 1
                        // the literal after '=' is still written.
                        comma_state = 0;
                        out.append(sql.substring(t.tokenBegin, t.tokenEnd)).append(' ');
                        break;
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw new MalformedSQLQueryException(e, sql);
        }
    }

    void setKeywords(Collection c) {
        // The TreeSet is ordered by TokenStringIgnoreCaseComparator so getIgnoreLiteralsKey can
        // probe it with a TokenDetails and no substring.
        TreeSet keywords = new TreeSet(new TokenStringIgnoreCaseComparator());
        keywords.addAll(c);
        this.keywords = keywords;
    }
}
