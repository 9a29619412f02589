package com.melsaro.opal.capture.util.sql;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.util.MethodArgument;

public class MethodSQLArgument extends MethodArgument {
    /**
     * Mode in which the given SQL query is not used.
     */
    public static final int NO_QUERY = 0x01;
    /**
     * Mode that causes only the leading keyword of the given SQL query to be
     * used.
     */
    public static final int QUERY_KEYWORD_ONLY = 0x02;
    /**
     * Mode that causes quoted strings and numbers to be stripped from the
     * given SQL query before being used.
     */
    public static final int FULL_QUERY = 0x03;
    /**
     * Mode that causes the SQL query to be used exactly as passed.
     */
    public static final int ORIGINAL_QUERY = 0x04;

    private static final Logger LOG = LoggerManager.getLogger(MethodSQLArgument.class);

    private static boolean failedParsing = false;

    private String parsedSQL;

    /**
     * Returns the specified parsing mode of the given SQL query.
     *
     * @param parser the SQL parser.
     * @param sqlParsingMode one of NO_QUERY, QUERY_KEYWORD_ONLY, FULL_QUERY, or
     *        ORIGINAL_QUERY.
     */
    public String getParsedSQL(SqlKey parser, int sqlParsingMode) {
        return getParsedSQL(parser, sqlParsingMode, 0);
    }

    /**
     * Returns the specified parsing mode of the given SQL query.
     *
     * @param parser the SQL parser.
     * @param sqlParsingMode one of NO_QUERY, QUERY_KEYWORD_ONLY, FULL_QUERY, or
     *        ORIGINAL_QUERY.
     * @param maxLen the maximum length of the parsed SQL query.
     */
    public String getParsedSQL(SqlKey parser, int sqlParsingMode, int maxLen) {
        if (parsedSQL == null) {
            String argument = getArgumentInstance();
            switch (sqlParsingMode) {
            case QUERY_KEYWORD_ONLY:
            case FULL_QUERY:
                try {
                    parsedSQL = parser.getKey(argument, sqlParsingMode, maxLen);
                } catch (Exception e) {
                    if (sqlParsingMode == FULL_QUERY) {
                        if (LOG.isEnabledFor(Logger.DEBUG)) {
                            LOG.debug(new StringBuffer("Failed to parse sql query").
                                append(argument).toString(), e);
                        }
                        logFailedParsing(argument, e);
                        try {
                            parsedSQL = new StringBuffer("Malformed ").
                                append(parser.getKey(argument,
                                    QUERY_KEYWORD_ONLY)).toString();
                        } catch (Exception e1) {
                            parsedSQL = "Malformed SQL";
                            LOG.severe(new StringBuffer("Failed to parse sql query (please send this message to Acme support): ").append(argument).toString(),e1);
                        }
                    } else {
                        parsedSQL = "Malformed SQL";
                    }
                }
                break;
            case ORIGINAL_QUERY:
                parsedSQL = argument;
                break;
            }
        }
        return parsedSQL;
    }

    private void logFailedParsing(String sql, Exception e) {
        if (!failedParsing) {
            failedParsing = true;
            LOG.warning(new StringBuffer("Failed to parse sql query. The query may be malformed. This message is logged only once. Look at debug level logs to see all failed queries. (please send this message to Acme support if the query is not malformed): ").append(sql).toString(),e);
        }
    }

    public MethodSQLArgument(String argument) {
        super(argument);
    }
}
