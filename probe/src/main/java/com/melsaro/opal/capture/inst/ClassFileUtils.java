package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.util.PfmtByteArrayInputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @internal
 * Utility for manually parsing class files.
 *
 */
class ClassFileUtils {

    private static int MALFORMED_CP = -99;

    /**
     * Get the fully qualified name of the class as defined
     * in the class file stored in the provided stream.  Returns
     * null on any error.
     *
     * @param dataStream
     * The datastream holding the class file to read.
     * @return The name of the class or null on error.
     */
    public static String getClassName(PfmtByteArrayInputStream dataStream) {
        try {
            DataInputStream data = new DataInputStream(dataStream);
            if (data.readInt() == 0xcafebabe) { //check the classfile magic number
                data.readUnsignedShort(); //minor number
                data.readUnsignedShort(); //major number
                int cp_count = data.readUnsignedShort();
                int offsets[] = new int[cp_count];

                for(int i=1; i<cp_count; i++) {
                    byte tag = data.readByte();
                    offsets[i] = readConstant(data, tag, dataStream.getPosition());
                    if (MALFORMED_CP == offsets[i]) return null;
                    switch(tag) {
                        case Constants.CONSTANT_Long: //long
                        case Constants.CONSTANT_Double: //double
                            i++;
                            break;
                    }
                }

                data.readUnsignedShort(); //access flags
                int thisClassIndex = data.readUnsignedShort(); //this class

                int nameUtf8Index = offsets[thisClassIndex];
                if (nameUtf8Index >= 0) {
                    int utf8Index = offsets[nameUtf8Index];
                    if (utf8Index >= 0) {
                        dataStream.reset(utf8Index);
                        return data.readUTF().replace('/', '.');
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException oobe) {
        } catch (IOException ioe) {
        }

        return null;
    }

    /**
     * Get a list containing the names of all the interfaces this
     * class implements, followed by the name of its super class.
     * Returns null on error.
     *
     * @param dataStream
     * The datastream holding the class file to read.
     * @return An ArrayList containing all the names of classes this
     * class implements or extends, or null on error.
     */
    public static List getSuperClassNames(PfmtByteArrayInputStream dataStream) {
        try {
            DataInputStream data = new DataInputStream(dataStream);
            if (data.readInt() == 0xcafebabe) { // check the classfile
                data.readUnsignedShort(); //minor number
                data.readUnsignedShort(); //major number

                int[] offsets = createConstantOffsetArray(data, dataStream);

                data.readUnsignedShort(); // access flags
                data.skipBytes(2); //this class name

                int superClassIndex = data.readUnsignedShort();
                String superClassName =
                    classNameFromClassIndex(dataStream, data, superClassIndex,
                                            offsets);

                int interfaceCount = data.readUnsignedShort();
                List result = new ArrayList(interfaceCount+1);

                for(int i = 0; i < interfaceCount; i++) {
                    superClassIndex = data.readUnsignedShort();
                    result.add(classNameFromClassIndex(dataStream, data, superClassIndex,
                                                       offsets));
                }

                result.add(superClassName);
                return result;
            }
        } catch (ArrayIndexOutOfBoundsException oobe) {
            LoggerManager.warning(ClassFileUtils.class,
                                  "getSuperClassNames", oobe);
        } catch (IOException ioe) {
            //Looks like we may have a corrupted stream
            LoggerManager.warning(ClassFileUtils.class,
                                  "getSuperClassNames", ioe);
        }

        return null;
    }

    private static int[] createConstantOffsetArray(DataInputStream data,
                                                   PfmtByteArrayInputStream dataStream)
        throws IOException {
        int cp_count = data.readUnsignedShort();
        int offsets[] = new int[cp_count];
        for(int i=1; i<cp_count; i++) {
            byte tag = data.readByte();
            offsets[i] = readConstant(data, tag, dataStream.getPosition());

            if (MALFORMED_CP == offsets[i]) {
                throw new EOFException();
            }

            //Constants of types long/double take up two constant pool
            //entries, so we need to skip the next index
            switch(tag) {
                case Constants.CONSTANT_Long:
                case Constants.CONSTANT_Double:
                    i++;
                    break;
            }
        }
        return offsets;
    }

    private static String classNameFromClassIndex(PfmtByteArrayInputStream dataStream,
                                                  DataInput data,
                                                  int classIndex,
                                                  int[] offsets)
        throws IOException {
            int currentLocation = dataStream.getPosition();
        try {
            int nameUtf8Index = offsets[classIndex];
            if (nameUtf8Index >= 0) {
                int utf8Index = offsets[nameUtf8Index];
                if (utf8Index >= 0) {
                    dataStream.reset(utf8Index);
                    // Convert the classname to binary
                    String className = data.readUTF();
                    return className.replace('/', '.');
                }
            }
            return null;
        } finally {
            dataStream.reset(currentLocation);
        }
    }

    private static int readConstant(DataInputStream data, byte tag, int currentPosition) throws IOException {
        switch(tag) {
            case Constants.CONSTANT_Utf8: //utf-8
                int len = data.readUnsignedShort();
                data.skipBytes(len);
                return currentPosition;
            case Constants.CONSTANT_Class: //class
                return data.readUnsignedShort();
            case Constants.CONSTANT_Fieldref: //field
            case Constants.CONSTANT_Methodref: //method
            case Constants.CONSTANT_InterfaceMethodref: //interfacemethod
            case Constants.CONSTANT_NameAndType: //name/type
                data.skipBytes(4);
                return -1;
            case Constants.CONSTANT_Integer: //int
            case Constants.CONSTANT_Float: //float
                data.skipBytes(4);
                return -1;
            case Constants.CONSTANT_Long: //long
            case Constants.CONSTANT_Double: //double
                data.skipBytes(8);
                return -1;
            case Constants.CONSTANT_String: //string
            case 16: //method type
            case 19: //module
            case 20: //package
                data.skipBytes(2);
                return -1;
            case 15: //method handle
                data.skipBytes(3);
                return -1;
            case 17: //dynamic
            case 18: //invokedynamic
                data.skipBytes(4);
                return -1;
            default:
                return MALFORMED_CP;
        }
    }
}
