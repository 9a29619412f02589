/*
 * Builds a method-level instrumentation point from profile settings and decides which calls or
 * methods it applies to. The constructor reads a class expression, combines method and signature
 * into a single method key, and loads three ignore lists plus a hierarchy recursion mode.
 * shouldInstrument runs the ignore checks before matching the key, and its instruction overload
 * first reads the callee class and signature from the constant pool. copyHeirarchy clones the
 * point onto subclasses or implementors, with originalPoint marking each copy. initialize sets
 * flag bits on the callee method data for JDBC statements, statement-preparing connection methods
 * and servlet entry points.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.AccessFlags;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.util.Regex;

import java.util.Iterator;
import java.util.List;

public class MethodInvocation extends AbstractInstrumentationPoint implements IMethodInstrumentationPoint, ILoggerDefines {
    /**
     * JVM type descriptor of IMethodSignature, made by BCEL's Utility.getSignature, which turns a
     * dotted class name into the "L...;" form used as the first parameter of the full start
     * descriptors below.
     */
    protected static final String SIG_CLASS =
		    Utility.getSignature(IMethodSignature.class.getName());
    protected static final String PROXY_CLASS_NAME = "com.melsaro.opal.capture.proxy.MethodCaptureProxy";
    protected static final String PROXY_START_METHOD_NAME = "beforeInvocation";
    /**
     * Descriptor for beforeInvocation taking the signature object, the target instance and a
     * Location and returning an Object; the NOARGS, NOINSTANCE and NOANYTHING variants drop the
     * signature, the instance, or both, leaving the Location last in each case.
     */
    protected static final String PROXY_START_METHOD_SIGNATURE =
            new StringBuffer().append("(")
                    .append(SIG_CLASS)
                    .append("Ljava/lang/Object;")
                    .append("Lcom/melsaro/opal/capture/proxy/Location;")
                    .append(")Ljava/lang/Object;").toString();
    protected static final String PROXY_START_NOARGS_SIGNATURE =
            "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";
    protected static final String PROXY_START_NOINSTANCE_SIGNATURE =
            new StringBuffer().append("(").append(SIG_CLASS).append("Lcom/melsaro/opal/capture/proxy/Location;")
                    .append(")Ljava/lang/Object;").toString();
    protected static final String PROXY_START_NOANYTHING_SIGNATURE = "(Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";
    protected static final String PROXY_END_METHOD_NAME = "afterInvocation";
    /**
     * End descriptors all return void; the EXCEPT and RETURN variants keep only two of the three
     * full parameters, in the orders shown.
     */
    protected static final String PROXY_END_METHOD_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    protected static final String PROXY_END_EXCEPT_SIGNATURE = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
    protected static final String PROXY_END_RETURN_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    /**
     * Tail fragments ending a descriptor after its leading parameters, one closing with an Object
     * and one with an Object and a Throwable.
     */
    protected static final String PROXY_END_METHOD_SIG_END = "Ljava/lang/Object;)V";
    protected static final String PROXY_END_EXCEPT_SIG_END = "Ljava/lang/Object;Ljava/lang/Throwable;)V";
    /**
     * Class pattern for this point; the constructor fills it from the profile "class" entry,
     * defaulting to "!.*".
     */
    protected Expression className;
    protected Expression methodKey;
    protected ExpressionList ignoreClassesList;
    protected ExpressionList ignoreTreeClassesList;
    protected ExpressionList ignoreMethodsList;
    /**
     * 1 means no copying (also the result for "off" or any unknown deep_mode), 2 is "hard" and 3
     * is "soft", as copyHeirarchy and getRecursionModeName read it.
     */
    protected int heirarchyRecursionMode;
    /**
     * Null for points built from the profile; _copyPoint sets it to the source point, and
     * isOriginalPoint tests for null.
     */
    protected MethodInvocation originalPoint = null;

    public String brief() {
        return super.brief() + " " + className + "." + methodKey + " " + getRecursionModeName();
    }

    public String toString() {
        StringBuffer ret = new StringBuffer(super.toString());
        ret.append("  className : ");
        ret.append(className);
        ret.append("\n");
        ret.append("  methodKey : ");
        ret.append(methodKey);
        ret.append("\n  ignoreList:\n");
        ret.append(ignoreClassesList._toString("    ", "\n"));
        ret.append("  ignoreTreeList:\n");
        ret.append(ignoreTreeClassesList._toString("    ", "\n"));
        ret.append("\n  ignoreMethod : \n");
        ret.append(ignoreMethodsList._toString("    ", "\n"));
        ret.append("  original : ");
        ret.append(originalPoint == null);
        ret.append("\n");

        return ret.toString();
    }

    /**
     * The cast assumes super.equals returned true only for a MethodInvocation; originalPoint is
     * left out of the comparison.
     */
    public boolean equals(Object ob) {
        if (super.equals(ob)) {
            MethodInvocation other = (MethodInvocation) ob;
            if (!other.className.equals(this.className)) {
                return false;
            }
            if (!other.methodKey.equals(this.methodKey)) {
                return false;
            }
            if (!other.ignoreClassesList.equals(this.ignoreClassesList)) {
                return false;
            }
            if (!other.ignoreTreeClassesList.equals(this.ignoreTreeClassesList)) {
                return false;
            }
            if (!other.ignoreMethodsList.equals(this.ignoreMethodsList)) {
                return false;
            }
            if (other.heirarchyRecursionMode != this.heirarchyRecursionMode) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public Expression getClassName() {
        return className;
    }

    /**
     * Unlike setMethodKey, this wraps a raw string in a new Expression.
     */
    public void setClassName(String className) {
        this.className = new Expression(className);
    }

    public boolean isClassNameRegex() {
        if (className != null) {
            return className.isRegex();
        } else {
            return false;
        }
    }

    /**
     * Takes the text before the first '(' of the key, so "foo(I)V" gives "foo"; a key without '('
     * is returned whole.
     */
    public String getMethodName() {
        String methodName = methodKey.getValue();
        int indx = methodName.indexOf('(');
        if (indx >= 0) {
            methodName = methodName.substring(0, indx);
        }
        return methodName;
    }

    /**
     * Takes the key from its first '(' onward, so "foo(I)V" gives "(I)V"; with no '(' the whole
     * key is returned, not an empty string.
     */
    public String getMethodSignature() {
        String methodName = methodKey.getValue();
        int indx = methodName.indexOf('(');
        if (indx >= 0) {
            methodName = methodName.substring(indx);
        }
        return methodName;
    }

    public Expression getMethodKey() {
        return methodKey;
    }

    public void setMethodKey(Expression newKey) {
        methodKey = newKey;
    }

    public boolean isMethodKeyRegex() {
        if (methodKey != null) {
            return methodKey.isRegex();
        } else {
            return false;
        }
    }

    /**
     * Checks run in a fixed order with the first hit winning: ignored class, then ignored method,
     * then the method key must match; the className pattern is not consulted here.
     */
    public boolean shouldInstrument(String className, String methodSignature, Regex regex) {
        boolean should = true;

        if (shouldIgnoreClass(className, regex)) {
            should = false;
        } else if (shouldIgnoreMethodSignature(methodSignature, regex)) {
            should = false;
        } else if (!methodKey.matches(methodSignature, regex)) {
            should = false;
        }

        return should;
    }

    /**
     * Only invoke instructions can qualify; the callee class and signature come from the constant
     * pool and are matched with the thread context's Regex.
     */
    public boolean shouldInstrument(InstrumentationData data, Instruction instruction) {
        boolean shouldInstrument = false;

        if (instruction instanceof InvokeInstruction) {
            InvokeInstruction invoke = (InvokeInstruction) instruction;
            ConstantPoolGen cpGen = data.getConstantPool();
            String calleeClassName = invoke.getClassName(cpGen);
            String signature = BCELUtil.getMethodSignature(cpGen, invoke);

            shouldInstrument = shouldInstrument(calleeClassName, signature, data.threadContext.regex);
        }

        return shouldInstrument;
    }

    /**
     * A null list ignores nothing.
     */
    private boolean shouldIgnoreMethodSignature(String methodKey, Regex regex) {
        if (ignoreMethodsList == null) {
            return false;
        } else {
            return ignoreMethodsList.containsMatch(methodKey, regex);
        }
    }

    private boolean shouldIgnoreClass(String className, Regex regex) {
        if (ignoreClassesList == null) {
            return false;
        } else {
            return ignoreClassesList.containsMatch(className, regex);
        }
    }

    /**
     * copyHeirarchy calls this to skip classes whose whole subtree is excluded.
     */
    public boolean shouldIgnoreRecursiveClass(String className, Regex regex) {
        if (ignoreTreeClassesList == null) {
            return false;
        } else {
            return ignoreTreeClassesList.containsMatch(className, regex);
        }
    }

    /**
     * Recognizes constructors by the "<init>" prefix of the key text, the same form as the
     * "!<init> .*" ignore entry added in the constructor.
     */
    public static boolean isMethodConstructor(String methodSignature) {
        return methodSignature.startsWith("<init>");
    }

    /**
     * False for static calls and constructor calls, where no receiver object is available to pass
     * on; true otherwise.
     */
    protected boolean hasValidInstance(InvokeInstruction invoke, String methodSignature) {
        if (invoke instanceof INVOKESTATIC) {
            return false;
        } else {
            if (isMethodConstructor(methodSignature)) {
                return false;
            } else {
                return true;
            }
        }
    }

    protected boolean hasValidInstance(MethodGen methodGen, String methodSignature) {
        if (methodGen.isStatic()) {
            return false;
        } else {
            if (isMethodConstructor(methodSignature)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean isOriginalPoint() {
        return originalPoint == null;
    }

    public int getHeirarchyRecursionMode() {
        return heirarchyRecursionMode;
    }

    /**
     * Mode 2 copies the point to className sharing this key object. Mode 3 gives a copy of a copy
     * a fresh Expression of the same key, but expands an original into one copy per superclass
     * signature its key matches. For example, if two of five super signatures match, two points
     * are added. With null signatures only a warning is logged, and any other mode adds nothing.
     */
    public void copyHeirarchy(String className, String superClass, List superSignatures, ExpressionMap copyTarget, Regex regex) {
        if (shouldIgnoreRecursiveClass(className, regex)) {
            return;
        }

        switch (heirarchyRecursionMode) {
            case 2:
                _copyPoint(className, getMethodKey(), copyTarget);
                break;
            case 3:
                Expression key = getMethodKey();
                if (!isOriginalPoint()) {
                    _copyPoint(className, new Expression(key), copyTarget);
                } else {
                    if (superSignatures == null) {
                        LoggerManager.warning("com.melsaro.opal.capture.inst",
                                "No method signatures found for superclass or interface: " + superClass + " [of: " + className + "]\n"
                                        + "This will be a common occurance if 'prevent.class.preloading' " + "property has been set to 'true' or a class has been added to "
                                        + "the 'prevent.class.preloading.list' property.");
                    } else {
                        Iterator i = superSignatures.iterator();
                        while (i.hasNext()) {
                            InstrumentationControl.MethodSignature signature = (InstrumentationControl.MethodSignature) i.next();
                            if (key.matches(signature.key, regex)) {
                                _copyPoint(className, new Expression(signature.key), copyTarget);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void _copyPoint(String className, Expression key, ExpressionMap copyTarget) {
        try {
            // Class name, key and originalPoint on the clone are then overwritten before it is
            // registered in copyTarget; a clone failure is logged and nothing is added.
            MethodInvocation newPoint = (MethodInvocation) clone();
            newPoint.setClassName(className);
            newPoint.setMethodKey(key);
            newPoint.originalPoint = this;
            InstrumentationControl.addMethodPoint(newPoint, copyTarget);
        } catch (CloneNotSupportedException cnse) {
            // Should not be throwing this exception
            // at this point
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Unable to clone point: " + this, cnse);
        }
    }

    private String getRecursionModeName() {
        switch (heirarchyRecursionMode) {
            case 1:
                return "none";
            case 2:
                return "hard";
            case 3:
                return "soft";
        }
        return "unknown";
    }

    /**
     * Comparison is case-sensitive, and anything other than "hard" or "soft" maps to 1.
     */
    private int _stringToRecursionMode(String mode) {
        if (mode.equals("hard")) {
            return 2;
        } else if (mode.equals("soft")) {
            return 3;
        }
        return 1;
    }

    /**
     * Flag 2 marks any method of a java.sql.Statement implementor. Flag 4 marks prepareStatement
     * or prepareCall on a Connection implementor when the first parameter is a String and the
     * return type matches. Flag 8 marks caller points whose signature is the servlet service
     * method or exactly the regex text shown. Bits are OR-ed, so earlier flags are kept.
     */
    public final void initialize(InstrumentationData data) {
        super.initialize(data);

        MethodData methodData = data.location.calleeMethodData;
        ClassData classData = methodData.classData;

        if (BCELUtil.implementationOf(classData.className, "java.sql.Statement", data.classLoader)) {
            methodData.flags |= 2;
        }

        String mSig = methodData.methodSignature;
        if (BCELUtil.implementationOf(classData.className, "java.sql.Connection", data.classLoader)) {
            if ((mSig.startsWith("prepareStatement (Ljava/lang/String;") && mSig.endsWith(")Ljava/sql/PreparedStatement;"))
                    || (mSig.startsWith("prepareCall (Ljava/lang/String;") && mSig.endsWith(")Ljava/sql/CallableStatement;"))) {
                methodData.flags |= 4;
            }
        }

        if (isCaller()) {
            if (mSig.equals("service (Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") || mSig.equals("!(service .*)|(_jspService .*)")) {
                methodData.flags |= 8;
            }
        }
    }

    public MethodInvocation(String name, ProfileReader reader, ScopeData scope, Detail detail) {
        super(name, reader, scope, detail);

        className = new Expression(reader.getProfileString(name, "class", "!.*"));

        String method = reader.getProfileString(name, "method", "");
        String signature = reader.getProfileString(name, "signature", "");
        boolean useRegexp = false;

        // Method and signature may each be given as a regex
        if (Regex.isRegex(signature)) {
            // If either part is a regex, both go into constructKey as a regex key, so a plain
            // method with a regex signature still yields a regex key.
            signature = Regex.strip(signature);
            useRegexp = true;
        }
        if (Regex.isRegex(method)) {
            method = Regex.strip(method);
            useRegexp = true;
        }

        String key = InstrumentationControl.constructKey(method, signature, useRegexp);
        methodKey = new Expression(key);

        // Each list defaults to an empty profile string.
        ignoreClassesList = new ExpressionList(reader.getProfileString(name, "ignore_cl", ""));
        ignoreTreeClassesList = new ExpressionList(reader.getProfileString(name, "ignore_tree", ""));
        ignoreMethodsList = new ExpressionList(reader.getProfileString(name, "ignore_method", ""));
        // Constructors are always ignored by this point, whatever the profile lists.
        ignoreMethodsList.add("!<init> .*");

        // The default "off" falls through _stringToRecursionMode to mode 1.
        String recursionMode = reader.getProfileString(name, "deep_mode", "off");
        heirarchyRecursionMode = _stringToRecursionMode(recursionMode);
    }

    /**
     * References are assigned, not copied, so the key, class expression and ignore lists are
     * shared with other; originalPoint is other's origin, not other itself.
     */
    public MethodInvocation(MethodInvocation other) {
        super(other.getName());
        className = other.className;
        methodKey = other.methodKey;
        ignoreClassesList = other.ignoreClassesList;
        ignoreTreeClassesList = other.ignoreTreeClassesList;
        ignoreMethodsList = other.ignoreMethodsList;
        heirarchyRecursionMode = other.heirarchyRecursionMode;
        originalPoint = other.originalPoint;
    }
}
