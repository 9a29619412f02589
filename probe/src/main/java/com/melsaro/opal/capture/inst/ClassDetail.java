package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.util.ArrayListSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This class holds related detail of a java class.
 */

public class ClassDetail implements ILoggerDefines, Serializable {

	private static boolean CAN_INSTRUMENT_NULL_CLASS_LOADER = false;

	/**
	 * The classmap being used
	 */
	private transient ClassMap map;

	/**
	 * Name of the class this ClassDetails represent. e.g. MyClass
	 */
	String className;

	/*
	 * Flag to determine if this class is an interface.
	 */
	private final transient int INTERFACE_UNKNOWN = -1;
	private final transient int NOT_INTERFACE = 0;
	private final transient int INTERFACE = 1;
	private int isInterface = INTERFACE_UNKNOWN;

	/**
	 * Stores checksum of the class
	 */
	long checkSum;

	/**
	 * The interfaces implemented by this class.
	 */
	private String[] interfaces;

	/**
	 * The class this class directly extends. null if it extends java.lang.Object
	 */
	String superClassName;

	private HashMap methodDetails; // The methodName_methodArgs key to
									// MethodDetails object Map

	private void initialize(JavaClass aJavaClass, ClassLoader loader, Checksum aCheckSum, boolean modeQuick) {
		this.className = aJavaClass.getClassName();
		// construct and set the class checksum using either the checksum object
		// passed in or what is contained in the javaClass
		if (aCheckSum == null) {
			// Get and set the check sum of this class
			Checksum chksum = new CRC32();
			byte[] jclassData = aJavaClass.getBytes();
			chksum.update(jclassData, 0, jclassData.length);
			this.checkSum = chksum.getValue();
		} else {
			// use the checksum in the passed in parameter
			this.checkSum = aCheckSum.getValue();
		}

		// Is this an interface?
		if (aJavaClass.isInterface()) {
			isInterface = INTERFACE;
		} else {
			isInterface = NOT_INTERFACE;
		}

		// Get the interfaces of the class without resolving any interfaces from
		// string names to class objects
		this.interfaces = aJavaClass.getInterfaceNames();

		// Next get the class superclass without resolving any superclass from
		// string name to class object
		if (!aJavaClass.getSuperclassName().equals("java.lang.Object")) {
			this.superClassName = aJavaClass.getSuperclassName();
		}

		// List methods
		List supers = null;

		Method[] jMethods = aJavaClass.getMethods(); // Get the Java methods
		if (jMethods.length > 0) {
			this.methodDetails = new HashMap(jMethods.length);// Create a hash map for those params
			ConstantPoolGen cpg = new ConstantPoolGen(aJavaClass.getConstantPool());
			for (int i = 0; i < jMethods.length; i++) {
				MethodDetail methodDetail = new MethodDetail(jMethods[i], this.className, cpg);
				String signature = BCELUtil.getMethodSignature(jMethods[i]);
				this.methodDetails.put(signature, methodDetail);// Add method to
																// the map with
																// name+args as
																// key
				if (methodDetail.isSynchronized()) {

					if (supers == null) {
						supers = getAllSupersAndInterfaces(loader, modeQuick);
					}

					for (int j = 0; j < supers.size(); j++) {
						ClassDetail classDetail = map.getClassDetail((String) supers.get(j));
						if (classDetail != null) {
							classDetail.setMethodMayBeSynchronized(signature);
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the className of this class
	 */
	public String getClassName() {
		return this.className;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	/**
	 * @return the interfaces
	 */
	public String[] getInterfaces() {
		return interfaces;
	}

	/**
	 * @return the isInterface
	 */
	public int isInterface() {
		return isInterface;
	}

	/**
	 * @return String representation if a string is an interface.
	 */
	public String isInterfaceString() {
		switch (isInterface) {
		case NOT_INTERFACE:
			return "No";
		case INTERFACE:
			return "Yes";
		default:
			return "Unknown";
		}
	}

	void setClassMap(ClassMap aClassMap) {
		this.map = aClassMap;
	}

	/**
	 * @param loader
	 * @param modeQuick
	 * @return A list of the names of the direct superclass and the directly
	 *         implemented interfaces of this class.
	 */
	public List getSupersAndInterfaces(ClassLoader loader, boolean modeQuick) {
		List supersAndInterfaces = new ArrayListSet();

		if (superClassName != null) {

			if (loader != null && modeQuick) {
				// attempt to initialize the class so that supers and
				// interfaces may be resolved.
				loadClass(superClassName, loader);
			}
			supersAndInterfaces.add(superClassName);
		}

		if (interfaces != null) {
			for (int iInd = 0; iInd < interfaces.length; iInd++) {

				if (loader != null && modeQuick) {
					// attempt to initialize the class so that supers and
					// interfaces may be resolved.
					loadClass(interfaces[iInd], loader);
				}
				supersAndInterfaces.add(interfaces[iInd]);
			}
		}

		return supersAndInterfaces;
	}

	private JavaClass loadClass(String aClassName, ClassLoader loader) {

		try {

			if (map.isClassDetailInMap(aClassName)) {
				return null;
			}

			Class loadedClass = Class.forName(aClassName, false, loader);

			if (map.isClassDetailInMap(aClassName)) {
				return null;
			}

			String classResourceName = aClassName.replace('.', '/') + ".class";

			InputStream stream = null;
			ClassLoader cl = loadedClass.getClassLoader();
			if (cl != null) {
				stream = cl.getResourceAsStream(classResourceName);
			}

			if (stream == null) {
				// there was no classloader of the class was loaded through the
				// system,
				// attempt to get it from the system for this class. Note, it is
				// being
				// assumed that there can only be one system loader.
				stream = ClassLoader.getSystemResourceAsStream(classResourceName);
			}

			if (stream != null) {
				ClassParser parser = new ClassParser(stream, loadedClass.getName());
				JavaClass parsedClass;
				try {
					parsedClass = parser.parse();
				} finally {
					try {
						stream.close();
					} catch (IOException ioEx) {
						// nothing more can be done with the stream
					}
				}

				if (!parsedClass.isInterface()) {
					// this is a not a interface, load any superclasses
					String aSuper = parsedClass.getSuperclassName();
					if (aSuper != null && !aSuper.equals("java.lang.Object")) {
						loadClass(aSuper, null);
					}
				}

				// load interfaces of classes
				String[] interfaces = parsedClass.getInterfaceNames();
				for (int iInd = 0; iInd < interfaces.length; iInd++) {
					loadClass(interfaces[iInd], null);
				}

				if (!this.className.equals(aClassName)) { // do not register this
															// class itself again
					map.getClassDetail(parsedClass, null, true);
				}

				return parsedClass;
			}

		} catch (NoClassDefFoundError e) {
			LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG,
					"Failed to load superclass or interface " + aClassName, e);
		} catch (ClassNotFoundException cne) {
			LoggerManager.log(
					"com.melsaro.opal.capture.inst",
					Logger.DEBUG,
					"Failed to load superclass or interface " + aClassName + " for " + this.className + " classLoader : "
							+ (loader == null ? "null" : loader.getClass().getName()), cne);
		} catch (Exception e) {
			LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE,
					"Failed to Load superclass or interface " + aClassName + " for " + this.className, e);
		}
		return null;

	}

	/**
	 * @return A list of all the super classes and interfaces for this class in
	 *         superclass implemented interfaces order.
	 */
	public List getAllSupersAndInterfaces(ClassLoader loader, boolean modeQuick) {
		List supersAndInterfaces = new ArrayListSet();

		getAllSuperClasses(loader, supersAndInterfaces, modeQuick);

		getAllSuperInterfaces(loader, supersAndInterfaces, true, modeQuick);

		return supersAndInterfaces;
	}

	/**
	 * @param superAndInterfaces
	 *            The list the superclasses are added to, in order, from the
	 *            direct superclass of the current class upwards.
	 */
	public void getAllSuperClasses(ClassLoader loader, List superAndInterfaces, boolean modeQuick) {
		if (superClassName != null) {
			superAndInterfaces.add(superClassName);

			resolveSuperClass(loader, superAndInterfaces, superClassName, modeQuick);
		}
	}

	/**
	 * Orders the list of superclasses by class then interfaces. When this method
	 * is being called from the top level class, then checkSuperClassesInList
	 * should be true. If this method is being recursed, then it will be false
	 * (becuase superclass checking has already been done by the call)
	 * 
	 * @param superAndInterfaces
	 *            the list of class detail to update
	 * @param checkSuperClassesInList
	 *            In addition to finding the super classes, should we find the
	 *            super interfaces until all the classes have been found.
	 */
	public void getAllSuperInterfaces(ClassLoader loader, List superAndInterfaces, boolean checkSuperClassesInList,
			boolean modeQuick) {
		if (interfaces != null) {
			// first resolve immediate interfaces
			for (int iInd = 0; iInd < interfaces.length; iInd++) {
				superAndInterfaces.add(interfaces[iInd]);
				// find supers of interfaces
				resolveSuperInterface(loader, superAndInterfaces, interfaces[iInd], modeQuick);
			}
		}
		// check to see if we should check interfaces from super classes
		if (checkSuperClassesInList && superAndInterfaces.size() > 0) {

			for (int iInd = 0; iInd < superAndInterfaces.size(); iInd++) {
				String aSuper = (String) superAndInterfaces.get(iInd);
				resolveSuperInterface(loader, superAndInterfaces, aSuper, modeQuick);
			}
		}
	}

	/**
	 * @return the methods
	 */
	public Map getMethodDetails() {
		return methodDetails;
	}

	/**
	 * @return the MethodDetail object that has the given signature, null if
	 *         the signature is not in this ClassDetail, this call will not search
	 *         for supers of this ClassDetail.
	 */
	public MethodDetail getMethodDetail(String methodSignature) {

		MethodDetail result = null;
		if (methodDetails != null) {
			result = (MethodDetail) methodDetails.get(methodSignature);
		}
		return result;
	}

	/**
	 * @return true if the Classname has the signature in it's method detail
	 */
	public boolean implementsMethod(String methodSignature) {
		boolean result = false;
		if (methodDetails != null && methodDetails.get(methodSignature) != null) {
			result = true;
		} else {
			if (map != null) {
				ClassDetail superClass = null;
				if (superClassName != null) {
					superClass = map.getClassDetail(superClassName);
				}
				if (superClass != null) {
					result = superClass.implementsMethod(methodSignature);
				}

				if (result == false && interfaces != null) {
					for (int i = 0; !result && i < interfaces.length; i++) {
						superClass = map.getClassDetail(interfaces[i]);
						if (superClass != null) {
							result = superClass.implementsMethod(methodSignature);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sets the parent method mayBeSynchronized to true
	 */
	public void setMethodMayBeSynchronized(String methodSignature) {
		if (methodDetails != null) {
			MethodDetail parentMethodDetail = (MethodDetail) methodDetails.get(methodSignature);
			if (parentMethodDetail != null && !parentMethodDetail.isSynchronized()) {
				parentMethodDetail.setMayBeSynchronized();
				map.update(this);
			}
		}
	}

	private void resolveSuperClass(ClassLoader loader, List superAndInterfaces, String aSuper, boolean modeQuick) {

		ClassDetail superClassDetail = map.getClassDetail(aSuper, loader, modeQuick);
		if (superClassDetail != null && superClassDetail.checkSum != 0) {
			superClassDetail.getAllSuperClasses(loader, superAndInterfaces, modeQuick);
		} else if (loader != null && modeQuick) {
			try {
				// no usable detail in the map, walk the superclass chain
				// through the class loader instead
				Class current = Class.forName(aSuper, false, loader);
				if (current != null) {
					Class aParent = current.getSuperclass();
					if (aParent != null
							&& aParent != Object.class) {
						String aParentName = aParent.getName();
						superAndInterfaces.add(aParentName);
						resolveSuperClass(loader, superAndInterfaces, aParentName, modeQuick);
					}
				} // if
			} // the interface doesn't exist, just continue.
			catch (ClassNotFoundException cnfEx) {
				LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG,
						"Failed to load super interface " + aSuper + " for " + this.className + " classLoader : "
								+ loader.getClass().getName(), cnfEx);
			} catch (Exception e) {
				LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE,
						"Failed to load superclass or interface " + aSuper, e);
			}
		}
	}

	private void resolveSuperInterface(ClassLoader loader, List superAndInterfaces, String aSuper, boolean modeQuick) {
		ClassDetail superClassDetail = map.getClassDetail(aSuper, loader, modeQuick);
		if (superClassDetail != null && superClassDetail.checkSum != 0) {
			superClassDetail.getAllSuperInterfaces(loader, superAndInterfaces, false, modeQuick);
		} else if (loader != null && modeQuick) {
			try {
				Class current = Class.forName(aSuper, false, loader);
				if (current != null) {
					Class interfaces[] = current.getInterfaces();
					if (interfaces != null) {
						// first resolve immediate interfaces
						for (int iInd = 0; iInd < interfaces.length; iInd++) {
							String interfaceName = interfaces[iInd].getName();
							superAndInterfaces.add(interfaceName);
							// find supers of interfaces
							resolveSuperInterface(loader, superAndInterfaces, interfaceName, modeQuick);
						}// end for
					}// end interfaces != null
				}
			}// the interface doesn't exist, just continue.
			catch (ClassNotFoundException cnfEx) {
				LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG,
						"Failed to load super interface " + aSuper + " for " + this.className + " classLoader : "
								+ loader.getClass().getName(), cnfEx);
			} catch (Exception e) {
				LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE,
						"Failed to load superclass or interface " + aSuper, e);
			}
		}
		return;
	}

	/** Returns this class's name */
	public String toString() {
		return className;
	}

	/** Print debug messages */
	public void print() {
		System.out.println("class " + className);
		if (superClassName != null) {
			System.out.println("  extends " + superClassName);
		}

		if (interfaces != null && interfaces.length > 0) {
			System.out.print("  implements ");
			for (int i = 0; i < interfaces.length; i++) {
				System.out.print(interfaces[i]);
				if ((i + 1) < interfaces.length) {
					System.out.print(",");
				}
			}
		}

		System.out.println("");
		if (methodDetails != null) {
			Iterator entryIterator = methodDetails.values().iterator();

			while (entryIterator.hasNext()) {
				MethodDetail details = (MethodDetail) entryIterator.next();
				details.print();
			}
		}
	}

	public void freeBrowseInfo() {
		if (methodDetails != null) {
			Iterator iter = this.methodDetails.values().iterator();
			while (iter.hasNext()) {
				((MethodDetail) iter.next()).freeBrowseInfo();
			}
		}
	}// freeBrowseInfo

	public void write(DataOutput message) throws IOException {
		// Prepare the message
		message.writeUTF(this.getClassName()); // String className]
		message.writeLong(this.checkSum); // long checksum
		if (this.getSuperClassName() != null) {
			message.writeUTF(this.getSuperClassName()); // String
														// superClassName
		} else {
			message.writeUTF(""); // String superClassName
		}
		if (this.interfaces != null) {
			message.writeInt(this.interfaces.length); // int interfaces.length
			for (int i = 0; i < this.interfaces.length; i++) {
				message.writeUTF(this.interfaces[i]); // String interfaces[i]
			}
		} else {
			message.writeInt(-1);
		}
		message.writeInt(this.isInterface);
		if (this.methodDetails != null) {
			message.writeInt(this.methodDetails.size()); // int
															// methodDetails.length
			Iterator iter = this.methodDetails.values().iterator();
			while (iter.hasNext()) {
				MethodDetail details = (MethodDetail) iter.next();
				details.write(message); // MethodDetail object
			}
		} else {
			message.writeInt(-1);
		}
	}

	public void read(DataInput messageio) throws IOException {
		this.className = messageio.readUTF(); // String className]
		this.checkSum = messageio.readLong(); // long checksum
		this.superClassName = messageio.readUTF(); // String superClassName
		if (superClassName.length() == 0) {
			superClassName = null;
		}
		int num = messageio.readInt(); // Number of following implements
		if (num >= 0) {
			this.interfaces = new String[num];
			for (int i = 0; i < num; i++) {
				this.interfaces[i] = messageio.readUTF(); // String
															// interfaces[i]
			}
		} else {
			this.interfaces = null;
		}

		this.isInterface = messageio.readInt();
		int numMethods = messageio.readInt();
		if (numMethods >= 0) {
			this.methodDetails = new HashMap();
			for (int i = 0; i < numMethods; i++) {
				MethodDetail details = new MethodDetail();
				details.read(messageio); // MethodDetail object
				methodDetails.put(details.getKey(), details);
			}
		} else {
			this.methodDetails = null;
		}
	}

	static final long serialVersionUID = 3597959944617694332L;

	public ClassDetail(ClassMap theMap, JavaClass aJavaClass, ClassLoader classLoader, Checksum aCheckSum, boolean modeQuick) {
		this.map = theMap;
		initialize(aJavaClass, classLoader, aCheckSum, modeQuick);
	}

	/**
	 * Constructor
	 * 
	 * @param aJavaClass
	 *            javaclass to build this class detail off of
	 * @param loader
	 *            loader used to construct all supers and interfaces.
	 */
	public ClassDetail(ClassMap theMap, JavaClass aJavaClass, ClassLoader loader, boolean modeQuick) {
		this(theMap, aJavaClass, loader, null, modeQuick);
	}

	public ClassDetail(ClassMap theMap, String aClassName, ClassLoader loader, boolean modeQuick) {
		this.className = aClassName;
		this.map = theMap;
		if (! aClassName.startsWith("java.")) {
			return; // only java.* classes are parsed here
		}
		JavaClass aJavaClass = loadClass(aClassName, null);
		if (aJavaClass != null) {
			initialize(aJavaClass, null, null, modeQuick);
		}
	}

	public ClassDetail() {/* empty instance, to be filled in by read */
	}

}
