package com.melsaro.opal.capture.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** SQL statement keys: literals replaced, IN-lists folded, keywords from SqlKeywords.txt upper-cased. */
public class SqlKeyTest {

    private static final String SQL =
        "select name, age from people where id = 42 and name in ('a', 'b', 'c') and x = -1.5e3";

    @Test
    public void ignoreLiteralsKeyOfBothParsers() throws Exception {
        SqlKey faster = new FasterSqlKey();
        SqlKey legacy = new LegacySqlKey();
        assertEquals("SELECT name , age FROM people WHERE id = ? AND name IN ( ? , ) AND x = ?",
            faster.getKey(SQL, SqlKey.IGNORE_LITERALS));
        assertEquals("SELECT name , age FROM people WHERE id = ? AND name IN ( ? , ? , ? ) AND x = ?",
            legacy.getKey(SQL, SqlKey.IGNORE_LITERALS));
        // FasterSqlKey gives IN-lists of any length one key
        assertEquals(faster.getKey("delete from t where k in (1, 2)", SqlKey.IGNORE_LITERALS),
            faster.getKey("DELETE FROM t WHERE k IN (7,8,9,10)", SqlKey.IGNORE_LITERALS));
        // the ANTLR lexer: doubled quotes, comments, two-character operators
        assertEquals("UPDATE t SET a = ? WHERE b IN ( ? ) AND c <> ? AND d >= ?",
            legacy.getKey("update t set a = 'it''s' where b in (1) /* note */ and c <> 3 and d >= 'x'",
                SqlKey.IGNORE_LITERALS));
    }

    @Test
    public void parsingModesAsTheSinksApplyThemToStatementArguments() {
        SqlKey key = new LegacySqlKey();
        assertNull(new MethodSQLArgument(SQL).getParsedSQL(key, MethodSQLArgument.NO_QUERY));
        assertEquals("SELECT", new MethodSQLArgument(SQL).getParsedSQL(key, MethodSQLArgument.QUERY_KEYWORD_ONLY));
        assertEquals("Stored Procedure",
            new MethodSQLArgument("{call proc(?)}").getParsedSQL(key, MethodSQLArgument.QUERY_KEYWORD_ONLY));
        assertEquals(SQL, new MethodSQLArgument(SQL).getParsedSQL(key, MethodSQLArgument.ORIGINAL_QUERY));
        assertEquals("SELECT name , age...", new MethodSQLArgument(SQL).getParsedSQL(key, MethodSQLArgument.FULL_QUERY, 20));
        assertEquals("Malformed SELECT",
            new MethodSQLArgument("select 'unterminated").getParsedSQL(key, MethodSQLArgument.FULL_QUERY));
    }
}
