/*
 * Gives instrumented bytecode a way to reach a Location object. Each location gets a public static
 * field in a generated holder class, and the location is stored into that field by reflection. A
 * getstatic of that field is then appended to the caller's instruction list. Holder classes are
 * built with BCEL and loaded into the target class loader on demand, and a new one with the next
 * numeric suffix is created when the current one is full. The location-to-slot map, the current
 * class and the next field and class indexes are shared state, guarded by the instance lock in
 * loadLocation.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.FieldGen;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.RefHashMap;

import java.lang.reflect.Field;
import java.util.Map;

public class LocationReferenceFactory extends AbstractModuleObject implements ILoggerDefines {
    private static final Type LOCATION_TYPE = Type.getType(Location.class);
    public static final String CLASS_PREFIX = "com.melsaro.opal.capture.gen.LocationReference";
    public static final String FIELD_PREFIX = "location$";

    private final int firstClassMaximumFields;
    private final int subsequentClassesMaximumFields;

    /**
     * Remembers the slot given to each location, so a location loaded twice emits a getstatic of
     * the same field instead of using up a new one.
     */
    private final Map locationToField = new RefHashMap();
    private int nextClassIndex = 0;
    private Class currentReferenceClass = null;
    private int nextFieldIndex = 0;

    /**
     * Returns the handle of the appended getstatic. A slot is assigned under the lock so two
     * threads can't claim the same index. The reflective store runs afterwards, and only in the
     * thread that made the assignment.
     */
    public InstructionHandle loadLocation(InstructionList list, InstrumentationData data) {
        FieldInfo info = null;
        Class referenceClass = this.currentReferenceClass;
        boolean shouldSetField = false;

        synchronized (this) {
            info = (FieldInfo) this.locationToField.get(data.location);
            if (info == null) {
                // A new holder class is needed before the first slot and whenever the current
                // class has used all its fields. With the defaults, the 101st location arrives
                // after LocationReference0's 100 fields are taken and triggers LocationReference1.
                if (this.currentReferenceClass == null || this.nextFieldIndex >= this.getMaxFields()) {
                    this.createReferenceClass(data.classLoader);
                    if (this.currentReferenceClass == null)
                        throw new CantLoadGeneratedClassException(
                                new StringBuffer("Unable to create reference class in ").append(data.classLoader.getClass().getName()).toString());
                }
                // The post-increment gives the next new location the following field, e.g.
                // location$0 and then location$1.
                info = new FieldInfo(this.getFieldName(this.nextFieldIndex++), this.currentReferenceClass.getName());
                this.locationToField.put(data.location, info);
                // The class is captured under the lock because a later call may replace
                // currentReferenceClass before the reflective store runs.
                referenceClass = this.currentReferenceClass;
                shouldSetField = true;
            }
        }

        if (shouldSetField) {
            try {
                Field field = referenceClass.getField(info.fieldName);
                field.setAccessible(true);
                field.set(null, data.location);
            } catch (IllegalAccessException e) {
                throw new UnsupportedOperationException(new StringBuffer("Failed to get location field: ").append(e).toString());
            }
            catch (NoSuchFieldException e) {
                throw new UnsupportedOperationException(new StringBuffer("Failed to get location field: ").append(e).toString());
            }
        }

        // Emitted on every call, for new and already-mapped locations alike, so the generated code
        // reads the location from the holder's static field at run time.
        InstructionHandle first = list.append(data.createGetStatic(info.className, info.fieldName, LOCATION_TYPE));

        return first;
    }


	/* -------------------------------------------------------------------*
	 * [START] Begin private helper methods
	 * -------------------------------------------------------------------*/

    private final String getFieldName(int index) {
        return new StringBuffer(FIELD_PREFIX).append(index).toString();
    }

    /**
     * createReferenceClass increments nextClassIndex before calling this. While the first class
     * (suffix 0) is built and filled, the index is therefore 1 and the first-class limit applies;
     * every later class gets the other limit.
     */
    private final int getMaxFields() {
        return 1 == this.nextClassIndex ? firstClassMaximumFields : subsequentClassesMaximumFields;
    }

    private void createReferenceClass(ClassLoader classLoader) {
        String className = new StringBuffer(CLASS_PREFIX).append(this.nextClassIndex++).toString();
        // 0x401 is ACC_PUBLIC|ACC_ABSTRACT, so the holder is public and cannot be instantiated;
        // the private constructor adds to that.
        ClassGen classGen = new ClassGen(className, "java.lang.Object", null, 0x401, null);
        ConstantPoolGen cpGen = classGen.getConstantPool();
        classGen.addEmptyConstructor(Constants.ACC_PRIVATE);

        int maxFields = this.getMaxFields();
        for (int i = 0; i < maxFields; i++) {
            String fieldName = this.getFieldName(i);
            // 9 is ACC_PUBLIC|ACC_STATIC, which matches the getstatic emitted in loadLocation. The
            // fields run from location$0 to location$(maxFields-1).
            FieldGen fieldGen = new FieldGen(9, LOCATION_TYPE, fieldName, cpGen);
            classGen.addField(fieldGen.getField());
        }

        byte[] classData = classGen.getJavaClass().getBytes();
        if (ClassInstrumenter.isDumpingClasses()) {
            ClassInstrumenter._dumpClass(className, classData, ClassInstrumenter.instrumentedDumpDirectory,
                                         ProbeThreadContext.getContext().regex);
        }
        // Resetting the field index starts filling the new class at location$0. A null result is
        // left for loadLocation to report.
        this.currentReferenceClass = GeneratedClassHelper.loadGeneratedClass(classLoader, className, classData);
        this.nextFieldIndex = 0;
    }

	/* ----------------------------------------------*
	 * [END] End private helper methods
	 * ----------------------------------------------*/

    private static class FieldInfo {
        String fieldName, className;

        public FieldInfo(String fieldName, String className) {
            super();
            this.fieldName = fieldName;
            this.className = className;
        }
    }



    public LocationReferenceFactory(PropertiesUtil properties) {
        super();

        // The defaults are 100 fields for the first holder class and 1000 for each later one.
        this.firstClassMaximumFields = properties.getProperty("locationref.first.class.max.fields", 100);
        this.subsequentClassesMaximumFields = properties.getProperty("locationref.subsequent.classes.max.fields", 1000);
    }
}
