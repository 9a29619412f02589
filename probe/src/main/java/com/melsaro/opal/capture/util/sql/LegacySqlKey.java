/*
 * Builds the same kind of literal-free key as FasterSqlKey but with SqlLexer, read through ANTLR's
 * Token interface. Quoted strings and numbers become '?', identifiers listed as keywords are
 * uppercased, and other tokens are copied, each followed by one space. It does not collapse
 * comma-separated literal lists, so IN (1, 2) and IN (1, 2, 3) give different keys.
 */
package com.melsaro.opal.capture.util.sql;

import antlr.Token;
import antlr.TokenStreamRecognitionException;

import java.io.CharArrayReader;
import java.util.Collection;
import java.util.HashSet;

public class LegacySqlKey extends SqlKey {
    private HashSet keywords;

    String getIgnoreLiteralsKey(String sql) throws Exception, MalformedSQLQueryException {
        StringBuffer out = new StringBuffer(sql.length() + 2);
        Token t;
        String lexableSql = sql.replace('\uFFFF', '\uFFFE');
        SqlLexer lexer = new SqlLexer(new CharArrayReader(lexableSql.toCharArray()));

        try {
            for (t = lexer.nextToken(); t.getType() != SqlLexerTokenTypes.EOF; t = lexer.nextToken()) {
                switch (t.getType()) {
                    case SqlLexerTokenTypes.IDENTIFIER:
                        String text = t.getText();
                        if (keywords != null) {
                            String upper = text.toUpperCase();
                            // Keywords are held in uppercase (the array constructor and SqlKey's
                            // file loader both uppercase them), so the identifier is uppercased
                            // before the lookup.
                            if (keywords.contains(upper)) {
                                out.append(new StringBuffer().append(upper).append(" ").toString());
                                break;
                            }
                        }
                        out.append(new StringBuffer().append(text).append(" ").toString());
                        break;
                    case SqlLexerTokenTypes.QUOTED_STRING:
                    case SqlLexerTokenTypes.NUMBER:
                        out.append("? ");
                        break;
                    default:
                        out.append(new StringBuffer().append(t.getText()).append(" ").toString());
                        break;
                }
            }
        } catch (TokenStreamRecognitionException e) {
            // Only token-stream recognition errors are wrapped; other exceptions pass through to
            // getKey's caller.
            throw new MalformedSQLQueryException(e);
        }
        // Drops the trailing separator space; an empty token stream gives an empty key.
        if (out.length() > 0) {
            out.deleteCharAt(out.length() - 1);
        }
        return out.toString();
    }

    void setKeywords(Collection c) {
        keywords = new HashSet(c);
    }

    LegacySqlKey(String[] keywordArray) {
        // Uses the given keywords and skips loading the keyword file.
        super(false);

        keywords = new HashSet(keywordArray.length);

        for (int i = 0; i < keywordArray.length; i++) {
            keywords.add(keywordArray[i].toUpperCase());

        }
    }

    public LegacySqlKey() {
    }
}
