package com.melsaro.opal.capture.inst;

/**
 * Class loader that defines a class from the given bytes and instantiates it,
 * which runs the static initializer of the generated class.
 */
class SignatureClassFactoryClosure extends ClassLoader
{
    
    private final byte[] bytes;

    SignatureClassFactoryClosure(byte[] bytes)
    {
        this.bytes = bytes;
        defineAndInstantiate();
    }

    private void defineAndInstantiate()
    {
        Class gennedClass = defineClass(bytes, 0, bytes.length);
        try 
        {
            // The instance is discarded; only running the static initializer matters.
            gennedClass.newInstance();
        } 
        catch (InstantiationException e)
        {
            throw SignatureClassFactoryClosure.<RuntimeException>rethrow(e);
        } 
        catch (IllegalAccessException e) 
        {
            throw SignatureClassFactoryClosure.<RuntimeException>rethrow(e);
        }
    }

    // Propagates a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the checked exception escapes unchanged; the caller's throw
        // only satisfies the compiler.
        throw (T) thrown;
    }
    
}
