/*
 * Checked exception for a SQL statement the key builders could not tokenize, keeping the
 * underlying exception. Its message comes either from an ANTLR mismatched-character error, naming
 * the expected and found characters, or from the nested exception's message followed by the query
 * text. printStackTrace appends the nested trace after its own.
 */
package com.melsaro.opal.capture.util.sql;

import antlr.MismatchedCharException;
import antlr.RecognitionException;
import antlr.TokenStreamRecognitionException;

import java.io.PrintStream;

public class MalformedSQLQueryException extends Exception {
    private Exception nestedException;

    public Exception getNestedException() {
        return nestedException;
    }

    /**
     * For a mismatched character, each character is shown both as its numeric code and as itself;
     * any other recognition error, or none, gets a fixed message.
     */
    private static String message(TokenStreamRecognitionException nested) {
        RecognitionException recog = nested.recog;
        if (recog instanceof MismatchedCharException) {
            MismatchedCharException mce = (MismatchedCharException) recog;
            return new StringBuffer("Expecting ").
                    append(mce.expecting).
                    append("('").
                    append((char) mce.expecting).
                    append("') Found 0x\"").
                    append(mce.foundChar).
                    append("(\"").
                    append((char) mce.foundChar).
                    append("\")").toString();
        }
        return "Failed to parse SQL query";
    }

    /**
     * After this exception's trace, prints the wrapped RecognitionException for token-stream
     * errors (skipped when absent), otherwise the nested exception itself.
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        s.println();
        if (nestedException instanceof TokenStreamRecognitionException) {
            if (((TokenStreamRecognitionException) nestedException).recog != null) {
                ((TokenStreamRecognitionException) nestedException).recog.printStackTrace(s);
            }
        } else if (nestedException != null) {
            nestedException.printStackTrace(s);
        }
    }

    MalformedSQLQueryException(TokenStreamRecognitionException nested) {
        super(message(nested));
        nestedException = nested;
    }

    MalformedSQLQueryException(Exception nested, String query) {
        // The message is the nested message, a space, then the full query text.
        super(new StringBuffer().append(nested.getMessage()).append(" ").append(query).toString());
        nestedException = nested;
    }
}
