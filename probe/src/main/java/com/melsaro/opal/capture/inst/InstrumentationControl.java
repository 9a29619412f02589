package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.util.Regex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instrumentation configuration of the inst module. In initialize it reads
 * the points files that MainModule names (one INI section per point) and defines
 * their points. It indexes the points: callee points by class and method key,
 * caller points by caller scope, callee class and method key, keyword points by
 * keyword; it copies points down the class hierarchy (deep_mode) as classes are
 * met, and answers ClassInstrumenter's queries for the points of a class's
 * methods and of a call site.
 */
public class InstrumentationControl extends AbstractModuleObject {

    private static final String CATEGORY = "com.melsaro.opal.capture.inst";

    /** The scope key of points that are not limited to some callers: matches every caller. */
    public static final Object NO_SCOPE_KEY = new Expression("!.*");

    private static final List NO_SCOPE = Collections.singletonList(NO_SCOPE_KEY);

    /** A method of a class being instrumented, with the keywords that select points for it. */
    public static class MethodSignature {
        public final String name;
        public final String signature;
        /** "name descriptor" */
        public final String key;
        public final Set keywords = new HashSet();

        public MethodSignature(String name, String signature) {
            this.name = name;
            this.signature = signature;
            this.key = constructKey(name, signature);
        }

        public String toString() {
            return key;
        }
    }

    /** A scope's caller points that are selected by keyword: keyword to point set. */
    private static class KeywordMap extends ExpressionMap {
    }

    private final MainModule mainModule;
    /** callee points: class expression to (method key expression to point set) */
    private final ExpressionMap calleePoints = new ExpressionMap();
    /** caller points: scope expression to (callee class expression to (method key expression to point set)) */
    private final ExpressionMap callerPoints = new ExpressionMap();
    /** caller points selected by keyword: scope expression to KeywordMap */
    private final ExpressionMap keywordCallerPoints = new ExpressionMap();
    /** every keyword point: keyword to point set */
    private final Map keywordPoints = new HashMap();
    /** classes whose inherited points were copied: name to its method signatures (kept for soft points) */
    private final Map classesSeen = new HashMap();
    private LWMDClassMap lwmdClassMap;

    public InstrumentationControl(MainModule mainModule) {
        this.mainModule = mainModule;
    }

    /** Method key: "name descriptor". */
    public static String constructKey(String name, String descriptor) {
        return name + " " + descriptor;
    }

    /**
     * Method key of a point: a regex key ("!name descriptor") when regex is set
     * or a half is empty; an empty half matches anything.
     */
    public static String constructKey(String name, String descriptor, boolean regex) {
        if (!regex) {
            if (name.length() > 0 && descriptor.length() > 0) {
                return constructKey(name, descriptor);
            }
            name = Regex.strip(Regex.makeRegex(name));
            descriptor = Regex.strip(Regex.makeRegex(descriptor));
        }
        return "!" + constructKey(name.length() == 0 ? ".*" : name, descriptor.length() == 0 ? ".*" : descriptor);
    }

    /** Adds a point to the point set of its method key in the target map, unless an equal point is there. */
    public static void addMethodPoint(IMethodInstrumentationPoint point, ExpressionMap target) {
        Set points = (Set)target.getExact(point.getMethodKey());
        if (points == null) {
            points = new HashSet();
            target.put(point.getMethodKey(), points);
        }
        Iterator i = points.iterator();
        while (i.hasNext()) {
            if (point.equals(i.next())) {
                return;
            }
        }
        points.add(point);
    }

    /** Reads the points files and defines their points. */
    public void initialize(IModule module) {
        Iterator i = mainModule.getPointFiles().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            readPoints(getModuleLoader().getConfigFile((String)entry.getKey()), ((Boolean)entry.getValue()).booleanValue());
        }
        super.initialize(module);
    }

    /** Defines every section of a points file as a point; a missing file is only an error when required. */
    private void readPoints(File file, boolean required) {
        if (!file.isFile()) {
            LoggerManager.log(CATEGORY, required ? Logger.WARNING : Logger.DEBUG, "No points file " + file);
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            ProfileReader reader;
            try {
                reader = new ProfileReader(in);
            } finally {
                in.close();
            }
            String[] sections = reader.getSectionNames();
            for (int s = 0; s < sections.length; s++) {
                InstrumentationPointFactory.definePoint(sections[s], reader, this);
            }
            LoggerManager.info(CATEGORY, "Read " + sections.length + " points from " + file + ": " + Arrays.asList(sections));
        } catch (IOException ioe) {
            LoggerManager.severe(CATEGORY, "Unable to read points file " + file, ioe);
        }
    }

    /** Indexes a point (points also add the further points they make here). */
    public synchronized void addPoint(IInstrumentationPoint point) {
        if (point instanceof IKeywordInstrumentationPoint) {
            IKeywordInstrumentationPoint keywordPoint = (IKeywordInstrumentationPoint)point;
            Set points = (Set)keywordPoints.get(keywordPoint.getKeyword());
            if (points == null) {
                points = new HashSet();
                keywordPoints.put(keywordPoint.getKeyword(), points);
            }
            points.add(point);
            if (keywordPoint.shouldUseKeyword()) {
                if ((point instanceof ICallerPoint) && point.isCaller()) {
                    for (Iterator i = scopeKeys(point); i.hasNext();) {
                        ExpressionMap map = subMap(keywordCallerPoints, (Expression)i.next(), true);
                        Set set = (Set)map.getExact(keywordPoint.getKeyword());
                        if (set == null) {
                            set = new HashSet();
                            map.put(keywordPoint.getKeyword(), set);
                        }
                        set.add(point);
                    }
                }
                LoggerManager.log(CATEGORY, Logger.DEBUG, "Added point" + point);
                return;
            }
        }
        if (!(point instanceof IMethodInstrumentationPoint)) {
            LoggerManager.warning(CATEGORY, "Point is neither a keyword nor a method point: " + point.brief());
            return;
        }
        IMethodInstrumentationPoint methodPoint = (IMethodInstrumentationPoint)point;
        if (point.isCaller() && (point instanceof ICallerPoint)) {
            for (Iterator i = scopeKeys(point); i.hasNext();) {
                ExpressionMap scopeMap = subMap(callerPoints, (Expression)i.next(), false);
                addMethodPoint(methodPoint, subMap(scopeMap, methodPoint.getClassName(), false));
            }
        } else if (point instanceof ICalleePoint) {
            addMethodPoint(methodPoint, subMap(calleePoints, methodPoint.getClassName(), false));
        }
        LoggerManager.log(CATEGORY, Logger.DEBUG, "Added point" + point);
    }

    /**
     * Returns the points of each method of a class (method key to PointsToInstrument,
     * only for methods that have points). The first time a class is met, the
     * deep_mode points of its direct supers are copied to it.
     */
    public synchronized Map getInstrumentationPoints(String className, List methodSignatures, List supersAndInterfaces,
                                                     ClassMap classMap, boolean shouldLoadSupers, Regex regex) {
        if (!classesSeen.containsKey(className)) {
            for (Iterator s = supersAndInterfaces.iterator(); s.hasNext();) {
                String superName = (String)s.next();
                if (lwmdClassMap != null) {
                    lwmdClassMap.checkClass(className, superName);
                }
                copyPoints(calleePoints, className, superName, classMap, regex);
                for (Iterator m = callerPoints.values().iterator(); m.hasNext();) {
                    copyPoints((ExpressionMap)m.next(), className, superName, classMap, regex);
                }
            }
            classesSeen.put(className, hasSoftPoints(className, regex) ? methodSignatures : null);
        }
        Map result = new HashMap();
        List classMaps = calleePoints.getAll(className, regex);
        for (Iterator m = methodSignatures.iterator(); m.hasNext();) {
            MethodSignature signature = (MethodSignature)m.next();
            PointsToInstrument points = new PointsToInstrument();
            for (Iterator c = classMaps.iterator(); c.hasNext();) {
                addAll(((ExpressionMap)c.next()).getAll(signature.key, regex), points.calleePoints, null, null);
            }
            for (Iterator k = signature.keywords.iterator(); k.hasNext();) {
                Set keywordSet = (Set)keywordPoints.get(k.next());
                for (Iterator p = keywordSet == null ? Collections.EMPTY_SET.iterator() : keywordSet.iterator(); p.hasNext();) {
                    IKeywordInstrumentationPoint point = (IKeywordInstrumentationPoint)p.next();
                    if (point.shouldUseKeyword() && (point instanceof ICalleePoint) && !point.isCaller()) {
                        points.calleePoints.add(point);
                    }
                }
            }
            String scopeKey = className + "." + signature.key;
            points.callerPoints.addAll(callerPoints.getAll(scopeKey, regex));
            points.callerPoints.addAll(keywordCallerPoints.getAll(scopeKey, regex));
            if (points.containsPoints()) {
                result.put(signature.key, points);
            }
        }
        return result;
    }

    /**
     * Adds to out the caller points, among a method's caller points, for a call to
     * calleeClass.calleeKey made by callerClass.callerKey; points of the callee's
     * supers (from the class map, or the caller's supers for a call on itself)
     * apply when their deep_mode is not off.
     */
    public void getCallerPoints(CallerPoints points, Set out, String calleeClass, String calleeKey, ClassDetail calleeDetail,
                                String callerClass, String callerKey, List callerSupers, ClassMap classMap,
                                boolean shouldLoadSupers, Regex regex) {
        List supers = null;
        if (calleeClass.equals(callerClass)) {
            supers = callerSupers;
        } else if (calleeDetail != null) {
            supers = calleeDetail.getAllSupersAndInterfaces(null, false);
        }
        String scopeKey = callerClass + "." + callerKey;
        synchronized (this) {
            for (Iterator i = points.iterator(); i.hasNext();) {
                ExpressionMap scopeMap = (ExpressionMap)i.next();
                if (scopeMap instanceof KeywordMap) {
                    continue;
                }
                for (Iterator c = scopeMap.getAll(calleeClass, regex).iterator(); c.hasNext();) {
                    addAll(((ExpressionMap)c.next()).getAll(calleeKey, regex), out, scopeKey, regex);
                }
                for (Iterator s = supers == null ? Collections.EMPTY_LIST.iterator() : supers.iterator(); s.hasNext();) {
                    for (Iterator c = scopeMap.getAll((String)s.next(), regex).iterator(); c.hasNext();) {
                        List inherited = new ArrayList();
                        addAll(((ExpressionMap)c.next()).getAll(calleeKey, regex), inherited, scopeKey, regex);
                        for (Iterator p = inherited.iterator(); p.hasNext();) {
                            IMethodInstrumentationPoint point = (IMethodInstrumentationPoint)p.next();
                            if (point.getHeirarchyRecursionMode() != 1 && !point.shouldIgnoreRecursiveClass(calleeClass, regex)) {
                                out.add(point);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Adds to out the keyword caller points, among a method's caller points, of the given keywords. */
    public synchronized void getCallerPoints(CallerPoints points, Set out, String callerClass, String callerKey,
                                             Set keywords, Regex regex) {
        String scopeKey = callerClass + "." + callerKey;
        for (Iterator i = points.iterator(); i.hasNext();) {
            ExpressionMap scopeMap = (ExpressionMap)i.next();
            if (scopeMap instanceof KeywordMap) {
                for (Iterator k = keywords.iterator(); k.hasNext();) {
                    Set set = (Set)scopeMap.getExact((String)k.next());
                    if (set != null) {
                        addAll(Collections.singletonList(set), out, scopeKey, regex);
                    }
                }
            }
        }
    }

    /** The light-weight memory diagnostics class map, made when a point of the lwmd keyword exists. */
    public synchronized LWMDClassMap getLWMDClassMap() {
        if (lwmdClassMap == null && usingKeyword(IKeywordInstrumentationPoint.LWMD_KEYWORD)) {
            lwmdClassMap = new LWMDClassMap(this);
        }
        return lwmdClassMap;
    }

    /** The points of a keyword, or null. */
    public synchronized Set getKeywordPoints(String keyword) {
        Set points = (Set)keywordPoints.get(keyword);
        return points == null ? null : new HashSet(points);
    }

    public synchronized boolean usingKeyword(String keyword) {
        return keywordPoints.containsKey(keyword);
    }

    private static Iterator scopeKeys(IInstrumentationPoint point) {
        return point.getScopeData() == null ? NO_SCOPE.iterator() : point.getScopeData().iterator();
    }

    /** The map under the key, made when missing. */
    private static ExpressionMap subMap(ExpressionMap map, Expression key, boolean keywords) {
        ExpressionMap sub = (ExpressionMap)map.getExact(key);
        if (sub == null) {
            sub = keywords ? new KeywordMap() : new ExpressionMap();
            map.put(key, sub);
        }
        return sub;
    }

    /** Adds the points of the sets to out; with a scope key, only the points in scope. */
    private static void addAll(List sets, Collection out, String scopeKey, Regex regex) {
        for (Iterator i = sets.iterator(); i.hasNext();) {
            for (Iterator p = ((Set)i.next()).iterator(); p.hasNext();) {
                IInstrumentationPoint point = (IInstrumentationPoint)p.next();
                if (scopeKey == null || point.getScopeData() == null || point.getScopeData().isInScope(scopeKey, regex)) {
                    out.add(point);
                }
            }
        }
    }

    /** Copies the deep_mode points of the index that apply to superName to className. */
    private void copyPoints(ExpressionMap index, String className, String superName, ClassMap classMap, Regex regex) {
        List superSignatures = null;
        for (Iterator c = index.getAll(superName, regex).iterator(); c.hasNext();) {
            for (Iterator s = new ArrayList(((ExpressionMap)c.next()).values()).iterator(); s.hasNext();) {
                for (Iterator p = new ArrayList((Set)s.next()).iterator(); p.hasNext();) {
                    IMethodInstrumentationPoint point = (IMethodInstrumentationPoint)p.next();
                    if (point.getHeirarchyRecursionMode() == 1 || point.getClassName().matches(className, regex)) {
                        continue;
                    }
                    if (superSignatures == null && point.getHeirarchyRecursionMode() == 3) {
                        superSignatures = signaturesOf(superName, classMap);
                    }
                    point.copyHeirarchy(className, superName, superSignatures, subMap(index, new Expression(className), false), regex);
                }
            }
        }
    }

    /** The method signatures of a class met before, or from the class map. */
    private List signaturesOf(String className, ClassMap classMap) {
        List signatures = (List)classesSeen.get(className);
        if (signatures == null && classMap != null) {
            ClassDetail detail = classMap.getClassDetail(className);
            if (detail != null && detail.getMethodDetails() != null) {
                signatures = new ArrayList();
                for (Iterator i = detail.getMethodDetails().values().iterator(); i.hasNext();) {
                    MethodDetail method = (MethodDetail)i.next();
                    signatures.add(new MethodSignature(method.methodName, method.signature));
                }
            }
        }
        return signatures;
    }

    /** True when a soft deep_mode point applies to the class, so that its subclasses need its signatures. */
    private boolean hasSoftPoints(String className, Regex regex) {
        List indexes = new ArrayList(callerPoints.values());
        indexes.add(calleePoints);
        for (Iterator x = indexes.iterator(); x.hasNext();) {
            for (Iterator c = ((ExpressionMap)x.next()).getAll(className, regex).iterator(); c.hasNext();) {
                for (Iterator s = ((ExpressionMap)c.next()).values().iterator(); s.hasNext();) {
                    for (Iterator p = ((Set)s.next()).iterator(); p.hasNext();) {
                        if (((IMethodInstrumentationPoint)p.next()).getHeirarchyRecursionMode() == 3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
