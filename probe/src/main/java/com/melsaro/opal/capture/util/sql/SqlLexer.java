package com.melsaro.opal.capture.util.sql;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

/**
 * The ANTLR 2 lexer of SQL statements used by LegacySqlKey, written by hand
 * on antlr's CharScanner. Token types are those of SqlLexerTokenTypes;
 * white space (WS) and comments (ML_COMMENT) are skipped. A sign or dot
 * followed by a digit starts a NUMBER, as the NUMBER_OR_PLUS_OR_MINUS_OR_DOT
 * rule decides.
 */
public class SqlLexer extends CharScanner implements SqlLexerTokenTypes, TokenStream {

    public SqlLexer(Reader in) {
        super(new CharBuffer(in));
        caseSensitiveLiterals = true;
        setCaseSensitive(true);
        literals = new Hashtable();
    }

    public Token nextToken() throws TokenStreamException {
        for (;;) {
            resetText();
            try {
                int type = mToken();
                if (type == WS || type == ML_COMMENT) {
                    continue;
                }
                if (type == EOF) {
                    uponEOF();
                }
                Token t = makeToken(type);
                t.setText(getText());
                return t;
            } catch (RecognitionException e) {
                throw new TokenStreamRecognitionException(e);
            } catch (CharStreamIOException e) {
                throw new TokenStreamIOException(e.io);
            } catch (CharStreamException e) {
                throw new TokenStreamException(e.getMessage());
            }
        }
    }

    /** matches one token and returns its type */
    private int mToken() throws RecognitionException, CharStreamException {
        char c = LA(1);
        if (c == EOF_CHAR) {
            return EOF;
        }
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (c == '\n') {
                    newline();
                }
                consume();
                c = LA(1);
            }
            return WS;
        }
        if (isIdentifierStart(c)) {
            do {
                consume();
            } while (isIdentifierStart(LA(1)) || isDigit(LA(1)));
            return IDENTIFIER;
        }
        if (isDigit(c) || ((c == '.' || c == '+' || c == '-')
                && (isDigit(LA(2)) || (c != '.' && LA(2) == '.' && isDigit(LA(3)))))) {
            mNumber();
            return NUMBER;
        }
        switch (c) {
            case '\'':
                mQuoted('\'');
                return QUOTED_STRING;
            case '"':
                mQuoted('"');
                return QUOTED_IDENTIFIER;
            case '/':
                consume();
                if (LA(1) == '*') {
                    mComment();
                    return ML_COMMENT;
                }
                return DIVIDE;
            case '<':
                consume();
                if (LA(1) == '>') {
                    consume();
                    return NEQ1;
                }
                if (LA(1) == '=') {
                    consume();
                    return LE;
                }
                return LT;
            case '>':
                consume();
                if (LA(1) == '=') {
                    consume();
                    return GE;
                }
                return GT;
            case '!':
                consume();
                match('=');
                return NEQ;
            default:
                break;
        }
        int type = singleCharType(c);
        if (type < 0) {
            throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
        }
        consume();
        return type;
    }

    private static int singleCharType(char c) {
        switch (c) {
            case '.': return DOT;
            case ':': return COLON;
            case ';': return SEMI;
            case '?': return QUESTION;
            case ',': return COMMA;
            case '*': return ASTERISK;
            case '@': return AT_SIGN;
            case '(': return OPEN_PAREN;
            case ')': return CLOSE_PAREN;
            case '{': return OPEN_CURLY_BRACE;
            case '}': return CLOSE_CURLY_BRACE;
            case '[': return OPEN_SQUARE_BRACKET;
            case ']': return CLOSE_SQUARE_BRACKET;
            case '+': return PLUS;
            case '-': return MINUS;
            case '%': return MOD;
            case '|': return VERTBAR;
            case '=': return EQ;
            default: return -1;
        }
    }

    /** [sign] digits [. digits] [e [sign] digits], or [sign] . digits ... */
    private void mNumber() throws RecognitionException, CharStreamException {
        if (LA(1) == '+' || LA(1) == '-') {
            consume();
        }
        while (isDigit(LA(1))) {
            consume();
        }
        if (LA(1) == '.' && isDigit(LA(2))) {
            consume();
            while (isDigit(LA(1))) {
                consume();
            }
        }
        if ((LA(1) == 'e' || LA(1) == 'E')
                && (isDigit(LA(2)) || ((LA(2) == '+' || LA(2) == '-') && isDigit(LA(3))))) {
            consume();
            if (LA(1) == '+' || LA(1) == '-') {
                consume();
            }
            while (isDigit(LA(1))) {
                consume();
            }
        }
    }

    /** a quoted string or identifier; a doubled quote stands for one */
    private void mQuoted(char quote) throws RecognitionException, CharStreamException {
        match(quote);
        for (;;) {
            char c = LA(1);
            if (c == EOF_CHAR) {
                throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
            }
            if (c == '\n') {
                newline();
            }
            consume();
            if (c == quote) {
                if (LA(1) != quote) {
                    return;
                }
                consume();
            }
        }
    }

    /** the rest of a slash-star comment, the slash already consumed */
    private void mComment() throws RecognitionException, CharStreamException {
        match('*');
        while (!(LA(1) == '*' && LA(2) == '/')) {
            if (LA(1) == EOF_CHAR) {
                throw new NoViableAltForCharException(EOF_CHAR, getFilename(), getLine(), getColumn());
            }
            if (LA(1) == '\n') {
                newline();
            }
            consume();
        }
        consume();
        consume();
    }

    private static boolean isIdentifierStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '#' || c == '$'
            || (c >= 0xB2 && c <= 0xFFFE);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
