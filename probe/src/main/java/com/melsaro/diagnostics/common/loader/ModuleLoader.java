package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.util.IModuleLoaderHook;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoInitializationException;
import mercury.picocontainer.PicoIntrospectionException;
import mercury.picocontainer.PicoVisitor;
import mercury.picocontainer.Startable;
import mercury.picocontainer.defaults.CachingComponentAdapter;
import mercury.picocontainer.defaults.DecoratingComponentAdapter;

/**
 * A PicoContainer that reads its configuration from a properties file,
 * and loads its components with an optionally-specified ClassLoader.
 */
public class ModuleLoader extends SynchronizedPicoContainer
{

    /**
     * The name of the property that contains a delimited list of
     * module names to be loaded and initialized.
     */
    private static final String INIT_MODULE_NAMES = "init.module.names";
    private static final String MODULES_TO_IMPORT="modules.to.import";
    private static final String MODULES_TO_IMPORT_INST="modules.to.import.instrumentable";

    /**
     * The system property that can be used to override the default
     * module properties file.
     */
    private static final String OVERRIDE_PROPERTIES_FILE =
            "modules.properties.file";
    /**
     * The default module properties file name.
     */
    private static final String PROPERTIES_FILE_NAME = "modules.properties";

    /******************************************************************
     * Following are suffixes for keys used by attributes in the
     * module.properties file.  If all module names were static,
     * it would be simpler to just use the key and suffix when
     * creating the key string.
     ******************************************************************/

    /**
     * Suffix for property key to find where the class name of a
     * module can be found.
     */
    private static final String CLASS_NAME_PROPERTY_SUFFIX = ".class.name";

    /**
     * Suffix for property key to find where the name that a
     * component is referenced by.
     */
    private static final String REFERENCE_PROPERTY_SUFFIX = ".ref";

    /**
     * suffix for property key to find the module ClassLoader CLASSPATH.
     */
    private static final String CL_PATH_PROPERTY_SUFFIX = ".class.path";

    /**
     * suffix for property key to find the name of a module ClassLoader.
     */
    private static final String CL_NAME_PROPERTY_SUFFIX = ".class.loader";

    /**
     * Suffix for property key for properties specific to a module
     */
    private static final String PROPERTIES_SUFFIX = ".properties";

    /**
     * Suffix for property key to find the property that hold the
     * names of the sub-components within a module.
     */
    private static final String OBJECTS_PROPERTY_SUFFIX = ".object.names";

    /**
     * Suffix to obtain objects to create by their class name.  Useful
     * if the object only needs to be created, but not referenced.
     */
    private static final String OBJECT_CLASSES_PROPERTY_SUFFIX = ".objects";

    /**
     * The character used to separate a module name from an object name.
     */
    private static final String MODULE_NAME_DELIMITER = "/";

    /**
     * The name of the category used for logging.
     */
    private static final String LOGGING_CATEGORY =
            "com.melsaro.opal.common.loader";

    /**
     * The characters used to delimit lists of module and object names.
     */
    private static final String MODULE_NAME_DELIMITERS = ", ";


    private List moduleOrder = new ArrayList();
    private Map classLoaders = new HashMap();
    private Properties props;
    private boolean initialized = false;
    private File installDir;

    // Can be replaced through setLogFactory(LogFactory).
    private LogFactory logFactory = new DefaultLogFactory();

    /**
     * Initialize all registered components and load the external properties file.
     */
    synchronized void initializeEverything(final String examplePath)
    {
        initialized = true;

        AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run()
            {
                try
                {
                    createModules(examplePath);
                    initModules();
                    startEverything();
                }
                catch(IOException ioe)
                {
                    // Nothing more can be done here than reporting it.
                    System.err.println("ERROR creating modules: "+ ioe);

                }
                return null;
            }
        });
    }

    private void startEverything()
    {
        // Start each startable
        List startables = getComponentInstancesOfType(Startable.class);
        Iterator it = startables.iterator();
        while(it.hasNext())
        {
            Startable s = (Startable)it.next();

            if(s==this) // Never call start on ourselves.
                continue;

            s.start();
        }
    }

    /**
     * Get the current LogFactory.
     * @return the current LogFactory.
     */
    public synchronized LogFactory getLogFactory()
    {
        return logFactory;
    }

    /**
     * Sets the LogFactory and passes it on to the properties of every
     * registered module.
     * @param logFactory the LogFactory to use by this group of modules.
     */
    public synchronized void setLogFactory(LogFactory logFactory)
    {
        this.logFactory = logFactory;
        Iterator modules = getComponentInstancesOfType(
            IModule.class
        ).iterator();
        while (modules.hasNext()) {
            IModule module = (IModule)modules.next();
            PropertiesUtil properties
                = module.getModuleProperties();
            properties.setLogFactory(logFactory);
        }
    }

    /**
     * Attempts to load module properties from the specified file.  This
     * method does <em>NOT</em> do variable substitution.
     * @param propertyFile file to load properties from.
     * @return the loaded properties, empty if the file could not be read.
     */
    private static Properties loadPropertiesFromFile(File propertyFile)
    {
        Properties properties = new Properties();
        try
        {
            if(propertyFile.canRead())
            {
                properties.load(new FileInputStream(propertyFile));
            }
        }
        catch(IOException ioe)
        {
            System.err.println("IOError loading module properties: "
                + propertyFile);
            System.err.flush();
            ioe.printStackTrace();
        }
        return properties;
    }

    /**
     * Locate the module properties file.
     *
     * @param examplePath location used to find the installation directory
     * @return the module properties file, or null if the installation
     * directory cannot be found.
     */
    private File getPropertiesFile(String examplePath)
    {
        String propsFile = System.getProperty(OVERRIDE_PROPERTIES_FILE,
                PROPERTIES_FILE_NAME);

        installDir = InstallUtil.getInstallDir(examplePath);
        if(installDir != null && installDir.exists()) {
            File propertyFile = new File(installDir, InstallUtil.CONFIG_DIR + propsFile );
            if (propertyFile.exists()) {
                logFactory.getLog(LOGGING_CATEGORY).info(
                    "Loading module properties from: " + propertyFile
                );
            } else {
                logFactory.getLog(LOGGING_CATEGORY).severe(
                    "Module properties '" + propertyFile +
                    "' does not exist"
                );
            }
            return propertyFile;
        } else {
            System.out.println(
                "\nWARNING:  Unable to locate installation directory: "+ installDir +
                "\n"
            );
            System.out.flush();            
        }
        return null;
    }

    /**
     * Get the installation dir.
     * @return The installation directory
     */
    public File getInstallDir()
    {
        return installDir;
    }

    /**
     * Utility method to guess the install based on a class loaded from
     * install.
     *
     * @param clazz
     * @return resolved install dir
     */
    public static File guessInstallDir(Class clazz)
    {
        ClassLoader cl = clazz.getClassLoader();
        if (cl != null && cl instanceof ModuleClassLoader) {
            return ((ModuleClassLoader)cl).getInstallDir();
        }
        throw new IllegalArgumentException(clazz.getName() + " not loaded from a ModuleClassLoader");
    }

    /**
     * Config directory that can be used to obtain other resources
     * @return the config dir
     */
    public File getConfigDir()
    {
        return new File(getInstallDir(), InstallUtil.CONFIG_DIR);
    }

    /**
     * Utility method to get a file in the install/config dir.
     * @param fileName of the file in the install/config dir to reference
     * @return File referencing the fileName
     */
    public File getConfigFile(final String fileName)
    {
        File configDir = getConfigDir();

        return new File(configDir, fileName);


    }

    /**
     * Available for use by clients to get at modules by their name.
     *
     * @param moduleName The logical name given to a module in the module properties
     * @return The module itself.
     */
    public synchronized IModule getModule(String moduleName)
    {
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        if(ca != null && IModule.class.isAssignableFrom(ca.getComponentImplementation()))
            return (IModule)ca.getComponentInstance(pico);
        if(ca == null)
            throw new IllegalArgumentException("Module "+moduleName+" does not exist.");
        else
            throw new IllegalArgumentException(moduleName+" is not a module but a "+ca.getComponentImplementation());
    }

    /**
     * Available for use by clients to get at modules by their class name.
     * Will fail if more than one module of the given class are bound.
     *
     * @param moduleClass the class of the module to retrieve.
     * @return The module itself.
     */
    public synchronized IModule getModule(Class moduleClass)
    {
        if(!IModule.class.isAssignableFrom(moduleClass))
            throw new IllegalArgumentException(moduleClass + " does not implement IModule");
        List cas = pico.getComponentInstancesOfType(moduleClass);
        if(cas.size() > 1)
            throw new IllegalStateException("Multiple "+moduleClass+" modules, use ModuleLoader.getComponentInstancesOfType() instead");
        if(cas.isEmpty())
            return null;
        return (IModule)cas.get(0);
    }

    /**
     * Simple method to determine if a module by name is loaded or not.
     * @param moduleName
     * @return true if the module is loaded, false otherwise
     */
    public boolean hasModule(String moduleName)
    {
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        if(ca != null && IModule.class.isAssignableFrom(ca.getComponentImplementation()))
            return true;
        else
            return false;
    }


    /**
     * Create the module for the given name.
     *
     * @param moduleName
     * @param cl
     * @return The module created.
     */
    private ComponentAdapter createModule(final String moduleName, final ClassLoader cl) {
        return (ComponentAdapter) AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run()
            {
                // set the module's ClassLoader as context ClassLoader
                // while the module is being created
                Thread current = Thread.currentThread();
                ClassLoader prev = current.getContextClassLoader();
                current.setContextClassLoader(cl);

                // gets the module props
                PropertiesUtil moduleProperties =
                        getModuleProperties(cl, moduleName);
                // create module
                ComponentAdapter module =
                    registerModuleImplementation(moduleName, cl, moduleProperties);
                moduleOrder.add(module);

                // get the names of sub-objects in the module
                List objectNames = getObjectNamesForModule(moduleName);
                // create the sub-objects
                Iterator i = objectNames.iterator();
                while(i.hasNext())
                {
                    String objectName = (String) i.next();
                    registerModuleObject(moduleName, objectName, cl,
                            moduleProperties);
                }

                // some objects may not be referenced by anyone, but we
                // still may need to create them.
                String objectClasses =
                    props.getProperty(moduleName + OBJECT_CLASSES_PROPERTY_SUFFIX);
                if(objectClasses != null)
                {
                    StringTokenizer st =
                            new StringTokenizer(objectClasses,
                                    MODULE_NAME_DELIMITERS);

                    while(st.hasMoreTokens())
                    {
                         String className = st.nextToken();
                        registerModuleObject(className, moduleName, className, cl, moduleProperties);
                    }
                }

                // restore previous context ClassLoader
                current.setContextClassLoader(prev);
                return module;
            }
 });
    }

    /**
     * Create the modules specified in the init properties.
     *
     * @param initModuleNames to load
     * @param propertyFile to load modules from
     * @throws IOException
     */
    private void createModules(String initModuleNames, File propertyFile, boolean instrumentable) throws IOException
    {
        String installPath =  propertyFile.getParentFile().getParentFile().getCanonicalPath();
        StringTokenizer st = new StringTokenizer(initModuleNames, MODULE_NAME_DELIMITERS);
        while(st.hasMoreTokens())
        {
            String moduleName = st.nextToken();

            ClassLoader cl = findClassLoader(moduleName, installPath, instrumentable);
            // We don't want any one module to keep us from loading others
            try {
                createModule(moduleName, cl);
                logFactory.getLog(LOGGING_CATEGORY).info("Created module [" + moduleName + "]");
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe(
                        "Error loading module [" + moduleName + "]" + t,
                        t
                );
            }
        }
    }

    /**
     * Create the modules specified in the init properties.
     *
     * @param examplePath - location of a known file/class inside the bundle.   Used to locate the true install directory.
     * @throws IOException
     */
    private void createModules(String examplePath) throws IOException
    {
        File propertyFile = getPropertiesFile(examplePath);
        if (propertyFile == null) return;
        props = loadPropertiesFromFile(propertyFile);
        String initModuleNames = props.getProperty(INIT_MODULE_NAMES, "");
        // create the basic collection of modules
        createModules(initModuleNames, propertyFile, false);
    }

    private void importAnotherModuleSet(String importPropertyFile, boolean instrumentable) throws IOException
    {
        File propertyFile = new File(importPropertyFile);

        if(!propertyFile.exists() || !propertyFile.canRead())
        {
            logFactory.getLog(LOGGING_CATEGORY).warning("Unable to locate module set to import : " + propertyFile.getCanonicalPath());
            return;
        }
        logFactory.getLog(LOGGING_CATEGORY).info("IMPORTING from :" + propertyFile);
        Properties importProps = loadPropertiesFromFile(propertyFile);

        // TODO:
        // do testing with two classes with the same
        // class name... i would predict that would
        // cause problems here.

        String initModuleNames = importProps.getProperty(INIT_MODULE_NAMES, "");
        // remove the keys that should have been removed in importable properties
        importProps.remove(INIT_MODULE_NAMES);
        importProps.remove(MODULES_TO_IMPORT);
        importProps.remove(MODULES_TO_IMPORT_INST);
        int originalSize = props.size();
        int importSize = importProps.size();
        props.putAll(importProps);
        if (props.size() < originalSize + importSize) {
            logFactory.getLog(LOGGING_CATEGORY).warning(
                 "\nWARNING:  Imported modules overwrote one or more properties" +
                 "\n   Original : " + originalSize +
                 "\n   Imported : " + importSize +
                 "\n   MERGED size : " + props.size()
            );
        }

        // create the basic collection of modules
        createModules(initModuleNames, propertyFile, instrumentable);

    }

    public boolean willInstrumentableModulesWillBeImported() {
        String[] modules = getInstrumentableModulesToImport();
        for (int i=0; i<modules.length; i++) {
            if (modules[i] != null) {
                return true;
            }
        }
        return false;
    }

    private String[] getInstrumentableModulesToImport() {
        String instImportModules = props.getProperty(MODULES_TO_IMPORT_INST, null);
        String cmdInstImportModules = System.getProperty(MODULES_TO_IMPORT_INST,null);
        return new String[] { instImportModules, cmdInstImportModules };
    }

    /**
     * Initializes all registered modules.
     * This performs the two initialization phases:
     * <ul>
     * <li> It calls {@link IModule#initialize()}
     * for all modules that are either added after {@link #initModules()} has
     * been called the first time, or have not yet been initialized because
     * initialization failed.
     * <li> It calls {@link IModule#postInitialize()} for all modules that have
     * been finished their first initializing phase.
     * </ul>
     */
    private void initModules() {
        List initializedModules = new ArrayList();
        List initializedModuleObjects = new ArrayList();

        // instantiate all components, this may require looking up
        // forward references
        Iterator i = pico.getComponentAdapters().iterator();
        while (i.hasNext()) {
            ComponentAdapter ca = (ComponentAdapter)i.next();
            ca.getComponentInstance(pico);            
        }
        

        // initialize modules
        i = pico.getComponentInstancesOfType(IModule.class).iterator();
        while (i.hasNext()) {
            IModule module = (IModule)i.next();
            try {
                if (!module.isInitialized()) {
                    module.initialize();
                    initializedModules.add(module);
                    logFactory.getLog(LOGGING_CATEGORY).info("Initialized module [" + module.getName() + "]");
                }
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in initialize: "+
                    module.getName()+
                    ": "+t, t);
            }
        }
        // initialize module objects
        i = pico.getComponentInstancesOfType(IModuleObject.class).iterator();
        while (i.hasNext()) {
            IModuleObject modObj = (IModuleObject)i.next();
            try {
                if (!modObj.isInitialized()) {
                    modObj.initialize(modObj.getModule());
                    initializedModuleObjects.add(modObj);
                }
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in initialize: "+
                    modObj+
                    ": "+t, t);
            }
        }

        // now, in a second phase, call postInitialize (after *all* modules
        // and objects have been initialized), only for the modules and
        // objects that were initialized above
        i = initializedModules.iterator();
        while (i.hasNext()) {
            IModule module = (IModule)i.next();
            try {
                module.postInitialize();
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in module " +
                    "postInitialize: "+
                    module+": "+t, t);
            }
        }
        i = initializedModuleObjects.iterator();
        while (i.hasNext()) {
            IModuleObject modObj = (IModuleObject)i.next();
            try {
                modObj.postInitialize(modObj.getModule());
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in module " +
                    "object postInitialize: "+
                    modObj+": "+t, t);
            }
        }


    }

    /**
     * Get the names of the submodules which are defined to be under
     * a module.  This does not create the classes which correspond to
     * these sub-modules, it just returns their names from the properties.
     *
     * @param moduleName The name of the module to find sub-modules for
     * @return A list of sub-modules.
     */
    protected List getObjectNamesForModule(String moduleName)
    {
        String objectNames =
            props.getProperty(moduleName + OBJECTS_PROPERTY_SUFFIX);
        // return an empty list if there are no objects
        ArrayList list = new ArrayList();
        if(objectNames != null)

        {
            StringTokenizer st =
                    new StringTokenizer(objectNames, MODULE_NAME_DELIMITERS);

            while(st.hasMoreTokens())
            {
                list.add(st.nextToken());
            }
            return list;
        }
        return list;
    }

 /**
     * Create the name of the property where the class name of a
     * module is specified.
     *
     * @param moduleName The name of the module to retrieve the class name for.
     * @return The property for a module
     */
    private String getModuleClassNameProperty(String moduleName)
    {
        return moduleName + CLASS_NAME_PROPERTY_SUFFIX;
    }

    /**
     * Create the name of the property where the class name of a
     * module's sub-object is specified.
     *
     * @param moduleName The name of the module to retrieve a component for.
     * @param objectName The name of the object within that module.
     * @return The property holding the class name of the object.
     */
    private String getObjectClassNameProperty(String moduleName, String objectName)
    {
        String rv = getModulePropertyPrefix(moduleName, objectName);
        rv = rv + CLASS_NAME_PROPERTY_SUFFIX;
        return rv;

    }

 /**
     * Create the name of the property where the full name of an object that
     * this is a forward reference to
     *
     * @param moduleName The name of the module to retrieve a component for.
     * @param objectName The name of the object within that module.
     * @return The property holding the referenced name.
     */
    private String getObjectReferenceProperty(String moduleName, String objectName)
    {
        String rv = getModulePropertyPrefix(moduleName, objectName);
        rv = rv + REFERENCE_PROPERTY_SUFFIX;
        return rv;
    }

 /**
     * Create the property key prefix of a module's sub-object.
     *
     * @param moduleName The name of the module to retrieve a component for.
     * @param objectName The name of the object within that module.
     * @return The module name and object name joined by the delimiter.
     */
    private String getModulePropertyPrefix(String moduleName, String objectName)
    {
        String rv = moduleName;
        rv = rv + MODULE_NAME_DELIMITER;
        rv = rv + objectName;
        return rv;
    }

    /**
     * Get the class name of a module.
     *
     * @param moduleName name of module to retrieve.
     * @return class name of the module to create.
     */
    private String getModuleClassName(String moduleName)
    {
        String classNameProperty = getModuleClassNameProperty(moduleName);
        return props.getProperty(classNameProperty);
    }

    /**
     * Get the class name of a module's sub-object.
     *
     * @param moduleName name of module to retrieve sub-object from
     * @param objectName The object to get the class name for.
     * @return The class name of the object.
     */
    private String getObjectClassName(String moduleName, String objectName)
    {
        String classNameProperty =
            getObjectClassNameProperty(moduleName, objectName);
        return props.getProperty(classNameProperty);
    }

   /**
     * Find the class loader, create the class, and add it to the PicoContainer,
     * without instantiating it.
     * @param moduleName The module to add
     * @param cl The class loader the module is to be found by
     */
    private ComponentAdapter registerModuleImplementation(String moduleName,
            ClassLoader cl, PropertiesUtil properties)
    {
        String className = getModuleClassName(moduleName);

        if(className != null)
        {
            Class moduleClass = getComponentClass(className, cl);
            ComponentAdapter ca = new CachingComponentAdapter(
                new ModuleComponentAdapter(this, properties, moduleName, className, moduleName, moduleClass, null)
            );
            
            pico.registerComponent(ca);
            return ca;
        }
        else
        {
            throw new
                IllegalArgumentException(moduleName + " not defined.");
        }
    }

   /**
    * Register a module object without associating a classloader,
    * given its class.
    *
    * @param module the IModule owning this component.
    * @param type the class of the component.
    */
    protected void registerModuleObject(IModule module, Class type)
    {
        registerComponentImplementation(type);
        Object object = getComponentInstanceOfType(type);
        if (object instanceof IModuleObject) {
            IModuleObject modObj = (IModuleObject)object;
            
            modObj.setOwningModule(module.getName(), this);
        }
    }

    /**
     * Adds the component to the pico
     * @param moduleName Not relevant to objects, but kept for uniformity
     * @param objectName Objects that are not modules don't have names, but
     * they also don't need to be directly retrieved, so the user can hold
     * on to another object that references this one.
     */
    protected void registerModuleObject( String moduleName,
        String objectName, ClassLoader cl, PropertiesUtil properties)
    {
        String className = getObjectClassName(moduleName, objectName);
        registerModuleObject(className, moduleName, objectName, cl, properties);
    }

    /**
     * Add the component to the pico
     * @param moduleName Not relevant to objects, but kept for uniformity
     * @param objectName Objects that are not modules don't have names, but
     * they also don't need to be directly retrieved, so the user can hold
     * on to another object which references this one
     */
    private void registerModuleObject(String className, String moduleName,
        String objectName, ClassLoader cl, PropertiesUtil properties)
    {
        if(className != null)
        {
            String fullObjectName =  getFullModuleObjectName(moduleName, objectName);
            Class moduleClass = getComponentClass(className, cl);
            if(moduleClass == null) {
                return;
            }
            ComponentAdapter ca = new CachingComponentAdapter(
                new ModuleObjectComponentAdapter(this, properties, moduleName, fullObjectName, moduleClass, null)
            );
            pico.registerComponent(ca);
        }
        else
        {
            String refProperty = getObjectReferenceProperty(moduleName, objectName);
            String referenceName = props.getProperty(refProperty);
            if(referenceName != null)
            {
                ComponentAdapter ca = new ForwardReference(referenceName);
                DecoratingComponentAdapter dca = new DecoratingComponentAdapter(ca) {

                    public Object getComponentKey() 
                    {
                        return moduleName + MODULE_NAME_DELIMITER + objectName;
                    }
                };
                pico.registerComponent(dca);
            }
            else
            {
                throw new IllegalArgumentException(moduleName + MODULE_NAME_DELIMITER
                    + objectName + " Does not exist.");
            }
        }
    }

    /**
     * Get the class.
     *
     * @param className name of class to load
     * @param cl ClassLoader used to find class
     * @return loaded class
     */
    private Class getComponentClass(String className, ClassLoader cl)
    {
        try
        {
            Class moduleClass = cl.loadClass(className);
            if (moduleClass.getClassLoader() != cl) {
                String error =
                    "ClassLoader mis-match: wanted "+cl+", " +
                        "got "+moduleClass.getClassLoader();
                System.err.println(error);
                throw new IllegalArgumentException(error);
            }

            return moduleClass;

            }
        catch(Exception e)
        {
            System.out.println("Error creating module object " +
                className + ": " + e);
            System.out.println("  from "+cl);
            System.out.flush();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Load the Loaders.
     *
     * @param moduleName The name of the module to find the class loader for
     * @param canInstrument will this module receive instrumentation
     * @return classloader to use to load module
     * @throws IOException
     */
    private synchronized ClassLoader findClassLoader(String moduleName, String installPath, boolean canInstrument)
        throws IOException
    {
        // See if we are forcing the old behavior.
        if(Boolean.getBoolean("force.default.classpath"))
        {
            return getClass().getClassLoader();
        }

        // create an instance of the loader if it hasnt already been created.
        String classLoaderName = props.getProperty(moduleName + CL_NAME_PROPERTY_SUFFIX);
        if(classLoaderName == null ||classLoaderName.trim().equals(""))
            return getClass().getClassLoader();

        Object loader = classLoaders.get(classLoaderName);
        if(loader != null)
        {
            return (ClassLoader)loader;
        } else {
            if (classLoaderName.equals("default")) {
                return getClass().getClassLoader();
            }
            String classLoaderPath =
                props.getProperty(classLoaderName + CL_PATH_PROPERTY_SUFFIX);

            ModuleClassLoader cl = new ModuleClassLoader(
                classLoaderPath, getClass().getClassLoader(), classLoaderName,
                installPath, canInstrument, logFactory);
            classLoaders.put(classLoaderName, cl);
            return cl;
        }        
    }



    /**
     * Load module specific properties.
     *
     * @param cl ClassLoader used to find properties
     * @param moduleName name of the module corresponding to the properties
     * @return properties for the given module
     */
    private PropertiesUtil getModuleProperties(ClassLoader cl, String moduleName)
    {
        PropertiesUtil moduleProperties = null;
        String modulePropertiesFileName = InstallUtil.CONFIG_DIR +
            props.getProperty(moduleName + PROPERTIES_SUFFIX);

        try
        {
            if(modulePropertiesFileName != null)
            {
                if(cl != null && cl instanceof ModuleClassLoader)
                {
                    ModuleClassLoader mcl = (ModuleClassLoader)cl;
                    File f = new File(mcl.getInstallDir(), modulePropertiesFileName);
                    if(f.exists() && f.canRead()) {
                        IModuleLoaderHook hook =
                            mcl.getModuleLoaderHook();
                        moduleProperties = hook.createDynamicPropertiesUtil(f);
                    }
                }
                else
                {
                    File f = new File(getInstallDir(), modulePropertiesFileName);
                    if(f.exists() && f.canRead())
                    {
                        IModuleLoaderHook hook =  ModuleClassLoader.getModuleLoaderHook(cl);
                        moduleProperties = hook.createDynamicPropertiesUtil(f);
                    }
                }
            }
            if(moduleProperties == null)
            {
                moduleProperties = new PropertiesUtil(logFactory);
            }
            // system properties prefixed with the module name override the module's properties
            Properties sys = System.getProperties();
            Enumeration sysList = sys.propertyNames();
            String moduleStart = moduleName + ".";
            int startLength = moduleStart.length();
            while (sysList.hasMoreElements()) {
                String sysProperty = (String)sysList.nextElement();
                if (sysProperty.startsWith(moduleStart)) {
                    moduleProperties.setProperty(sysProperty.substring(startLength) , sys.getProperty(sysProperty));
                }
            }
        }
        catch(IOException ioe)
        {
            logFactory.getLog(LOGGING_CATEGORY).severe("Error loading module properties", ioe);
        }

        return moduleProperties;
    }

    /**
     * This method will return the specified module object by its full name.
     * @param name Full name of the module object
     */
    public Object getObjectByFullName(String name)
    {
        return pico.getComponentInstance(name);
    }

    ComponentAdapter getObjectComponentAdapter(String objectName)
    {
        return pico.getComponentAdapter(objectName);
    }

    /**
     * Returns the full name based on a simple object name and a module
     * name.  Note that this does <b>not</b> do a lookup in names to
     * resolve the moduleName, it just concatenates the two with a slash
     * used as a delimiter.
     * @param moduleName
     * @param objectName
     * @return Full object name
     */
    static String getFullModuleObjectName(String moduleName, String objectName)
    {
        return moduleName + MODULE_NAME_DELIMITER + objectName;
    }

    /**
     * Checks that initialization has been started.
     * @throws IllegalStateException if initializeEverything has not been called.
     */
    public synchronized void waitUntilInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Bad initialization");
        }
    }

protected ModuleLoader() {
    pico.registerComponentInstance(ModuleLoader.class, this);
}    



    private class ForwardReference implements ComponentAdapter
    {
        private final String referenceName;
        public Object getComponentKey() {return referenceName;}
        public Class getComponentImplementation() {return getClass();}
        public Object getComponentInstance(PicoContainer container) throws PicoInitializationException, PicoIntrospectionException { return pico.getComponentAdapter(referenceName).getComponentInstance(container);}
        public void verify(PicoContainer container) throws PicoIntrospectionException { pico.getComponentAdapter(referenceName).verify(container); }
        public void accept(PicoVisitor visitor) { pico.getComponentAdapter(referenceName).accept(visitor); }
        public ForwardReference(String referenceName) {this.referenceName = referenceName;}        
    }
}
