package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Provides additional functionality above java.util.Properties:
 * <ul><li>Property loading and saving using 1 call</li>
 * <li>Retrieval of integers, booleans, and doubles property values using single call</li>
 * <li>Property expansion (variable substitution using ${<i>variable</i>} syntax</li>
 * <li>Save back out to file using the same format as the input file (including
 * formatting and comments)</li>
 * <li>Customized resolution scopes</li></ul>
 */
public class PropertiesUtil extends Properties {

    private static final String UTIL_CAT = "com.melsaro.opal.util";
    /** Interface for property resolution */
    public static interface IResolver
    {
        /**
         * Retrieve the value associated with the given property
         * 
         * @param property The name of the property to retreive
         * @param defaultValue The default value if the property cannot be obtained
         * @return The property value or the default if the property cannot be obtained (or is null)
         */
        String getValue (String property, String defaultValue);
    }

    /**
     * Replaces the logger with one obtained from the given factory.
     */
    public void setLogFactory(LogFactory logFactory) {
        logger = logFactory.getLog(UTIL_CAT);
    }

    public Object clone()
    {
        PropertiesUtil ret = (PropertiesUtil) super.clone();

        /*
         * Replace the defaultResolver of the copy so that it points to the copy.
         */
        IResolver[] resolvers =
        {
            new PropertiesUtilResolver(ret),
            systemResolver
        };

        ret.defaultResolver =
            new CompositeResolver(resolvers);

        return ret;
    }

    /**
     * Inserts the specified property into this instance.<br>
     * It is preferable to insert all property data using this method rather than "inheriting" the
     * setProperty(...) method so as to trim all string properties -- leaving this as a issue to be dealt
     * with at the implementation level undermines the intent of leveraging the Properties base class.
     * @param key The property key to store the value under.
     * @param property The property value.
     * @return The current property value if the key already exists.
     */
    public Object put(Object key, Object property)
    {
        if (property instanceof String)
        {
            property = ((String) property).trim();
        }
        return (super.put(key, property));
    }

    public Object putList(Object key, List list)
    {
        String value = StringHelper.listToDelimitedString(list);
        return put(key, value);
    }

    public String[] getPropertyList(String key, String[] def)
    {
        return getPropertyList(key, def, ",");
    }

    public String[] getPropertyList(String key, String[] def, String delimiter)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        return StringHelper.tokenizeString(val, delimiter);
    }

    public int[] getPropertyList(String key, int[] def)
    {
        return getPropertyList(key, def, ",");
    }

    public int[] getPropertyList(String key, int[] def, String delimiter)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        String[] vals = StringHelper.tokenizeString(val, delimiter);
        int[] ret = new int[vals.length];
        for (int i = 0; i < vals.length; i++)
        {
            try
            {
                ret[i] = Integer.parseInt(vals[i]);
            }
            catch (NumberFormatException nfe)
            {
                logger.warning("Malformed property value [" + val + "] for key '" + key + "'", nfe);
                ret[i] = 0;
            }
        }

        return ret;
    }

    public List getPropertyArrayList(String key, List def)
    {
        List returnValue = null;
        String val = getProperty(key, null);
        if (val != null)
        {
            returnValue = StringHelper.delimitedStringToList(val);
        }

        if (returnValue == null)
        {
            returnValue = def;
        }
        return returnValue;
    }

    public String getPropertyEnum(String key, String[] possible_values, String defaultValue)
    {
        String actual = getProperty(key, defaultValue);
        List possibleList = Arrays.asList(possible_values);
        if (possibleList.contains(actual))
        {
            return actual;
        }
        logger.warning("Malformed property value [" + actual + "] for key '" + key + "' (must be one of " + possibleList + " ) using default of " + defaultValue);
        return defaultValue;
    }

    public long getTimestampProperty(String key, long def)
    {
        String val = getProperty(key, null);
        if ((val != null) && (val.length() != 0))
        {
            int start = 0;
            int length = val.length();
            while ((start < length) && Character.isLetter(val.charAt(start)))
            {
                start++;
            }
            if (start >= length)
            {
                return def;
            }

            String units = val.substring(0, start);
            String number = val.substring(start);

            if (units.length() == 0)
            {
                logger.warning("Unknown timestamp units [" + units + "] for key '" + key + "' using default of " + def);
                return def;
            }

            /* units not null;  check for defined units */
            try // to look for some error with a format exception
            {
                long ret = 0;
                if (units.equalsIgnoreCase("T"))
                {
                    Date date = null;
                    DateFormat defaultFormat = null;
                    DateFormat otherFormat = null;
                    try
                    {
                        defaultFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                        date = defaultFormat.parse(number);
                    }
                    catch (ParseException pe)
                    {
                        // Not interested in it
                    }
                    if (date == null)
                    {
                        try
                        {
                            otherFormat = new SimpleDateFormat("yyyyMMddhh:mm");
                            date = otherFormat.parse(number);
                        }
                        catch (ParseException pe)
                        {
                            logger.warning("Unknown date format [" + number + "] for key '" + key + "' using default of " + def);
                            return def;
                        }
                    }

                    ret = date.getTime();
                }
                else
                {
                    ret = Long.parseLong(number);

                    if (units.equalsIgnoreCase("d"))
                    {
                        ret = System.currentTimeMillis() + (ret * TimeDurationConverter.CONV_DAYS);
                    }
                    else if (units.equalsIgnoreCase("h"))
                    {
                        ret = System.currentTimeMillis() + (ret * TimeDurationConverter.CONV_HOURS);
                    }
                    else if (units.equalsIgnoreCase("m"))
                    {
                        ret = System.currentTimeMillis() + (ret * TimeDurationConverter.CONV_MINUTES);
                    }
                    else if (units.equalsIgnoreCase("s"))
                    {
                        ret = System.currentTimeMillis() + (ret * TimeDurationConverter.CONV_SECONDS);
                    }
                    else
                    {
                        logger.warning("Unknown time units [" + units + "] for key '" + key + "' using default of " + def);
                        return def;
                    }
                }
                return ret;
            }
            catch (NumberFormatException nfe)
            {
                logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
            }
        }
        return def;
    }

    /**
     * @copy TimeDurationConverter.getTimeInMillis(String, long)
     */
    public long getTimeDurationProperty(String key, long def) {
        long ret;
        try {
            ret = TimeDurationConverter.getTimeInMillis(getProperty(key, null), def);
        }
        catch (IllegalArgumentException iae)
        {
            ret = def;
            logger.warning(iae.getMessage() + " for key '" + key + "' using default of " + def);
        }
        return ret;
    }

    /**
     * Retrieves requested property and converts it to an integer,
     * if the property is in a different format or does not exist
     * the default value is returned.
     * @param key The property key.
     * @param def The default integer value.
     * @return The property integer value.
     */
    public int getProperty(String key, int def)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        try
        {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException nfe)
        {
            logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
            return def;
        }
    }

    public long getProperty(String key, long def)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        try
        {
            return Long.parseLong(val);
        }
        catch (NumberFormatException nfe)
        {
            logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
            return def;
        }
    }

    public boolean getProperty(String key, boolean def)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        try
        {
            return Boolean.valueOf(val).booleanValue();
        }
        catch (NumberFormatException nfe)
        {
            logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
            return def;
        }
    }

    public double getProperty(String key, double def)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        try
        {
            return Double.parseDouble(val);
        }
        catch (NumberFormatException nfe)
        {
            logger.warning("Malformed property value [" + val + "] for key '" + key + "' -> using default of " + def, nfe);
            return def;
        }
    }

    public String getResolvedProperty(String key, String def, IResolver resolver)
    {
        String value = getProperty(key, def);
        value = resolveVariables(value, resolver);
        return value;
    }

    /**
     * This routine allows clients to retrieve a property, executing variable substitution before
     * using it
     */
    public String getResolvedProperty(String key, String def)
    {
        return getResolvedProperty(key, def, defaultResolver);
    }

    /**
     * This routine allows clients to retrieve a property, executing variable substitution before
     * using it
     */
    public boolean getResolvedProperty(String key, boolean def)
    {
        String val = getProperty(key, null);
        if (val == null)
        {
            return def;
        }

        try
        {
            val = resolveVariables(val);
            return Boolean.valueOf(val).booleanValue();
        }
        catch (NumberFormatException nfe)
        {
            logger.warning("Malformed property value [" + val + "] for key '" + key + "' using default of " + def, nfe);
            return def;
        }
    }

    public void load(String inputFileName)
        throws IOException,
               IllegalArgumentException
    {
        propertiesFileName = inputFileName;
        FileInputStream propertyFileInput = null;
        try
        {
            propertyFileInput = new FileInputStream(inputFileName);
            super.load(propertyFileInput);
        }
        catch (IllegalArgumentException illegalArg)
        {
            propertiesFileName = null;
            throw illegalArg;
        }
        catch (IOException ioException)
        {
            propertiesFileName = null;
            throw ioException;
        }
        finally
        {
            if (propertyFileInput != null)
            {
                propertyFileInput.close();
            }
        }
    }

    public String resolveVariables(String valueToResolve, char beginChar, char endChar, IResolver resolver)
    {
        String beginVariableDelim = "$" + beginChar;
        String endVariableDelim = "" + endChar;

        if (valueToResolve == null)
        {
            valueToResolve = "";
        }

        if (resolver == null)
        {
            resolver = systemResolver;
        }

        int lastVarStart = 0;

        boolean resolveVariables = true;
        while (resolveVariables)
        {
            int varStart = valueToResolve.indexOf(beginVariableDelim, lastVarStart);
            if (varStart >= 0)
            {
                int varEnd = varStart;
                int start = varStart + 1;
                boolean matchedParen = false;
                int lefts = 1;
                while (!matchedParen)
                {
                    int left = valueToResolve.indexOf(beginVariableDelim, start);
                    int right = valueToResolve.indexOf(endVariableDelim, start);
                    if ((left >= 0) && (right >= 0) && (left < right))
                    {
                        right = -1;
                    }
                    if (right >= 0)
                    {
                        lefts--;
                        if (lefts == 0)
                        {
                            varEnd = right;
                            matchedParen = true;
                        }
                        start = right + 1;
                    }
                    else if (left >= 0)
                    {
                        start = left + 1;
                        lefts++;
                    }
                    else
                    {
                        matchedParen = true;
                    }
                }
                if (varEnd > varStart)
                {
                    String var = valueToResolve.substring(varStart + 2, varEnd);
                    String varValue = "";


                    /*
                     * Look for an if statement
                     */
                    int pos = var.indexOf("?");

                    if (pos > 0)
                    {
                        String expr = var.substring(0, pos);
                        String exprResults = var.substring(pos + 1);

                        boolean test = false;
                        pos = expr.indexOf("==");
                        if (pos > 0)
                        {
                            test = true;
                        }
                        else
                        {
                            pos = expr.indexOf("!=");
                            if (pos > 0)
                            {
                                test = false;
                            }
                        }

                        /* If we have a test... */
                        if (pos > 0)
                        {
                            /* expresson == in left hand so resolve it */
                            String exprLeft = expr.substring(0, pos);
                            String exprLeftValue = resolveVariables(exprLeft, beginChar, endChar, resolver);

                            /* expresssion result can have more possible nested values */
                            String exprRight = expr.substring(pos + 2);
                            exprRight = resolveVariables(exprRight, beginChar, endChar, resolver);

                            test = ((exprLeftValue.equalsIgnoreCase(exprRight) && test) || (!exprLeftValue.equalsIgnoreCase(exprRight) && !test));

                            pos = exprResults.indexOf(":");
                            if (pos > 0)
                            {
                                if (test)
                                {
                                    varValue = exprResults.substring(0, pos);
                                }
                                else
                                {
                                    varValue = exprResults.substring(pos + 1);
                                }

                                /* The value result can have more possible nested values */
                                varValue = resolveVariables(varValue, beginChar, endChar, resolver);
                            }
                        }
                    }
                    else
                    {
                        varValue = resolver.getValue(var, "");
                        String selfRef = beginVariableDelim + var + endVariableDelim;
                        int selfPos;
                        while ((selfPos = varValue.indexOf(selfRef)) >= 0)
                        {
                            varValue = (new StringBuffer(varValue)).delete(selfPos, selfPos + selfRef.length()).toString();
                        }

                        /* The value result can have more possible nested values */
                        varValue = resolveVariables(varValue, beginChar, endChar, resolver);
                    }

                    int recursiveVarPos = varValue.indexOf(beginVariableDelim + var + endVariableDelim);
                    if (recursiveVarPos >= 0)
                    {
                        /*
                         * The variable value contains a reference to itself, so delete
                         * the recursive reference to prevent infinite recursion
                         */
                        varValue = (new StringBuffer(varValue)).delete(recursiveVarPos, recursiveVarPos + var.length() + 3).toString();
                    }

                    StringBuffer buf = new StringBuffer();
                    if (varStart > 0)
                    {
                        buf.append(valueToResolve.substring(0, varStart));
                    }
                    buf.append(varValue);
                    buf.append(valueToResolve.substring(varEnd + 1));
                    valueToResolve = buf.toString();
                    lastVarStart = varStart;
                }
                else
                {
                    lastVarStart = varStart + 1;
                }

            }
            else
            {
                resolveVariables = false;
            }
        }
        return valueToResolve;
    }

    public String resolveVariables(String command)
    {
        return resolveVariables(command, '{', '}', defaultResolver);
    }

    public String resolveVariables(String command, IResolver resolver)
    {
        return resolveVariables(command, '{', '}', resolver);
    }

    /**
     * Writes the properties back to the file they were loaded from.
     * Lines whose values are unchanged are kept as read; changed values are
     * rewritten and new properties are appended. The output goes to a .NEW
     * copy which then replaces the original file.
     */
    public void save() throws IOException {
        if (propertiesFileName == null) {
            return; // nothing to do
        }

        PropertiesUtil propsClone = (PropertiesUtil) clone();
        List writtenProps = new ArrayList(propsClone.size());

        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(propertiesFileName), "ISO-8859-1"));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propertiesFileName + ".NEW"), "ISO-8859-1"));
            String originalLine = reader.readLine();
            while (originalLine != null) {
                String line = originalLine.trim();
                if ((line.length() == 0) || (line.charAt(0) == '\n') || (line.charAt(0) == '\r')) {
                    writer.newLine();
                } else if (line.charAt(0) == '#') {
                    // comment
                    writer.write(originalLine);
                    writer.newLine();
                } else {
                    String lineEndingWhiteSpace = "";
                    // check for individual lines ending in backslashes, which requires reading
                    // the next line as a continuation of this one
                    while (line.endsWith("\\")) {
                        String nextLine = reader.readLine().trim();
                        line = line.substring(0, line.length() - 1) + nextLine;
                    }
                    if (originalLine.endsWith("\\")) {
                        originalLine = line;
                    }

                    int commentIndx = line.indexOf('#');
                    // need to make sure the hash isn't escaped
                    while ((commentIndx > 0) && (line.charAt(commentIndx - 1) == '\\')) {
                        StringBuffer buffer  = new StringBuffer(line);
                        buffer.deleteCharAt(commentIndx - 1);
                        line = buffer.toString();
                        commentIndx = line.indexOf('#', commentIndx+1);
                    }

                    // for now, assume just spaces
                    while (commentIndx > 0 && line.charAt(commentIndx-1) == ' ') {
                        commentIndx--;
                    }
                    if ((commentIndx > 0) && (line.length() > commentIndx)) {
                        // trailing comment
                        lineEndingWhiteSpace = line.substring(commentIndx);
                        line = line.substring(0, commentIndx);
                    }

                    int indx = line.indexOf('=');

                    if (indx < 0)
                    {
                        // not a property line; it is dropped
                    } else {
                        String key = line.substring(0, indx).trim();
                        String originalValue = unescapeValue(line.substring(indx+1).trim());
                        String currentValue = propsClone.getProperty(key, null);
                        writtenProps.add(key);
                        if (currentValue == null) {
                            // removed key -- do nothing
                        } else if (currentValue.equals(originalValue)) {
                            // no change, just write the line as we read it
                            writer.write(originalLine);
                            writer.newLine();
                        } else {
                            // see if the current value has been dynamically resolved such that it equals
                            // a currently set property, in which case keep the original value
                            String expandedOriginalValue = propsClone.resolveVariables(originalValue);
                            if (expandedOriginalValue.equals(currentValue)) {
                                writer.write(originalLine);
                                writer.newLine();
                            } else {
                                // write out the changed property
                                writer.write(key + " = " + StringHelper.escape(currentValue, ""));
                                writer.newLine();
                            }
                        }
                    }
                }
                originalLine = reader.readLine();
            }

            // write out any new properties that weren't found in the initial properties file
            Set keySet = propsClone.keySet();
            keySet.removeAll(writtenProps);
            Iterator newKeys = keySet.iterator();
            while (newKeys.hasNext()) {
                String key = (String) newKeys.next();
                String value = propsClone.getProperty(key, null);
                if (value != null) {
                    writer.write(key + " = " + StringHelper.escape(value, ""));
                    writer.newLine();
                }
            }

            // close the reader, close the writer, delete the old file, rename the new file to the old name
            reader.close();
            reader = null;
            writer.close();
            writer = null;
            File originalFile = new File(propertiesFileName);
            if (!originalFile.delete()) {
                throw new IOException ("Unable to delete original properties file: " + propertiesFileName);
            }
            File newFile = new File(propertiesFileName + ".NEW");
            int retry = 0;
            while ((retry < 5) && !newFile.renameTo(originalFile)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    // ignore and retry
                }
                retry++;
            }
            if (5 == retry) {
                throw new IOException ("Unable to move updated properties file: " + propertiesFileName);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    public String getPropertiesFileName() {
        return (propertiesFileName);
    }

    private static String unescapeValue(String raw) throws IOException {
        Properties parsed = new Properties();
        parsed.load(new ByteArrayInputStream(("k=" + raw).getBytes("ISO-8859-1")));
        return parsed.getProperty("k", raw);
    }

    /** Resolves symbolic variables against the System system properties. */
    public static class SystemResolver implements IResolver
    {
        public String getValue (String property, String defaultValue)
        {
            return System.getProperty (property, defaultValue);
        }
    }

    /**
     * Resolves symbolic variables against this instance
     */
    public static class PropertiesUtilResolver implements IResolver
    {
        private PropertiesUtil props;
        public String getValue (String property, String defaultValue)
        {
            return props.getProperty (property, defaultValue);
        }

        public PropertiesUtilResolver (PropertiesUtil theProps)
        {
            props = theProps;
        }
    }

    /**
     * Queries multiple IResolvers, returning the first match
     */
    public static class CompositeResolver implements IResolver
    {
        private IResolver [] resolvers;

        public String getValue (String property, String defaultValue)
        {
            String value = null;
            int numResolvers = resolvers.length;
            for (int index = 0; index < numResolvers; index ++)
            {
                value = resolvers [index].getValue (property, null);
                if (value != null)
                {
                    break;
                }
            }
            if (value == null)
            {
                value = defaultValue;
            }
            return value;
        }

        public CompositeResolver (IResolver [] theResolvers)
        {
            resolvers = theResolvers;
        }
    }

    private static SystemResolver systemResolver = new SystemResolver();

    /**
     * The default resolver examines itself, then the system properties.
     */
    private IResolver defaultResolver;

    /**
     * Contains the logger
     */
    protected Logger logger;

    /** The fully qualified name of the file to load to populate this instance */
    protected String propertiesFileName;

    /** Returns instance wrapping Properties object returned by
     * System.getProperties.  A new PropertiesUtil instance is created every
     * time this method is called.
     */
    public static PropertiesUtil getSystemProperties (LogFactory logFactory)
    {
        return new PropertiesUtil (System.getProperties(), logFactory) {
            public synchronized void load (InputStream inStream)
                throws IOException
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
            public synchronized Object remove (Object key)
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
            public synchronized void clear ()
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
            public synchronized Object setProperty (String key, String value)
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
            public void load (String inputFileName)
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
            public Object put(Object key, Object property)
            {
                throw new UnsupportedOperationException("As yet undefined semantics for this operation");
            }
         };
    }

    /**
     * Return a PropertiesUtil wrapper for the given properties object
     * @param p
     */
    public static PropertiesUtil getPropertiesUtil (Properties p, LogFactory logFactory)
    {
        if (p instanceof PropertiesUtil)
        {
            return (PropertiesUtil) p;
        }
        else
        {
            return new PropertiesUtil (p, logFactory);
        }
    }

    public PropertiesUtil()
    {
        this(new DefaultLogFactory());
    }

    public PropertiesUtil(LogFactory logFactory)
    {
        this((Properties)null, logFactory);
    }

    public PropertiesUtil(Logger logger) {
        this(null, logger);
    }

    public PropertiesUtil(Properties properties, LogFactory logFactory) {
        this(properties, logFactory.getLog(UTIL_CAT));
    }

    public PropertiesUtil(Properties properties, Logger logger)
    {
        super(properties);

        this.logger = logger;
        /* Initialize the default resolver */
        IResolver[] resolvers =
        {
            new PropertiesUtilResolver(this),
            systemResolver
        };

        defaultResolver =
            new CompositeResolver(resolvers);
    }

}
