package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * @mdo.parent class="com.melsaro.opal.capture.inst.ClassData"
 */
public class MethodData {

    /**
     * Reference to parent ClassData
     */
    public ClassData classData;

    /**
     * @mdo.include
     */
    public String methodName;
    /**
     * -1 means no token has been assigned yet. The lazy getters and discoverSymbols test for it,
     * and write() emits it as is.
     */
    private int methodNameToken = -1;


    /**
     * @mdo.include
     */
    public String methodSignature;
    private int methodSignatureToken = -1;


    /**
     * @mdo.include
     */
    public String returnType;
    private int returnTypeToken = -1;

    /**
     * @mdo.include
     */
    private String humanReadableFullName;
    private int humanReadableFullNameToken = -1;


    /**
     * Matched flags from operational map.
     */
    public int flags;

    /**
     * Convenience method to create a new LocationData instance from parent
     * ClassData instance for this MethodData
     *
     * @return A new LocationData instance configured by parent ClassData
     *         instance
     */
    public LocationData newLocation() {
        // This needs classData to be set, because the parent builds the location.
        return this.classData.newLocation(this);
    }

    /**
     * Returns methodName as symbol token
     * If the token has not yet been discovered, it will be discovered
     *
     * @param context Context for Thread-specific data
     * @return int Token for persistable methodName
     */
    public int getMethodNameToken(final ThLocalContext context) {
        // The first token found is cached. Later calls return it even when given a context with a
        // different symbol table.
        if (this.methodNameToken == -1) {
            IStringSymbolTableGen table = context.getSymbolTable();
            this.methodNameToken = table.getToken(methodName);
        }
        return this.methodNameToken;
    }

    /**
     * Returns methodSignature as symbol token
     * If the token has not yet been discovered, it will be discovered
     *
     * @param context Context for Thread-specific data
     * @return int Token for persistable methodSignature
     */
    public int getMethodSignatureToken(final ThLocalContext context) {
        if (this.methodSignatureToken == -1) {
            IStringSymbolTableGen table = context.getSymbolTable();
            this.methodSignatureToken = table.getToken(methodSignature);
        }
        return this.methodSignatureToken;
    }

    /**
     * @return String
     * @mdo.include
     */
    public String getHumanReadableFullName() {
        if (this.humanReadableFullName == null) {
            int bi = this.methodSignature.indexOf('(');
            String arguments = this.methodSignature.substring(bi);
            // The name is computed once and cached. Changing methodSignature afterwards does not
            // refresh it, but discoverSymbols can overwrite it from its token.
            this.humanReadableFullName = BCELUtil.methodSignatureToString(this.methodSignature);
        }
        return this.humanReadableFullName;
    }

    /**
     * Returns humanReadableFullName as symbol token
     * If the token has not yet been discovered, it will be discovered
     *
     * @param context Context for Thread-specific data
     * @return int Token for persistable humanReadableFullName
     */
    public int getHumanReadableFullNameToken(final ThLocalContext context) {
        if (this.humanReadableFullNameToken == -1) {
            IStringSymbolTableGen table = context.getSymbolTable();
            // This resolves the string through getHumanReadableFullName(), so it needs
            // methodSignature to be set when no name is cached yet.
            this.humanReadableFullNameToken = table.getToken(this.getHumanReadableFullName());
        }
        return this.humanReadableFullNameToken;
    }

    /**
     * Throws IllegalStateException if the humanReadableFullName symbol token is
     * not available
     *
     * @return int Token for persistable humanReadableFullName
     */
    public int getHumanReadableFullNameToken() {
        // The no-argument token getters only read the cache. Call discoverTokens, read() or the
        // token constructor first, or they throw.
        if (this.humanReadableFullNameToken == -1) {
            throw new IllegalStateException("Token not initialized");
        }
        return this.humanReadableFullNameToken;
    }

    /**
     * Throws IllegalStateException if the methodName symbol token is not
     * available
     *
     * @return int Token for persistable methodName
     */
    public int getMethodNameToken() {
        if (this.methodNameToken == -1) {
            throw new IllegalStateException("Token not initialized");
        }
        return this.methodNameToken;
    }

    /**
     * Throws IllegalStateException if the methodSignature symbol token is not
     * available
     *
     * @return int Token for persistable methodSignature
     */
    public int getMethodSignatureToken() {
        if (this.methodSignatureToken == -1) {
            throw new IllegalStateException("Token not initialized");
        }
        return this.methodSignatureToken;
    }

    /**
     * Throws IllegalStateException if the returnType symbol token is not
     * available
     *
     * @return int Token for persistable returnType
     */
    public int getReturnTypeToken() {
        if (this.returnTypeToken == -1) {
            throw new IllegalStateException("Token not initialized");
        }
        return this.returnTypeToken;
    }

    /**
     * Returns returnType as symbol token
     * If the token has not yet been discovered, it will be discovered
     *
     * @param context Context for Thread-specific data
     * @return int Token for persistable returnType
     */
    public int getReturnTypeToken(final ThLocalContext context) {
        if (this.returnTypeToken == -1) {
            IStringSymbolTableGen table = context.getSymbolTable();
            this.returnTypeToken = table.getToken(this.returnType);
        }
        return this.returnTypeToken;
    }

    /**
     * Discover all tokens for MethodData list of persistable references
     *
     * @param context Context Thread-specific context to access persistable symbol
     *                map and temporary values during discover process
     */
    public void discoverTokens(final ThLocalContext context) {

        // Iterate strings to find discover tokens...
        this.getMethodNameToken(context);
        // The parent ClassData tokens are discovered too, because write() serializes the parent
        // after these four ints.
        this.getMethodSignatureToken(context);
        this.getReturnTypeToken(context);
        this.getHumanReadableFullNameToken(context);

        // Unwrap this instance to find all persistable references

        this.classData.discoverTokens(context);

    }

    /**
     * Discovery symbols of discovered tokens for each of the MethodData
     * persistable references along the unwrapped instance path.
     *
     * @param table Persistable symbol map to discover symbols for tokens
     */
    public void discoverSymbols(final IStringSymbolTableGen table) {

        // Iterate tokens to find existing symbols...
        if (this.methodNameToken != -1) {
            // Only fields that hold a token are replaced. A -1 field keeps its current string.
            this.methodName = table.getString(this.methodNameToken);
        }
        if (this.methodSignatureToken != -1) {
            this.methodSignature = table.getString(this.methodSignatureToken);
        }
        if (this.returnTypeToken != -1) {
            this.returnType = table.getString(this.returnTypeToken);
        }
        if (this.humanReadableFullNameToken != -1) {
            this.humanReadableFullName = table.getString(this.humanReadableFullNameToken);
        }

        // Unwrap this instance to find all persistable references

        this.classData.discoverSymbols(table);
    }

    /**
     * Handles the serialization of an instance.
     */
    public void write(DataOutput helper) throws IOException {
        // The field order here is the wire format. read() consumes the same four ints in the same
        // order, then the flag.
        helper.writeInt(this.methodNameToken);
        helper.writeInt(this.methodSignatureToken);
        helper.writeInt(this.returnTypeToken);


        helper.writeInt(this.humanReadableFullNameToken);


        if (this.classData != null) {
            // The flag is inverted: false means a ClassData follows and true means it is absent.
            helper.writeBoolean(false);
            this.classData.write(helper);
        } else {
            helper.writeBoolean(true);
        }
    }

    /**
     * Handles deserialization of instance.  If instance is null, a new
     * instance is created.  Otherwise, the deserialized data is used to
     * update the existing instance.
     */
    public static MethodData read(DataInput helper, MethodData methodData)
        throws IOException {
        int methodNameToken = helper.readInt();
        int methodSignatureToken = helper.readInt();
        int returnTypeToken = helper.readInt();

        int humanReadableFullNameToken = helper.readInt();

        ClassData classData = null;
        // When the instance is reused, its existing ClassData is handed to ClassData.read so it
        // can be updated in place.
        if (!helper.readBoolean()) {
            if (methodData != null)
                classData = methodData.classData;
            classData = ClassData.read(helper, classData);
        }
        if (methodData == null)
            methodData =
                new MethodData(classData, methodNameToken,
                               methodSignatureToken, returnTypeToken,
                               humanReadableFullNameToken);
        else {
            // When the stream marks the parent as absent, a reused instance loses its previous
            // classData and gets null.
            methodData.classData = classData;

            methodData.methodNameToken = methodNameToken;
            methodData.methodSignatureToken = methodSignatureToken;
            methodData.returnTypeToken = returnTypeToken;

            // Only tokens are restored. The string fields keep their old values, or stay null on a
            // new instance, until discoverSymbols is called.
            methodData.humanReadableFullNameToken = humanReadableFullNameToken;


        }
        return methodData;
    }

    public MethodData(ClassData classData, String methodName,
                      String methodSignature) {
        this.classData = classData;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        // returnType is always derived from the signature, so the two stay consistent when built
        // from strings.
        this.returnType = BCELUtil.getReturnType(methodSignature);

    }

    //Token version of constructor
    public MethodData(ClassData classData, int nameToken, int methodSignatureToken, int returnTypeToken, int humanReadableToken) {
        // This constructor sets no strings. Call discoverSymbols before reading methodName,
        // methodSignature or returnType.
        this.classData = classData;
        this.methodNameToken = nameToken;
        this.methodSignatureToken = methodSignatureToken;
        this.returnTypeToken = returnTypeToken;
        this.humanReadableFullNameToken = humanReadableToken;
    }


}
