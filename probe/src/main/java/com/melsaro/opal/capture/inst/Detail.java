/*
 * Holds the per-point detail settings as a bit mask, plus an optional aggregation argument number,
 * argument-processing text and compiled code snippet. The profile constructor reads a point's
 * "code", "code-key" and "detail" entries from a ProfileReader. When the
 * "require.code.security.key" property is true, which is its default here, it checks the snippet
 * against a checksum key. It then turns the comma-separated detail list into mask bits. After
 * construction, add, remove and updateGlobal edit the mask and isEnabled tests it, while
 * validateAggregateArgument checks the chosen argument number against a callee's argument types
 * and only logs the outcome.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileChecksum;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.opal.capture.inst.compile.CodeSnippetCompiler;

import java.util.StringTokenizer;

/**
 * Class Description:
 *      The Detail class provides a central location to store the detail
 *      associated with each instrumentation point and certain other
 *      settings.
 *
 */
public class Detail 
{
    public static final int NONE                = 0x000;        
        
    //Details         
    private static final String AGGREGATE_BY_ARGS_STRING    = "args:";
    /**
     * Profile key whose value is the code snippet; the same word is also accepted after "args:" to
     * name the snippet as the aggregation source.
     */
    public static final String CODE_SNIPPET              = "code";

    public static final String CODE_SNIPPET_KEY             = "code-key";
    /**
     * Prepended to the cleaned snippet before checksumming, so a matching code-key is the checksum
     * of this prefix followed by the code.
     */
    public static final String CODE_SNIPPET_KEY_PREFIX      = "A-";

    private static final String ARGS_STRING                 = "args";
    public static final int ARGS                = 0x001;
        
    public static final int RETURN              = 0x002;
    private static final String RETURN_STRING               = "return";
        
    public static final int CALLER_INFO         = 0x004;
    private static final String CALLER_INFO_STRING          = "caller";

    public static final int DEALLOCATION        = 0x0008;
    private static final String DEALLOCATION_STRING         = "deallocation";
        
    public static final int DISABLED            = 0x0010;
    private static final String DISABLED_STRING             = "disabled";

    public static final int WS_OPERTAION        = 0x0020;
    public static final String WS_OPERATION_STRING          = "ws-operation";

    public static final int OUTBOUND_CALL       = 0x0040;
    public static final String OUTBOUND_STRING              = "outbound";

    /**
     * Covers the low 24 bits, which take in every per-point flag defined above; bits from 24 up,
     * such as DD_DETAIL, fall outside it, and only those bits can be set through updateGlobal.
     */
    public static final int FULL                = 0x00FFFFFF;
    
    public static final int DD_DETAIL           = 0x01000000;
    
    //Members
    private int detailMask;
    /**
     * 1-based argument position used for aggregation, left at 0 when not set;
     * validateAggregateArgument acts only on positive values and reads args[aggregateArgument-1].
     */
    private transient int aggregateArgument;
    /**
     * Text after the second colon of an "args:N:..." detail, kept as written; null when the detail
     * has no such part.
     */
    private transient String argumentProcessing;
    /**
     * Set only when a snippet was present and either passed the key check or the check was turned
     * off; otherwise null.
     */
    private transient CodeSnippetCompiler codeSnippetCompiler;

    /**
     * Equality depends only on the mask; the aggregation number, processing text and snippet are
     * not compared.
     */
    public boolean equals(Object ob) {
        if (ob instanceof Detail) {
            Detail other = (Detail) ob;

            if (other.detailMask != detailMask) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public void add(int detailBits) {
        detailMask |= detailBits;
    }
    
    public void remove(int detailBits) {
        detailMask &= ~detailBits;
    }
    
    /**
     * Keeps only bits outside FULL: updateGlobal(DD_DETAIL | RETURN) adds DD_DETAIL and drops
     * RETURN.
     */
    public void updateGlobal(int detailBits) {
        add(detailBits & ~FULL);
    }
    
    public boolean isEnabled(int detailBit) {
        return (detailMask & detailBit) != 0;
    }
        
    public int getDetailMask() {
        return detailMask;
    }
    
    public CodeSnippetCompiler getCodeSnippet() {
        return codeSnippetCompiler;
    }
    
    public int getAggregateArgument() {
        return aggregateArgument;
    }
        
    public String getArgumentProcessing() {
        return argumentProcessing;
    }

    /**
     * With aggregateArgument 2, a callee taking one argument gets a warning, while one taking
     * three logs the type at args[1]; 0 or a negative value logs nothing.
     */
    public void validateAggregateArgument(Type[] args, MethodData callee) {
        if (aggregateArgument > 0) {
            if (args.length < aggregateArgument) {
                LoggerManager.warning(Detail.class, "Insufficient number of arguments for '" +
                        callee.getHumanReadableFullName() + "' " +
                        "to aggregate by arg #" + aggregateArgument);
            } else {
                LoggerManager.info(Detail.class, "Aggregating calls to '" +
                        callee.getHumanReadableFullName() + "' " +
                        "by arg #" + aggregateArgument +
                        " (compile-time: " + args[aggregateArgument-1] + ")");
            }
        }
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer("mask: ");
        buf.append(detailMask);
        buf.append("   [ ");
        buf.append(Integer.toBinaryString(detailMask));
        buf.append(" ]");

        if (isEnabled(ARGS) && aggregateArgument >= 0) {
            buf.append(" (aggregate by arg# ");
            buf.append(aggregateArgument);
            buf.append(")");
        }
        
        return buf.toString();
    }

    public Detail() {
        detailMask = NONE;
    }
        
    /**
     * The snippet and its key are handled first so that a later "args:code" entry can tell whether
     * a snippet was found.
     */
    public Detail(String name, ProfileReader reader, PropertiesUtil properties) {
        this();
        
        String code = reader.getProfileString(name, CODE_SNIPPET, null);

        if (code != null) {
            code = CodeSnippetCompiler.cleanupCodeString(code);

            boolean validKey = true;

            // The check is on unless the property says otherwise; validKey then starts false and
            // becomes true only if the key matches.
            if (properties.getProperty("require.code.security.key", true)) {
                validKey = false;

                String key = reader.getProfileString(name, CODE_SNIPPET_KEY);

                if (key == null) {
                    LoggerManager.warning(Detail.class, "'" + CODE_SNIPPET_KEY + "' required for point " +
                            name + ", ignoring code snippet.");
                } else {
                    ProfileChecksum codeKey = new ProfileChecksum();
                    // The checksum covers the cleaned code, so the key must be computed from the
                    // text after cleanupCodeString, not from the raw profile value.
                    codeKey.update(CODE_SNIPPET_KEY_PREFIX + code);

                    try {
                        // The key is read as hexadecimal; a non-hex key throws, leaves validKey
                        // false and leads to the warning below.
                        long keyValue = Long.parseLong(key, 16);

                        if (keyValue == codeKey.getValue()) {
                            validKey = true;
                        }
                    } catch (NumberFormatException nfe) {
                        // allow fall through to error message
                    }

                    if (!validKey) {
                        LoggerManager.warning(Detail.class, "Ignoring code snippet for point " +
                                name + ", invalid '" + CODE_SNIPPET_KEY + "' " + key);

                        // Development builds also log the expected checksum in hex.
                        if (Version.isDevelopmentVersion()) {
                            LoggerManager.info(Detail.class, "DEV: " + Long.toHexString(codeKey.getValue()));
                        }
                    }
                }
            }

            if (validKey) {
                codeSnippetCompiler = new CodeSnippetCompiler(code);
            }
        }

        // A missing entry defaults to "none", which adds no bits.
        String detailString = reader.getProfileString(name, "detail", "none");
        detailString = detailString.trim();

        // Only a detail string that is exactly "full", in any case, takes this path; it sets every
        // low-24 bit, including DISABLED, and skips the token parsing below.
        if (detailString.equalsIgnoreCase("full")) {
            detailMask = FULL;
            return;
        }
            
        //we now need to parse the details
        StringTokenizer st = new StringTokenizer(detailString, ",");
        while (st.hasMoreTokens()) {
            String detail = st.nextToken().trim();
            String lowerCaseDetail = detail.toLowerCase();

            if (lowerCaseDetail.equals(RETURN_STRING)) {
                add(RETURN);
            } else if (lowerCaseDetail.equals(CALLER_INFO_STRING)) {
                add(CALLER_INFO);
            } else if (lowerCaseDetail.equals(OUTBOUND_STRING)) {
                add(OUTBOUND_CALL);
            } else if (lowerCaseDetail.equals(DEALLOCATION_STRING)) {
                add(DEALLOCATION);
            } else if (lowerCaseDetail.equals(ARGS_STRING)) {
                add(ARGS);
            } else if (lowerCaseDetail.startsWith(AGGREGATE_BY_ARGS_STRING)) {
                // The argument text comes from the original token, not the lowercased one, so its
                // case is kept.
                String argNo = detail.substring(AGGREGATE_BY_ARGS_STRING.length());

                // "args:code" selects the snippet as the aggregation source; it adds no bit and
                // only warns when no code entry exists.
                if (argNo.equals(CODE_SNIPPET)) {
                    if (code == null) {
                        LoggerManager.warning(Detail.class, AGGREGATE_BY_ARGS_STRING +
                                " specified '" + CODE_SNIPPET + "', " +
                                "but no code property was found " + "for [" + name + "]");
                    }
                } else {
                    // For "args:2:trim", argNo is "2:trim", indexOf gives 1 and the start is 2, so
                    // argumentProcessing becomes "trim" and argNo becomes "2"; without a colon the
                    // start is 0 and both are left alone.
                    int argumentProcessingStart = argNo.indexOf(":")+1;
                        
                    if (argumentProcessingStart > 0) {
                        argumentProcessing = argNo.substring(argumentProcessingStart);
                        argNo = argNo.substring(0, argumentProcessingStart-1);
                    }
                    
                    try {
                        aggregateArgument = Integer.parseInt(argNo);
                    } catch (NumberFormatException nfe) {
                        LoggerManager.warning(Detail.class, "Malformed detail '"
                                + detail + "' unable " + "to parse argument number.");
                    }

                    // A non-negative number also turns on ARGS, so "args:2" needs no separate
                    // "args" entry.
                    if (aggregateArgument < 0) {
                        LoggerManager.warning(Detail.class, "Malformed detail '"
                                + detail + "' argument " + "number out of range.  " + "(Must be a integer >= 0)");
                    } else {
                        add(ARGS);
                    }
                }
            } else if (lowerCaseDetail.equals(DISABLED_STRING)) {
                add(DISABLED);
            } else if (lowerCaseDetail.equals(WS_OPERATION_STRING)){
                add(WS_OPERTAION);
            } else if (detail.equals("none")) {
                // nothing to add
            } else {
                // Unrecognised tokens are logged and skipped; parsing continues with the next
                // token.
                LoggerManager.warning(Detail.class, "Unknown detail: '" + detail + "'");
            }
        }
    }

    /**
     * Copies field values only; the new Detail shares the same CodeSnippetCompiler object.
     */
    public Detail(Detail otherDetail)
    {
        this.detailMask = otherDetail.detailMask;
        this.aggregateArgument = otherDetail.aggregateArgument;
        this.argumentProcessing = otherDetail.argumentProcessing;
        this.codeSnippetCompiler = otherDetail.codeSnippetCompiler;
    }
    
    /**
     * The given bits are OR-ed onto the copied mask, so bits from the source are never cleared
     * here.
     */
    public Detail(Detail otherDetail, int detailMask) {
        this(otherDetail);
        this.detailMask |= detailMask;
    }
}
