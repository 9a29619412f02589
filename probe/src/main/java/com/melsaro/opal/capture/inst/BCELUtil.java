package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Attribute;
import com.melsaro.apache.bcel.classfile.ClassFormatException;
import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.ConstantLong;
import com.melsaro.apache.bcel.classfile.ConstantPool;
import com.melsaro.apache.bcel.classfile.ConstantValue;
import com.melsaro.apache.bcel.classfile.Field;
import com.melsaro.apache.bcel.classfile.FieldOrMethod;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.classfile.Synthetic;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ARETURN;
import com.melsaro.apache.bcel.generic.ATHROW;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.CHECKCAST;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.DUP2_X1;
import com.melsaro.apache.bcel.generic.DUP2_X2;
import com.melsaro.apache.bcel.generic.DUP_X1;
import com.melsaro.apache.bcel.generic.FieldGen;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFNE;
import com.melsaro.apache.bcel.generic.IFNONNULL;
import com.melsaro.apache.bcel.generic.ILOAD;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.LDC_W;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NEW;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.POP2;
import com.melsaro.apache.bcel.generic.SWAP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.util.PlatformInfo;
import com.melsaro.opal.capture.util.WeakMRUHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class with methods for manipulating/handling BCEL objects
 * (JavaClass, InstructionList, etc).
 */

public class BCELUtil implements ILoggerDefines  {

    private static final int MAXIMUM_HEIRARCHY_DEPTH = 100; // for super class checks

    // counters for lookups and misses in the class loader cache
    protected static final LongCounterMetric metricLoaderMapCacheLookups = new LongCounterMetric("# of", "cache entry lookups", "total # of lookups into the loader cache");
    protected static final LongCounterMetric metricLoaderMapCacheMisses = new LongCounterMetric("# of", "cache entry misses", "total # of lookups in the loader cache which missed");

    public static final Type CLASS_TYPE = Type.getType(Class.class);

    private static final String[] WRAPPER_METHOD_NAMES = new String[] {
        "<illegal type>", "<illegal type>", "<illegal type>", "<illegal type>",
        "booleanValue", "charValue", "floatValue", "doubleValue", 
        "byteValue", "shortValue", "intValue", "longValue",
        "<illegal type>", "<illegal type>", "<illegal type>", "<illegal type>"
    };

    private static final Map PRIMITIVE_TYPES = new HashMap();
    static {
        // init map of wrapped primitives from JVM types to strings
        for (int i = 0; i < Constants.SHORT_TYPE_NAMES.length; i++) {
            PRIMITIVE_TYPES.put(Constants.SHORT_TYPE_NAMES[i], Constants.TYPE_NAMES[i]);
        }
        
        PreInitializedClasses.init();
    }
    

    // map of classloaders to maps of resolved class names to Info objects
    private static final Map  loaderMap          = new WeakMRUHashMap(20);
    private static boolean USE_LOADER_MAP = true;
    
    public static void initialize(PropertiesUtil properties) {
        USE_LOADER_MAP = properties.getProperty("use.classloader.cache", USE_LOADER_MAP);
    }
    



    /* 
    ---------------------------------------------------------------
         Class lookup
    
      We need to ensure that we can lookup class information
      to determine the amount of supporting information needed in the
      constant pool for the method proxies.
      
      So far we only really need the class names and their parent class or interface
      information
      
    --------------------------------------------------------------- */


    private static Info lookupClass(final String className, final ClassLoader loader) throws ClassNotFoundException {
        
        // for the common case
        Info foundClass = null;

        Map classMap = null;

        metricLoaderMapCacheLookups.increment(1);
        
        if (!USE_LOADER_MAP) { // will look up class... may be expensive for large static class sets
            metricLoaderMapCacheMisses.increment(1);
        }
        else {
            synchronized (loaderMap) {
                classMap = (Map) loaderMap.get(loader);
    
                // create the class map for this loader if there is none yet
                if (classMap == null) {
                    classMap = new MRUHashMap(20);
                    
                    // add the classMap to our global map
                    loaderMap.put(loader, classMap);
                    
                }
                else {
                    // lookup the class in the classMap
                    foundClass = (Info) classMap.get(className);
                    if (foundClass != null) {
                        return foundClass;
                    }
                }
            }
            
            metricLoaderMapCacheMisses.increment(1);
        }
        
        // still here so class wasn't found in the map so we should do our best to
        // load it ourselves...
        
        // lookup the resource stream for the named class
        JavaClass jc = loadJavaClass(className, loader);
        
        if (jc != null) {
            foundClass = new Info(jc);
            if (USE_LOADER_MAP) {
                synchronized (loaderMap) {
                   classMap.put(className, foundClass);
                }
            }
        }
        
        return foundClass;
    }

    private static JavaClass loadJavaClass(final String className, final ClassLoader loader) throws ClassNotFoundException {
        String resourceName = className.replace('.', '/').concat(".class");

        try {
            InputStream in = null;
            // grab a stream
            if (loader == null) {
                in = ClassLoader.getSystemResourceAsStream(resourceName);
            }
            else {
                in = loader.getResourceAsStream(resourceName);
            }

            // if it's null, get out
            if (in == null) {
                String logMsg = new StringBuffer("Problem creating stream from resource: ").append(resourceName).toString();
                LoggerManager.debug("com.melsaro.opal.capture.inst", logMsg);
                throw new ClassNotFoundException(logMsg);
            }
            // otherwise, we have a resource.
            // now, read the data from the stream...
            ClassParser parser = new ClassParser(in, new StringBuffer("[stream] ").append(className).toString());
            try {
                return parser.parse();
            }
            finally {
                in.close();
            }
        }
        catch (ClassFormatException cfe) {
            throw new ClassNotFoundException(new StringBuffer("Invalid stream from : ").append(loader.getClass().getName()).toString());
        }
        catch (IOException ioe) {
            throw new ClassNotFoundException(new StringBuffer().append("Unable to find : ").append(className).append(" in classloader: ").append(
                    loader).toString());
        }
    }
    
    private static class Info {
        public String name;
        public String superName;
        public String[] interfaces;
        public boolean isInterface;
        
        public String toString() {
            return name;
        }
        
        public Info(String name, String superName, String[] interfaces,
                boolean isInterface) {
            this.name = name;
            this.superName = superName;
            this.interfaces = interfaces;
            this.isInterface = isInterface;
        }
        
        public Info(JavaClass javaClass) {
            if (javaClass == null) {
                throw new NullPointerException("Can't have a null JavaClass");
            }
            this.name = javaClass.getClassName();
            this.superName = javaClass.getSuperclassName();
            this.interfaces = javaClass.getInterfaceNames();
            this.isInterface = javaClass.isInterface();
        }
    }

    public static boolean instanceOf(String className, final String superClassName, final ClassLoader loader) throws ClassNotFoundException {
        JavaClass clazz = loadJavaClass(className, loader);
        return instanceOf(clazz, superClassName, loader);
    }
    

    public static boolean instanceOf(JavaClass clazz, final String superClassName, final ClassLoader loader) {
        // is the class we want the actual class?
        if (clazz.getClassName().equals(superClassName)) {
            return true;
        }
        
        try {
            Info classInfo = new Info(clazz);

            // get a list of all classinfo for super classes.
            Set superClassSet = getSuperClasses(classInfo, loader);
            Iterator superClassIterator = superClassSet.iterator();
    
            // check the names
            while (superClassIterator.hasNext()) {
                Info scInfo = (Info) superClassIterator.next();
                if (scInfo.name.equals(superClassName)) {
                    return true;
                }
            }
    
            // Might be an interface
            Info superClassInfo = lookupClass(superClassName, loader);
            if (superClassInfo != null) {
                if (superClassInfo.isInterface) {
                    return implementationOf(clazz, superClassInfo.name, loader);
                }
            }
        } 
        catch (ClassNotFoundException cnfe) {
        }
        return false;
    }

    private static Set getSuperClasses(Info classInfo, final ClassLoader loader) throws ClassNotFoundException {
        Set superClasses = new HashSet();

        // check for bad things coming our way
        if (classInfo == null) {
            return superClasses;
        }
        
        for (int i = 0; classInfo != null && i < MAXIMUM_HEIRARCHY_DEPTH; i++) {
            classInfo = getSuperClass(classInfo, loader);
            if (classInfo != null) {
                superClasses.add(classInfo);
            }
        }
        return superClasses;
    }

    private static final Info getSuperClass(final Info classInfo, final ClassLoader loader) throws ClassNotFoundException {
        // what is the super class?
        if (classInfo.name.equals("java.lang.Object")) {
            return null;
        }
        return lookupClass(classInfo.superName, loader);
    }

    public static boolean implementationOf(JavaClass clazz, final String interFace, final ClassLoader loader) {
        return implementationOf(new Info(clazz), interFace, loader);
    }
    
    public static boolean implementationOf(String className, final String interFace, final ClassLoader loader) {
        try {
            return implementationOf(lookupClass(className, loader), interFace, loader);
        }
        catch (ClassNotFoundException cnfe) {
            return false;
        }
    }
    

    public static boolean implementationOf(Info classInfo, final String interFace, final ClassLoader loader) {
        if (classInfo == null) {
            return false;
        }
        // is the class we want the actual class?
        if (classInfo.name.equals(interFace)) {
            return true;
        }
        try {
    
            // get a set of all interfaces for all ancestors
            Set interfaceSet = getInterfaces(classInfo, loader, null);
            Iterator interfaceIterator = interfaceSet.iterator();
    
            // check the names
            while (interfaceIterator.hasNext()) {
                Info iInfo = (Info) interfaceIterator.next();
                if (iInfo.name.equals(interFace)) {
                    return true;
                }
            }
        }
        catch(ClassNotFoundException cnfe) {}
        return false;
    }

    private static Set getInterfaces(Info classInfo, final ClassLoader loader, Set returnSet) throws ClassNotFoundException {
        if (returnSet == null) {
            returnSet = new HashSet();
        }
        if (classInfo == null) {
            return returnSet;
        }
        // is this thing actually an interface or implementation class?
        if (classInfo.isInterface) {
            returnSet.add(classInfo);
        }
                
        // what about our parent(s)?
        Info superClassInfo = getSuperClass(classInfo, loader);
        if (superClassInfo != null) {
            getInterfaces(superClassInfo, loader, returnSet);
        }
        // and our interfaces?
        String [] interfaces = classInfo.interfaces;
        for (int i = 0; i < interfaces.length; i++) {
            getInterfaces(lookupClass(interfaces[i], loader), loader, returnSet);
        }
        return returnSet;
    }

    /* 
    ---------------------------------------------------------------
         end  Class lookup
    --------------------------------------------------------------- */

    
    
    public static String getArgumentSignature(Type ret, Type[] arguments) {
        StringBuffer signature = new StringBuffer("(");

        // append the types of each argument to the signature
        for (int i = 0; i < arguments.length; i++) {
            signature.append(arguments[i].getSignature());
        }
        
        // close the signature
        signature.append(")");

        // append the type of the return method
        if (ret != null) {
            signature.append(ret.getSignature());
        }

        return signature.toString();
    }

    public static String getMethodSignature(ConstantPoolGen cpGen, InvokeInstruction invoke) {
        Type[] argumentTypes = invoke.getArgumentTypes(cpGen);
        Type returnType = invoke.getReturnType(cpGen);
        String argumentSig = BCELUtil.getArgumentSignature(returnType, argumentTypes);

        String signature = InstrumentationControl.constructKey(invoke.getMethodName(cpGen), argumentSig);

        return signature;
    }

    public static String getMethodSignature(Method method) {
        Type[] argumentTypes = method.getArgumentTypes();
        Type returnType = method.getReturnType();
        String argumentSig = BCELUtil.getArgumentSignature(returnType, argumentTypes);

        String signature = InstrumentationControl.constructKey(method.getName(), argumentSig);

        return signature;
    }
    
    public static String getReturnType(String signature) {
        StringBuffer ret = new StringBuffer();
        
        // strip to the last right paren, which may strip the arguments
        // but it will leave the return type intact
        int end = signature.lastIndexOf(")");
        
        if (end >= 0) {
            // strip off the arguments, if there
            signature = signature.substring(end + 1);
    
            // get rid of arrays
            int index = 0;
            int length = signature.length();
            while (signature.charAt(index) == '[') {
                index++;
            }

            // strip out the type signature
            char returnType = signature.charAt(index);
            switch (returnType) {
                case 'L':
                    {
                        if (signature.endsWith(";")) {
                            signature = signature.substring(index + 1, (length - 1));
                            ret.append(signature.replace('/', '.'));
                        }
                        else {
                            signature = signature.substring(index + 1);
                            ret.append(signature.replace('/', '.'));
                        }
                    }
                    break;
                default:
                    {
                        String type = (String) PRIMITIVE_TYPES.get(new StringBuffer("").append(returnType).toString());
                        if (type != null) {
                            ret.append(type);
                        }
                    }
                    break;
            }
    
            // reconstruct the array
            for (int i = 0; i < index; i++) {
                ret.append("[]");
            }
        }
        return ret.toString();
    }
    
    public static void loadClassReference(InstructionFactory factory, InstructionList list, String className) {
        String sig = Utility.getSignature(className);
        createClassConstant(factory, list, Type.getType(sig));
    }

    public static void createClassConstant(InstructionFactory factory, InstructionList list, Type type) {
        ClassGen classGen = factory.getClassGen();
        ConstantPoolGen cpGen = classGen.getConstantPool();


        if (PlatformInfo.RUNNING_ON_JAVA_1_5) {
            String literalName = (type instanceof ObjectType) ? ((ObjectType) type).getClassName() : type.getSignature();
            int classLiteralIndex = cpGen.addClass(literalName);
            list.append(new LDC_W(classLiteralIndex));
            // class constants in LDC need at least the Java 5 class file version (49)
            if (classGen.getMajor() < Constants.MAJOR_1_5) {
                classGen.setMajor(Constants.MAJOR_1_5);
                classGen.setMinor(Constants.MINOR_1_5);
            }
        } else {
            // step 1) add the static class member
            String fieldName = getClassFieldName(type);
            Field constantField = classGen.containsField(fieldName);
            if (constantField == null) {
                FieldGen fieldGen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC, CLASS_TYPE, fieldName, cpGen);
                // mark it synthetic (most compilers do this)
                int synthIndex = cpGen.addUtf8("Synthetic");
                Attribute synthetic = new  Synthetic(synthIndex, 0, new byte[0], cpGen.getConstantPool());
                fieldGen.addAttribute(synthetic);
                constantField = fieldGen.getField();
                classGen.addField(constantField);
            }
            
            
            // step 2) add the getter static method    
            String methodSignature = "(Ljava/lang/String;Z)Ljava/lang/Class;";
            Method method = classGen.containsMethod("class$", methodSignature);
            if (method == null) {
                method = addClassLoadMethod(classGen, type, CLASS_TYPE, methodSignature);
            }
        
            
            
            // step 3) emit the code to call the static method, 
            // perform the class assignment if necessary.
            //        GETSTATIC
            //        DUP
            //        IFNONNULL label
            //        POP
            //        LDC     <class name in array form>
            //        ICONST  (1 if the type is an array, 0 otherwise)
            //        INVOKESTATIC class$
            //        DUP
            //        PUTSTATIC
            //  label
            //        NOP
            
            // ensure the proxy method is in the constant pool.
            int methodIndex = cpGen.addMethodref(classGen.getClassName(), "class$", methodSignature);
            

            // load static variable
            list.append(factory.createGetStatic(classGen.getClassName(), constantField.getName(), constantField.getType()));
            

            // test if the variable is null, load the class with new if necessary
            list.append(new DUP());
            BranchInstruction ifNonNull = new IFNONNULL(null);
            list.append(ifNonNull);
            list.append(new POP());
                    
            

            // get the array dimensions if any and construct the
            // string general name
            boolean nameIsArray = true;
            String arrayForm = type.getSignature();
            if (!arrayForm.startsWith("[")) {
                arrayForm = new StringBuffer("[").append(arrayForm).toString();
                nameIsArray = false;
            }
            
            // create call to load the class returning the class type
            arrayForm = arrayForm.replace('/', '.');
    
            list.append(factory.createConstant(arrayForm));
            list.append(new ICONST(nameIsArray ? 1 : 0));
    
            list.append(new INVOKESTATIC(methodIndex)); 
            list.append(new DUP());
            list.append(factory.createPutStatic(classGen.getClassName(), constantField.getName(), constantField.getType()));
    
            // create the label used to skip the call to create the class            
            ifNonNull.setTarget(list.append(new NOP()));
        }
    }        

    
    private static Method addClassLoadMethod(ClassGen classGen, Type type, Type classType, String methodSignature) {
        ConstantPoolGen cpGen = classGen.getConstantPool();
        InstructionList list = new InstructionList();
        MethodGen methodGen = new MethodGen(
                Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                classType,
                new Type[] {Type.STRING, Type.BOOLEAN},
                new String[] {"className", "isArray"},
                "class$", classGen.getClassName(), list, cpGen);
        
        // mark the method sythentic (most compilers do this)
        int synthIndex = cpGen.addUtf8("Synthetic");
        Attribute synthetic = new  Synthetic(synthIndex, 0, new byte[0], cpGen.getConstantPool());
        methodGen.addAttribute(synthetic);

        
        // emit code to load class, if that succeeds return it.  If a ClassNotFoundException
        // is thrown, rethrow it as a NoClassDefFoundError
        //   try {
        //       Class clazz = Class.forName(className);
        //       if (!isArray)
        //          return clazz.getComponentType();
        //       else
        //          return clazz;
        //   }
        //   catch (ClassNotFoundException cnfe) {
        //     String error = cnfe.getMessage();
        //     throw new NoClassDefFoundError(error);
        //  }
        InstructionHandle tryStart = list.append(new ALOAD(0));
        int forNameIndex = cpGen.addMethodref(Class.class.getName(), "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
        list.append(new INVOKESTATIC(forNameIndex));
        

        // Unless isArray, return the component type of the loaded array class
        list.append(new ILOAD(1));
        BranchInstruction ifne = new IFNE(null);        
        list.append(ifne);
        int gctIndex = cpGen.addMethodref(Class.class.getName(), "getComponentType", "()Ljava/lang/Class;");
        list.append(new INVOKEVIRTUAL(gctIndex));

        InstructionHandle tryEnd = list.append(new ARETURN());

        
        // if isArray is true, ifne jumps straight to the return.
        // Emit the exception catch handler code. 
        //  String error = cnfe.getMessage();
        //  throw new NoClassDefFoundError(error);
        ifne.setTarget(tryEnd);
        int getMessageIndex = cpGen.addMethodref(Throwable.class.getName(), "getMessage", "()Ljava/lang/String;");        
        InstructionHandle catchStart = list.append(new INVOKEVIRTUAL(getMessageIndex)); 
        int classIndex = cpGen.addClass(NoClassDefFoundError.class.getName());        
        list.append(new NEW(classIndex));
        list.append(new DUP_X1());
        list.append(new SWAP());
        int initIndex = cpGen.addMethodref(NoClassDefFoundError.class.getName(), "<init>", "(Ljava/lang/String;)V");        
        list.append(new INVOKESPECIAL(initIndex));
        list.append(new ATHROW());
        
        // add the exception handler
        methodGen.addExceptionHandler(tryStart, tryEnd, catchStart, (ObjectType) Type.getType(ClassNotFoundException.class));
        methodGen.setMaxStack(3);
        methodGen.setMaxLocals(2);
        methodGen.removeNOPs();
        
        // add the method to the class
        Method method = methodGen.getMethod();
        classGen.addMethod(method);
        
        return method;
    }
    
    public static String getClassFieldName(Type type) {
        String signature = type.getSignature();
        if (signature.startsWith("[")) {
            signature = new StringBuffer("array$").append(signature.substring(1).replace('[', '$')).toString();
        }
        else {
            signature = new StringBuffer("class$").append(signature).toString();
        }
        
        signature = signature.replace('/', '$');
        if (signature.endsWith(";")) {
            signature = signature.substring(0, signature.length() - 1);
        }
        return signature;
    }

    private static String newPrimitive(InstructionFactory factory, InstructionList list, Type type) {
        ConstantPoolGen cpGen = factory.getConstantPool();
        String wrapperClass = Constants.CLASS_TYPE_NAMES[type.getType()];        
        int classIndex = cpGen.addClass(wrapperClass);
        list.append(new NEW(classIndex));
        list.append(new DUP());
        return wrapperClass;
    }
    
    private static void constructPrimitive(InstructionFactory factory, InstructionList list, String className, Type type) {
        ConstantPoolGen cpGen = factory.getConstantPool();
        int constructorIndex = cpGen.addMethodref(className, "<init>", new StringBuffer().append("(").append(type.getSignature()).append(")V").toString());
        list.append(new INVOKESPECIAL(constructorIndex));
    }

    public static void wrapPrimitive(InstructionFactory factory, InstructionList list, Type type) {
        if (!(type instanceof BasicType) || type == Type.VOID) {
            return;
        }
        
        String className = newPrimitive(factory, list, type);
        
        // Start with variable on the top of the stack
        if (type.getSize() == 2) {
            list.append(new DUP2_X2());
        }
        else {
            list.append(new DUP2_X1());
        }
        list.append(new POP2());        
        constructPrimitive(factory, list, className, type);
    }

    public static void wrapPrimitiveFromSlot(InstructionFactory factory, InstructionList list, Type type, int slot) {
        if (type == Type.VOID) {
            return;
        }
        if (!(type instanceof BasicType)) {
            list.append(new ALOAD(slot));
        }
        String className = newPrimitive(factory, list, type);
        list.append(InstructionFactory.createLoad(type, slot));
        constructPrimitive(factory, list, className, type);
    }

    public static void wrapPrimitiveConstant(InstructionFactory factory, InstructionList list, long constant) {
        String className = newPrimitive(factory, list, Type.LONG);
        list.append(factory.createConstant(new Long(constant)));
        constructPrimitive(factory, list, className, Type.LONG);
    }

    public static void unwrapPrimitive(InstructionFactory factory, InstructionList list, Type type) {
        ConstantPoolGen cpGen = factory.getConstantPool();
        String wrapperClass = Constants.CLASS_TYPE_NAMES[type.getType()];
        int classIndex = cpGen.addClass(wrapperClass);
        list.append(new CHECKCAST(classIndex));

        // add the unwrapping, eg Integer.intValue()
        int accessorMethodIndex = cpGen.addMethodref(wrapperClass, WRAPPER_METHOD_NAMES[type.getType()], new StringBuffer("()").append(Constants.SHORT_TYPE_NAMES[type.getType()]).toString());
        list.append(new INVOKEVIRTUAL(accessorMethodIndex));
    }

    
    public static void updateSerialVersionUID(InstrumentationData data) {
        //
    	// If a class is Serializable
    	//       and does not have a serialVersionUID
    	// Then calculate the serialVersionUID and add
    	// it to the class
    	//
        
        JavaClass javaClass = data.originalJavaClass;
		if (instanceOf(javaClass, "java.io.Serializable", data.classLoader)) {
            Field svuidField =  data.classGen.containsField("serialVersionUID");
			if (svuidField == null) {
    			long serialVuid = BCELUtil.computeSUID(javaClass);
    			
    			// add the field to the constant pool
	    		FieldGen svuidFieldGen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC | Constants.ACC_FINAL, Type.LONG, "serialVersionUID", data.getConstantPool());
	    		
	    		// set the value and add it to the class
	    		svuidFieldGen.setInitValue(serialVuid);
	    		svuidField = svuidFieldGen.getField(); 
	    		data.classGen.addField(svuidField);
			}								
		}	
    }
    
	public static long computeSUID(JavaClass cl) {
    	// use an existing static final serialVersionUID field if there is one
    	Field[] fields = cl.getFields();
    	for(int i = 0; i < fields.length; i++) {
    		if (fields[i].isStatic() && fields[i].isFinal()
    				&& fields[i].getName().equals("serialVersionUID")
    				&& fields[i].getType().equals(Type.LONG)) {
    			
    			ConstantValue cv = fields[i].getConstantValue();
    			ConstantPool cp = cl.getConstantPool();
    			ConstantLong c = (ConstantLong) cp.getConstant(cv.getConstantValueIndex());
    			return c.getBytes();
    		}
    	}
    	
    	
    	// if not, go ahead and do the calculate now...
    	
        ByteArrayOutputStream bout;
        DataOutputStream dout;
        
        // SHA algorithm
        MessageDigest md;
        
        bout = new ByteArrayOutputStream();
 
        try {
            dout = new DataOutputStream(bout);
            try {
                dout.writeUTF(cl.getClassName());
                int classMods = cl.getModifiers() & (Constants.ACC_PUBLIC | Constants.ACC_FINAL | Constants.ACC_INTERFACE | Constants.ACC_ABSTRACT);

                /*
                 * an interface counts as ABSTRACT only if it declares methods.
                 */
                Method[] methods = cl.getMethods();
				if ((classMods & Constants.ACC_INTERFACE) != 0) {
                    classMods = (methods.length > 0) ?
                        (classMods | Constants.ACC_ABSTRACT) : (classMods & ~Constants.ACC_ABSTRACT);
                }
                dout.writeInt(classMods);

                /*
                 * sort interfaces by name, so the serialVersionUID is not changed
                 * by reordering of declared interfaces
                 */
				String[] ifaceNames = cl.getInterfaceNames();
				Arrays.sort(ifaceNames);
                
				for(int i = 0; i < ifaceNames.length; i++) {
                    dout.writeUTF(ifaceNames[i]);
                }

               /*
                * sort by name, so the serialVersionUID is not changed by
                * reordering of declared fields
                */
				MemberSignature[] fieldSigs = new MemberSignature[fields.length];
				for(int i = 0; i < fields.length; i++) {
					fieldSigs[i] = new MemberSignature(fields[i]);
				}
				Arrays.sort(fieldSigs,
							new Comparator() {
                                public int compare(Object o1, Object o2) {
                                	String name1 = ((MemberSignature) o1).name;
                                	String name2 = ((MemberSignature) o2).name;
									return name1.compareTo(name2);
                                }
							});
                
				for(int i=0; i < fieldSigs.length; i++) {
					MemberSignature sig = fieldSigs[i];
                    
					/* Exclude private static and private transient fields */
					int mods = sig.member.getModifiers() & (Constants.ACC_PUBLIC | Constants.ACC_PRIVATE | Constants.ACC_PROTECTED | Constants.ACC_STATIC | Constants.ACC_FINAL | Constants.ACC_VOLATILE | Constants.ACC_TRANSIENT);
					if ((mods & Constants.ACC_PRIVATE) == 0 || (mods & (Constants.ACC_STATIC | Constants.ACC_TRANSIENT)) == 0) {
					    dout.writeUTF(sig.name);
						dout.writeInt(mods);
						dout.writeUTF(sig.signature);
					}
				}

                /*
                 * 1. sort by name
                 * 2. signature
                 * 
                 * so the serialVersionUID is not changed by reordering of declared methods
                 *
                 */
                List methodSigs = new ArrayList();
                List consSigs = new ArrayList();
                boolean hasStaticInitializer = false;
                
                for(int i=0; i < methods.length; i++) {
                    String methodName = methods[i].getName();
                    if(methodName.equals("<init>")) {
                        consSigs.add(new MemberSignature(methods[i]));
                    } else if(methodName.equals("<clinit>")) {
                        hasStaticInitializer = true;
                    } else {
                        methodSigs.add(new MemberSignature(methods[i]));
                    }
                }
                
                /*
                 * static initializer is always handled as "<clinit>"
                 * with no args and void return.
                 */
                if (hasStaticInitializer) {
                    dout.writeUTF("<clinit>");
                    dout.writeInt(Constants.ACC_STATIC);
                    dout.writeUTF("()V");
                }

                
                /* Sort and write each constructor signature */
                Collections.sort(consSigs,
                                 new Comparator() {
                                     public int compare(Object o1, Object o2) {
                                         String sig1 = ((MemberSignature) o1).signature;
                                         String sig2 = ((MemberSignature) o2).signature;
                                         return sig1.compareTo(sig2);
                                     }
                                 });
                Iterator consIterator = consSigs.iterator();
                while(consIterator.hasNext()) {
                    
                    MemberSignature sig = (MemberSignature) consIterator.next();
                    /*
					 * Write the details for each non-private constructor.
					 */
                    int mods = sig.member.getModifiers() & (Constants.ACC_PUBLIC | Constants.ACC_PRIVATE | Constants.ACC_PROTECTED | Constants.ACC_STATIC | Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED | Constants.ACC_NATIVE | Constants.ACC_ABSTRACT | Constants.ACC_STRICT);
                    if ((mods & Constants.ACC_PRIVATE) == 0) {
                        
                        dout.writeUTF("<init>");
                        dout.writeInt(mods);
                        dout.writeUTF(sig.signature.replace('/', '.'));
                    }
                }
                
                /* Sort and write each method signature */
                Collections.sort(methodSigs, 
                                 new Comparator() {
                                    public int compare(Object o1, Object o2) {
                                        MemberSignature ms1 = (MemberSignature) o1;
                                        MemberSignature ms2 = (MemberSignature) o2;
                                        
                                        // compare the names first
                                        int comp = ms1.name.compareTo(ms2.name);
                                        if (comp == 0) {
                                            comp = ms1.signature.compareTo(ms2.signature);
                                        }
                                        return comp;
                                    }
                                 });

                Iterator methodIterator = methodSigs.iterator();
                while(methodIterator.hasNext()) {

                    MemberSignature sig = (MemberSignature) methodIterator.next();
                    /* 
                     * Exclude private methods.
                     * Write the details for each remaining method.
					 */
					int mods = sig.member.getModifiers() & (Constants.ACC_PUBLIC | Constants.ACC_PRIVATE | Constants.ACC_PROTECTED | Constants.ACC_STATIC | Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED | Constants.ACC_NATIVE | Constants.ACC_ABSTRACT | Constants.ACC_STRICT);
					if ((mods & Constants.ACC_PRIVATE) == 0) {
					    dout.writeUTF(sig.name);
						dout.writeInt(mods);
						dout.writeUTF(sig.signature.replace('/', '.'));
					}
                }
                
                dout.flush();
                
                /*
                 * The hash is built from the first 8 bytes of the SHA digest
                 * of the class description data.
                 */
                md = MessageDigest.getInstance("SHA");
                byte[] hashBytes = md.digest(bout.toByteArray());
                long hash = 0;
                for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--) {
                    hash = (hash << 8) | (hashBytes[i] & 0xFF);
                }
                return hash;
                
            } catch (IOException ex) {
                throw new InternalError();
            }
        } catch (NoSuchAlgorithmException ex) {
            
            // should never happen.
            throw new SecurityException(ex.getMessage());
        }
    
	}

    // this class is used for the SUID computation.
    //
	private static class MemberSignature {
        String name;
        String signature;
        FieldOrMethod member;
        
		MemberSignature(FieldOrMethod fom) {
            name = fom.getName();
            signature = fom.getSignature();
            member = fom;
        }
    }



    /**
     * Returns the String representation of the specified method signature.
     * <p>
     * @param methodSignature The method signature.
     * <p>
     * @return The String representation of the method signature.
     *
     * @see #methodSignatureToString(String,String,String,boolean)
     */
    public static String methodSignatureToString(String methodSignature) {
        ThreadSafeBcelUtility bcelUtil = new ThreadSafeBcelUtility();
    
        String name = methodSignature.substring(0, methodSignature.indexOf(' '));
        int open_brace = methodSignature.indexOf('(');
        int close_brace = methodSignature.lastIndexOf(')');
    
        String args;
    
        if (open_brace + 1 != close_brace) {
            String insideBraces = methodSignature.substring(open_brace + 1, close_brace);
    
            // parse arguments.
            int upto = 0;
            StringBuffer sb = null;
    
            while (upto != insideBraces.length()) {
                if (sb == null) {
                    sb = new StringBuffer(70);
                }
                else {
                    sb.append(',');
                }
    
                String result = bcelUtil.signatureToString(insideBraces);
                if (result.startsWith("java.lang.")) {
                    result = result.substring("java.lang.".length());
                }
                sb.append(result);
                insideBraces = insideBraces.substring(bcelUtil.consumed_chars);
            }
            args = sb.toString();
        } else {
            args = "";
        }
    
        String returnType = bcelUtil.signatureToString(methodSignature.substring(close_brace + 1));
        return new StringBuffer().append(returnType).append(" ").append(name).append("(").append(args).append(")").toString();
    }


    /**
     * Returns the String representation of the specified method signature.
     * Delegates to <code>ThreadSafeBcelUtility</code>.
     * <p>
     * @param sig The method signature.
     * @param name  The name of the method.
     * @param access  The access flags for this method.
     * @param chopit  If True, method package names will be chopped to just the method class name
     * <p>
     * @return The completely formatted method signature.
     *
     * @see #methodSignatureToString(String)
     */
    public static String methodSignatureToString(String sig, String name, String access, boolean chopit) {
        return (new ThreadSafeBcelUtility()).methodSignatureToString(sig, name, access, chopit);
    }
    
    public static String codeToString(byte[] methodData, Method method) {
        return (new ThreadSafeBcelUtility()).codeToString(methodData, method.getConstantPool(), 0, methodData.length, true);
    }
}
