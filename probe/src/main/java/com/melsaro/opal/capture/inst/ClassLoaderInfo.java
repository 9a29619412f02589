package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to store data about a particular classloader.
 *
 */
public class ClassLoaderInfo {

    private final Map classes = new HashMap();
    private final LocationReferenceFactory locationFactory;
    private CLApplicationDiscoveryPoint appDiscoveryPoint =  null;
    protected int appDiscoveryDelegationIndex;
    private Set pointSet;

    /**
     * Get the location reference factory associated with this classloader.
     *
     * @return
     * The factory that creates new location references
     */
    public LocationReferenceFactory getLocationReferenceFactory() {
        return locationFactory;
    }

    /**
     * Get the starting point for application discovery.  The loader
     * and its parents are checked against the known discovery points.
     *
     * @param loader
     * The classloader to start the search from
     * @return
     * The starting discovery point, or null if no discovery takes
     * place.
     */
    public CLApplicationDiscoveryPoint getAppDiscoveryPoint(ClassLoader loader) {
        if ((appDiscoveryPoint ==  null) && (pointSet != null)) {
            CLApplicationDiscoveryPoint[] points =  (CLApplicationDiscoveryPoint[])pointSet.toArray(new CLApplicationDiscoveryPoint[pointSet.size()]);
            
            CLApplicationDiscoveryPoint matchedPoint = null;
            int matchedDelegationIndex = -1;
            
            if ((points != null) && (points.length > 0)) {
                int depth = 0; // Used to keep track of how far up the stack we have traversed
                while ((loader != null) && (matchedPoint == null)) {
                    // Check this loader, then move up the delegation chain
                    for (int i = 0; i < points.length; i++) {
                        if (points[i].classLoaderMatches(loader)) {
                            matchedPoint = points[i];
                            matchedDelegationIndex = depth;
                            break;
                        }
                    }
                    loader = loader.getParent();
                    depth++;
                }
            }
            appDiscoveryPoint = matchedPoint;
            appDiscoveryDelegationIndex = matchedDelegationIndex;
            // Null this out so the garbage collector can do its thing.
            pointSet =  null;
        }
        return appDiscoveryPoint;
    }

    /**
     * Get the ClassData for a given class and super class combination.
     * The ClassData stores data used to generate class identifiers.
     *
     * @param className
     * The name of the class to retrieve
     * @param superClassName
     * The name of the superclass of the above class
     * @return
     * The ClassData for this class
     */
    public ClassData getClassData(String className, String superClassName) {
        ClassData classData = null;
        synchronized(classes) {
            classData = (ClassData)classes.get(className);
            if (classData == null) {
                classData = new ClassData(className, superClassName);
                classes.put(className, classData);
            }
        }
        return classData;
    }

    /**
     * Get the ClassData for a given class and super class combination.
     * The ClassData stores data used to generate class identifiers.
     *
     * @param clazz
     * The class to retrieve
     * @return
     * The ClassData for this class
     */
    public ClassData getClassData(Class clazz) {
        return getClassData(clazz.getName(), clazz.getSuperclass().getName());
    }

    /**
     * Get the ClassData for a given class and super class combination.
     * The ClassData stores data used to generate class identifiers.
     *
     * @param clazz
     * The class to retrieve
     * @return
     * The ClassData for this class
     */
    public ClassData getClassData(JavaClass clazz) {
        return getClassData(clazz.getClassName(), clazz.getSuperclassName());
    }

    /**
     * Check the provided class data to see if it is
     * still relevant.  If there are no active locations
     * the class data is removed.
     *
     * @param classData
     * The classData to check for the presence of active locations
     */
    public void checkClassData(ClassData classData) {
        if (classData.getNumberOfLocations() == 0) {
            synchronized(classes) {
                ClassData removedData = (ClassData)classes.remove(classData.className);
                if (removedData != classData) {
                    classes.put(classData.className, removedData);
                }
            }
        }
    }

    /**
     * Get a list of all locations that are associated
     * with this loader.
     */
    public List getLocations() {
        List ret = new ArrayList();
        synchronized (classes) {
            Iterator i = classes.values().iterator();
            while (i.hasNext()) {
                ClassData classData = (ClassData)i.next();
                ret.addAll(classData.getLocations());
            }
            return ret;
        }
    }

    /**
     * Create a new ClassLoaderInfo structure
     */
    public ClassLoaderInfo(PropertiesUtil properties, Set pointSet) {
        this.pointSet = pointSet;
        locationFactory = new LocationReferenceFactory(properties);
    }
}
