/*
 * Keeps the instrumentation records for one class. Methods are kept by signature and created on
 * first request. Locations are kept by id. The class name is paired with a symbol-table token.
 * Only the token and the superclass name are serialized. After `read`, `discoverSymbols` must run
 * before the class name is available again. `discoverTokens` must run before `getClassNameToken`,
 * or that call throws.
 */
package com.melsaro.opal.capture.inst;

import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenIntObjectHashMap;
import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassData {

	public String className;

	private final transient OpenIntObjectHashMap locations = new OpenIntObjectHashMap(16);

	protected final transient Map methods = new HashMap();

	private int classNameToken = -1;

	protected String superclassName;

	// lazily created, does not persist
	protected transient OpenLongObjectHashMap remoteMethods;

	/**
	 * The key is the signature alone, so a later call with the same signature returns the existing
	 * record even if methodName differs. Lookup and insert share one lock, so concurrent callers
	 * get the same instance.
	 */
	public MethodData getMethod(String methodName, String signature) {
		MethodData method;
		synchronized (methods) {
			method = (MethodData) methods.get(signature);
			if (method == null) {
				method = new MethodData(this, methodName, signature);
				methods.put(signature, method);
			}
		}
		return method;
	}

	/**
	 * The new location is not registered here. The caller must pass it to `addLocation`, which
	 * keys by id, so a repeated id replaces the earlier entry.
	 */
	public LocationData newLocation(MethodData method) {

		LocationData location = new LocationData(method);

		return location;
	}

	public void addLocation(LocationData location) {
		synchronized (locations) {
			locations.put(location.id, location);
		}
	}

	public List getLocations() {
		ObjectArrayList l = null;
		// Only the snapshot of values is taken under the lock. The conversion to a List happens
		// after the lock is released.
		synchronized (locations) {
			l = locations.values();
		}
		return l.toList();
	}

	public int getNumberOfLocations() {
		synchronized (locations) {
			return locations.size();
		}
	}

	public int getClassNameToken() {
		// A value of -1 means no token yet. `discoverTokens`, `read` or the token constructor
		// replaces it.
		if (classNameToken == -1)
			throw new IllegalStateException("Class name token not initialized");
		return classNameToken;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Discover the tokens for the symbols in this class data's symbols.
	 * 
	 * @param context
	 */
	public void discoverTokens(ThLocalContext context) {
		// The lookup runs only once, so later calls keep the first token even if className
		// changes.
		if (classNameToken == -1) {
			final IStringSymbolTableGen symtab = context.getSymbolTable();
			classNameToken = symtab.getToken(className);
		}
	}

	/**
	 * Discover the class name for the class name token of this class data.
	 * 
	 * @param symtab
	 */
	public void discoverSymbols(IStringSymbolTableGen symtab) {
		// cache the symbols
		if (classNameToken != -1) {
			className = symtab.getString(classNameToken);
		}	
	}

	/**
	 * Uses the instance lock, which is separate from the locks guarding methods and locations.
	 */
	public final synchronized OpenLongObjectHashMap getRemoteMethods() {
		if (remoteMethods == null) {
			remoteMethods = new OpenLongObjectHashMap(16);
		}
		return remoteMethods;
	}

	/**
	 * The class name, methods and locations are not written.
	 */
	public void write(DataOutput helper) throws IOException {
		helper.writeInt(classNameToken);
		helper.writeUTF(superclassName);
	}

	public static ClassData read(DataInput helper, ClassData aClassData) throws IOException {
		int token = helper.readInt();
		String superclassName = helper.readUTF();
		// With no instance given, one is built from the token, so className stays null until
		// `discoverSymbols`.
		if (aClassData == null) {
			aClassData = new ClassData(token, superclassName);
		} else {
			aClassData.superclassName = superclassName;
			aClassData.classNameToken = token;
		}
		return aClassData;
	}

	public ClassData(String aClassName, String aSuperClassName) {
		className = aClassName;
		superclassName = aSuperClassName;
	}

	public ClassData(int aToken, String aSuperClassName) {
		classNameToken = aToken;
		superclassName = aSuperClassName;
	}
}
