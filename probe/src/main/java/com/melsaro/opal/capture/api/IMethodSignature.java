package com.melsaro.opal.capture.api;

/**
 * Object created with an invocation to support data capture in it's buffer form.
 * Since all data is essentially captured in a method invocation, this defines
 * the ability to have it's arguments set and retrieved for capture purposes.
 */
public interface IMethodSignature extends IReusable {
    /**
     * Generated Package Name.
     */
    public static final String PACKAGE_NAME = "com.melsaro.opal.capture.gen";

    /**
     * Generated Package Signature.
     */
    public static final String PACKAGE_SIGNATURE = PACKAGE_NAME.replace('.', '/');

    /**
     * Returns the total number of arguments for the signature.
     *
     * @return Argument Count.
     */
    public int getArgCount();

    /**
     * Returns the Object argument at the index specified.
     *
     * @param index Index of the argument to retrieve.
     * @return The object at the index specified.
     * @todo Look into autoboxing changes.
     */
    public Object getArg(int index);

    /**
     * Sets the argument at the specified index with the <code>Object</code>
     * instance provided.
     *
     * @param index Index of the argument to set.
     * @param arg   Argument to be stored at the index.
     * @todo Look into autoboxing changes.
     */
    public void setArg(int index, Object arg);

    /**
     * Returns the full set of arguments that exist on this signature.
     *
     * @return Array of arguments.
     */
    public Object[] getArgs();

    /**
     * Returns the signature of the argument at the specified index.
     *
     * @param index Index of the argument being requested.
     * @return Signature object at the index.
     */
    public Class getSignature(int index);
}
