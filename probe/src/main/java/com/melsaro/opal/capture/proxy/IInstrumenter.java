package com.melsaro.opal.capture.proxy;

/**
 * DESCRIPTION: Performs the byte code instrumentation.
 */

public interface IInstrumenter
{
    /**
     * offset and length pick out the class bytes inside byteCode, so the array may be larger than
     * the class; preProcess takes the same range.
     */
    public byte[] instrument(String fileName, ClassLoader loader, byte[] byteCode,
                             int offset, int length,
                             boolean instrument);

    public void preProcess(ClassLoader loader, byte[] byteCode, int offset, int length);

    /** Retrieve the bytes for the generated class if its loaded.  */
    public byte[] findGeneratedClass(String name, ClassLoader loader);

    public ClassLoader[] getClassLoaderSet() ;

    public void setReinstrumentControl(IReInstrumentControl ctrl);

    public IReInstrumentControl getReInstrumentControl();

    public void _dumpClass(String fileName, byte[] byteCode);
}
