package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Field;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * This class instruments the WebSphere 6 HTTP coloring code.
 */
public class IBMWAS6HttpOutboundChannelConnection extends HttpConnectionPoint
{
    public static final String HTTP_CONNECTION_CLASS = "com.ibm.ws.webservices.engine.transport.http.HttpOutboundChannelConnection";

    public static final String HTTP_OUTBOUND_SERVICE_CTX_FIELD_NAME = "httpOutSC";

    public static final String HTTP_OUTBOUND_SERVICE_CTX_FIELD_TYPE = "Lcom/ibm/wsspi/http/channel/outbound/HttpOutboundServiceContext;";

    /**
     *
     * @param data the InstrumentationData
     * @param list the InstructionList
     *
     * @return false if the expected field is missing or has an unexpected type, true otherwise
     *
     */
    public boolean generateMethodStart(InstrumentationData data, InstructionList list)
    {
        // the connection class must have the outbound service context field with the expected type
        Field serviceContextField = data.getClassGen().containsField(HTTP_OUTBOUND_SERVICE_CTX_FIELD_NAME);

        if (serviceContextField == null)
        {
            LoggerManager.warning("com.melsaro.opal.capture.inst", "Failed to instrument " + HTTP_CONNECTION_CLASS + ". No such field name:" + HTTP_OUTBOUND_SERVICE_CTX_FIELD_NAME + ". No outbound HTTP coloring for SOAP requests!");
            return false;
        }

        if (!HTTP_OUTBOUND_SERVICE_CTX_FIELD_TYPE.equals(serviceContextField.getType().getSignature()))
        {
            LoggerManager.warning("com.melsaro.opal.capture.inst", "Failed to instrument " + HTTP_CONNECTION_CLASS +
                ". Unexpected field type for:" + HTTP_OUTBOUND_SERVICE_CTX_FIELD_NAME +
                ".found type: " + serviceContextField.getType().getSignature() + ". No outbound HTTP coloring for SOAP requests!");
            return false;
        }
        final BranchInstruction ifnull = createPreColoringCode(data, list);
        // set the header
        // call HttpRequestMessage.setHeader(coloringHeader, value); 185 is invokeinterface
        list.append(data.createInvoke("com.ibm.wsspi.http.channel.HttpRequestMessage", "setHeader",
                         "(Ljava/lang/String;Ljava/lang/String;)V", Constants.INVOKEINTERFACE));

        createPostColoringCode(data, list, ifnull);
        return true;
    }

    /**
     * Generates the code that loads the HttpRequestMessage of this.httpOutSC.
     *
     * @param data the InstrumentationData
     * @param list the InstructionList
     */
    protected void createGetConnection( InstrumentationData data, InstructionList list)
    {
        // get the HttpOutboundServiceContext object from this.httpOutSC
        list.append(new ALOAD(0));
        // the "(this)";
        list.append(data.createGetField(HTTP_CONNECTION_CLASS, HTTP_OUTBOUND_SERVICE_CTX_FIELD_NAME,
                        Type.getType(HTTP_OUTBOUND_SERVICE_CTX_FIELD_TYPE)));
        // call HttpOutboundServiceContext.getRequest; 185 is invokeinterface
        list.append(data.createInvoke("com.ibm.wsspi.http.channel.outbound.HttpOutboundServiceContext", "getRequest",
                                         "()Lcom/ibm/wsspi/http/channel/HttpRequestMessage;", Constants.INVOKEINTERFACE));
    }


    /**
     * Constructor IBMWAS6HttpOutboundChannelConnection
     *
     * @param point
     * @param profileReader
     * @param scopeData
     * @param detail
     */
    public IBMWAS6HttpOutboundChannelConnection(String point, ProfileReader profileReader, ScopeData scopeData, Detail detail)
    {
        super(point, profileReader, scopeData, detail);

		if(profileReader.getProfileString(point, "class", null) == null)
		{
			super.className = new Expression(HTTP_CONNECTION_CLASS);
			super.methodKey = new Expression("sendSOAPRequest (Lcom/ibm/ws/webservices/engine/transport/channel/OutboundOutputStream;)V");
			super.heirarchyRecursionMode = 1;
		}
	}
}
