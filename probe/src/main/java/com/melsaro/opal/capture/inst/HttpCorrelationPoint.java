/*
 * Injects bytecode that reads correlation data from an HttpServletRequest and hands it to the
 * static ThreadContextProxy.updateHttpContext, then emits a matching removeHttpContext call at
 * method exit. The static block reads module properties once and builds the header names and the
 * proxy descriptor. At a callee start or before a call site, the request is loaded from a local
 * slot and the code pushes, in order, the Location, one getHeader result per header, a URI (or
 * merge name) slot and a ParameterList slot. The parameter specs in argsByExpr and argsExprList
 * are static, so every instance's args_by_class entries collect there and are visible to all
 * instances. When the profile names no class, the four-argument constructor targets
 * HttpServlet.service and also registers a JSP point and an HttpAddServicePoint.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.CHECKCAST;
import com.melsaro.apache.bcel.generic.DUP2;
import com.melsaro.apache.bcel.generic.GOTO;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.INSTANCEOF;
import com.melsaro.apache.bcel.generic.INVOKEINTERFACE;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LDC;
import com.melsaro.apache.bcel.generic.LocalVariableGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.PUSH;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.util.ParameterList;
import com.melsaro.opal.util.ArrayListSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * HttpCorrelationPoint, makes a Proxy call on Servlet Service method
 * to pass HTTP Headers and Request parameter.
 */
public class HttpCorrelationPoint extends MethodInvocation implements ICalleePoint, ICallerPoint, IMethodInstrumentationPoint, IKeywordInstrumentationPoint
{

	/**
	 * Also the last entry of CORRELATION_HEADERS, so its value is read from the request like the
	 * other headers.
	 */
	public static final String HTTP_COLORING_HEADER = "X-Mercury-Diag-HTTP-Color";

        protected static final String SERVICE_SIGNATURE = "service (Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
        /**
         * Matches either service or _jspService method keys and is paired with HttpJspPage in the
         * constructor; the leading "!" has the same form as the pattern the constructor builds for
         * addServiceClassesExpr.
         */
        protected static final String JSP_SERVICE_SIGNATURE = "!(service .*)|(_jspService .*)";
        protected static final String DO_POST_DO_GET_SIGNATURE = "!(doPost .*)|(doGet .*)";

	private static final String PROXY_CLASS_NAME = "com.melsaro.opal.capture.proxy.ThreadContextProxy";
	private static final String PROXY_SET_METHOD_NAME = "updateHttpContext";
	/**
	 * Built in the static block: a Location, one String per correlation header, one String for the
	 * URI slot and a ParameterList. With the nine headers that gives eleven parameters, which must
	 * match exactly what callGetHeader leaves on the stack.
	 */
	private static final String PROXY_SET_METHOD_SIGNATURE;

	private static final String PROXY_UNSET_METHOD_NAME = "removeHttpContext";
	/**
	 * Takes only the Location, which is all that callRemoveContext pushes.
	 */
	private static final String PROXY_UNSET_METHOD_SIGNATURE = "(Lcom/melsaro/opal/capture/proxy/Location;)V";

	private static final String[] CORRELATION_HEADERS;

	private static final String PARAMETERLIST_CLASS_NAME = ParameterList.class.getName();

	/**
	 * Internal descriptor form, here "Lcom/melsaro/opal/capture/util/ParameterList;".
	 */
	private final static String INT_PARAMETERLIST_CLASS_NAME = "L" + PARAMETERLIST_CLASS_NAME.replace('.', '/') + ";";
	private final static String ADD_PARAMETER_NAME = "addParameter";
	/**
	 * addParameter is called with INVOKESTATIC and returns the list it was given, so
	 * loadParameters can chain one call per parameter without any local variable.
	 */
	private final static String ADD_PARAMETER_SIG = "(" + INT_PARAMETERLIST_CLASS_NAME + "Ljava/lang/String;Ljava/lang/String;)" + INT_PARAMETERLIST_CLASS_NAME;

	private static final boolean COLLECT_REQUEST_URI;
	private static final boolean COLLECT_HEADERS;
	/**
	 * Upper bound on the number of request parameters captured per instrumented class, 10 unless
	 * configured.
	 */
	private static final int MAX_ARGS_BY_CLASS;
	private static final boolean USE_UNDERSCORE_IN_HEADERS;

	private static final boolean USE_WEBLOGIC_GET_PARAMETER;
	private static final String WEBLOGIC_SERVLET_REQUEST_CLASS = "weblogic.servlet.internal.ServletRequestImpl";

	private static final String HTTP_SERVLET_REQUEST_CLASS_NAME = "javax.servlet.http.HttpServletRequest";

	private static final String GET_HEADER_METHOD_NAME = "getHeader";
	private static final String GET_HEADER_METHOD_SIGNATURE = "(Ljava/lang/String;)Ljava/lang/String;";

	private static final String GET_REQUEST_URI_METHOD_NAME = "getRequestURI";
	private static final String GET_REQUEST_URI_METHOD_SIGNATURE = "()Ljava/lang/String;";

	static
	{
		StringBuffer signature = new StringBuffer("(");
		signature.append("Lcom/melsaro/opal/capture/proxy/Location;");

		// The static block needs the instrumentation control and its module to be available when
		// this class is first loaded.
		InstrumentationControl instrumentationControl = AbstractInstrumentationPoint.getInstrumentationControl();

		PropertiesUtil moduleProperties = instrumentationControl.getModule().getModuleProperties();

		COLLECT_REQUEST_URI = moduleProperties.getProperty( "use.getRequestUri", true);
		COLLECT_HEADERS = moduleProperties.getProperty( "collect.headers", true);
		MAX_ARGS_BY_CLASS = moduleProperties.getProperty( "max.args.by.class", 10);
		USE_UNDERSCORE_IN_HEADERS = moduleProperties.getProperty( "use.underscore.in.headers", false);
		USE_WEBLOGIC_GET_PARAMETER = moduleProperties.getProperty( "use.weblogic.get.parameter", false);

		// the header names depend on the configured separator
		String headerSeparator = USE_UNDERSCORE_IN_HEADERS ? "_" : ".";
		// With the default "." separator the first two names are "lr.start.transaction.name" and
		// "lr.start.transaction.id"; with use.underscore.in.headers they become
		// "lr_start_transaction_name" and "lr_start_transaction_id". The array order is the
		// argument order passed to the proxy.
		CORRELATION_HEADERS = new String[] 	{
			"lr" + headerSeparator + "start" + headerSeparator + "transaction" + headerSeparator + "name",
			"lr" + headerSeparator + "start" + headerSeparator + "transaction" + headerSeparator + "id",
			"X-PfmtTag",
			"mercuryhostname",
			"mercurysessionname",
			"mercurylocationname",
			"mercurytransactionname",
			"mercurytransexecuniqueid",
			HTTP_COLORING_HEADER,
		};

		for (int i = 0; i < CORRELATION_HEADERS.length; ++i)
		{
			signature.append("Ljava/lang/String;");
		}
		// The extra String slot carries either the request URI or the merge name.
		signature.append("Ljava/lang/String;");
		signature.append(INT_PARAMETERLIST_CLASS_NAME);
		signature.append(")V");
		PROXY_SET_METHOD_SIGNATURE = signature.toString();
	};

	private final String mergeName;;
	private final ExpressionList mergeUriClassesList;
	private final Expression addServiceClassesExpr;

	/**
	 * Maps the value of a class expression to its list of parameter names; it is filled by
	 * readArgsByClass and read by loadParameters and the constructor.
	 */
	private final static HashMap argsByExpr = new HashMap();
	private final static ExpressionList argsExprList = new ExpressionList();

	/**
	 * Parses comma-separated sections of the form classExpr&param&param. For example
	 * "com.a.Foo&user&id" stores the list [user, id] under the value of the expression
	 * "com.a.Foo".
	 */
	private void readArgsByClass(String argsByClass)
	{
		StringTokenizer classSectionTokenizer = new StringTokenizer(argsByClass, ",");
		while (classSectionTokenizer.hasMoreTokens())
		{
			String specName = classSectionTokenizer.nextToken().trim();

			int indexOfAnd = specName.indexOf("&");
			// A section with no "&", or with "&" as its last character, names no parameters and is
			// skipped.
			if (indexOfAnd == -1 || indexOfAnd + 1 >= specName.length())
			{
				LoggerManager.warning(HttpCorrelationPoint.class,
						"Ignoring invalid argsByClass spec section '" + specName + "'");
				continue;
			}

			final Expression classExpr = new Expression(specName.substring(0, indexOfAnd));

			// Only the first spec seen for an expression is kept, across all instances, because
			// both collections are static.
			if (argsExprList.containsExact(classExpr) == false)
			{
				argsExprList.add(classExpr);

				final ArrayList argsList = new ArrayList();
				final StringTokenizer argTokenizer = new StringTokenizer(specName.substring(indexOfAnd + 1), "&");
				while (argTokenizer.hasMoreTokens())
				{
					final String token = argTokenizer.nextToken();

					if (token.length() > 0)
						argsList.add(token);
				}
				argsByExpr.put(classExpr.getValue(), argsList);
			}
		}
	}

	/**
	 * @return "http correlation"
	 */
	public String getKeyword()
	{
		return "http correlation";
	}

	/*
	 * The points that consume this keyword
	 */
	/**
	 * Gets the points
	 * @return 1
	 */
	public int getKeywords()
	{
		return LocationData.KEY_HTTP_CORRELATION;
	}

	/**
	 * @return false
	 */
	public boolean shouldUseKeyword()
	{
		return false;
	}

	/**
	 * @return false
	 */
	public boolean onlyWhenAggregated()
	{
		return false;
	}

	/**
	 * If onlyWhenAggregated returns FALSE this MAY be called.
	 * These methods do NOT need to be overriden if you don't instrument point and its subclasses
	 * in which case it can be assumed that the instrumenting points validateModuleData methods
	 * will be called the next time the Module's profile is loaded
	 *
	 * @param point the IInstrumentationPoint
	 *
	 * @return 0 or 1
	 */
	public int conflictsWith(IInstrumentationPoint point)
	{
		// Caller and callee method points and other instances of this class are reported as
		// aggregating with this point; any other point is reported as an unknown conflict.
		if ((point instanceof CallerMethod) || (point instanceof CalleeMethod))
			return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;

		return point.getClass().equals(getClass()) ? InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF : InstrumentationPointFactory.CONFLICT_UNKNOWN;
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 * @return FALSE if it is a caller
	 *
	 */
	public boolean generateMethodStart(InstrumentationData data, InstructionList list)
	{
		// ignore caller all instrumentation is in by the CalleePoint
		if (isCaller())
			return false;

		// On the callee side slot 1 is the first argument of the instance method, the
		// HttpServletRequest in service(request, response).
		callGetHeader(data, list, 1);

		return true;
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 * @return true always
	 *
	 */
	public boolean generateBefore(InstrumentationData data, InstructionList list)
	{
		final ObjectType servletRequestType = new ObjectType(HTTP_SERVLET_REQUEST_CLASS_NAME);
		final LocalVariableGen servletRequestVariable = data.methodGen.addLocalVariable("cor_req", servletRequestType, null, null);
		final int servletRequestVariableIndex = servletRequestVariable.getIndex();

		// At a call site the stack ends with request, response. DUP2 copies both, POP drops the
		// copied response, and ASTORE saves the copied request in the new local "cor_req". The
		// original two arguments stay on the stack for the real call.
		list.append(new DUP2());
		list.append(new POP());
		list.append(new ASTORE(servletRequestVariableIndex));
		callGetHeader(data, list, servletRequestVariableIndex);

		return true;
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 */
	private void callGetHeader(InstrumentationData data, InstructionList list, int servletRequestVariableIndex)
	{
		// When enabled, the request is tested at run time for the WebLogic implementation class
		// and the full proxy call is emitted twice, once per branch.
		if (USE_WEBLOGIC_GET_PARAMETER)
		{
			list.append(new ALOAD(servletRequestVariableIndex));
			list.append(new INSTANCEOF(data.getConstantPool().addClass(WEBLOGIC_SERVLET_REQUEST_CLASS)));
			// Both branch targets start as placeholders at the current list end and are re-pointed
			// at the NOP markers once each branch's code has been appended.
			final BranchHandle ifInstanceOf = list.append(new IFEQ(list.getEnd()));
			callGetHeader(data, list, servletRequestVariableIndex, true);
			final BranchHandle elseInstanceOf = list.append(new GOTO(list.getEnd()));
			ifInstanceOf.setTarget(list.append(new NOP()));
			callGetHeader(data, list, servletRequestVariableIndex, false);
			elseInstanceOf.setTarget(list.append(new NOP()));
		}
		else
		{
			callGetHeader(data, list, servletRequestVariableIndex, false);
		}
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 */
	private void callGetHeader(InstrumentationData data, InstructionList list, int servletRequestVariableIndex, boolean isWebLogic)
	{
		final int getHeaderIndex = data.getConstantPool().addInterfaceMethodref(HTTP_SERVLET_REQUEST_CLASS_NAME, GET_HEADER_METHOD_NAME, GET_HEADER_METHOD_SIGNATURE);

		// The Location is the proxy's first argument, so it is pushed before any header value.
		data.loadLocation(list);

		for (int i=0; i<CORRELATION_HEADERS.length; ++i)
		{
			if (!COLLECT_HEADERS)
			{
				// A null is pushed for each header so that the stack still matches the proxy
				// descriptor when header collection is off.
				list.append(new ACONST_NULL());
			}
			else
			{
				list.append(new ALOAD(servletRequestVariableIndex));
				list.append(new PUSH(data.getConstantPool(), CORRELATION_HEADERS[i]));
				// The count 2 covers the request receiver plus the header-name argument.
				list.append(new INVOKEINTERFACE(getHeaderIndex, 2));
			}
		}

		if (COLLECT_REQUEST_URI)
		{
			// Classes matching merge_classes report the merge name in place of their URI and pass
			// no parameter list.
			final boolean shouldMerge = mergeUriClassesList.containsMatch(data.methodToModify.classData.className, data.threadContext.regex);

			if (shouldMerge)
			{
				if (mergeName != null && mergeName.length() > 0)
				{
					final int stringIndex = data.getConstantPool().addString(mergeName);

					// Each branch pushes exactly two values, the URI slot and the ParameterList
					// slot. A blank merge_uri_to trims to empty and yields two nulls.
					list.append(new LDC(stringIndex));
					list.append(new ACONST_NULL());
				}
				else
				{
					list.append(new ACONST_NULL());
					list.append(new ACONST_NULL());
				}
			}
			else
			{
				loadUri(data, list, servletRequestVariableIndex);
				loadParameters(data, list, servletRequestVariableIndex, isWebLogic);
			}
		}
		else
		{
			list.append(new ACONST_NULL());
			list.append(new ACONST_NULL());
		}

		final int setContextIndex = data.getConstantPool().addMethodref(PROXY_CLASS_NAME, PROXY_SET_METHOD_NAME, PROXY_SET_METHOD_SIGNATURE);

		// The stack now holds Location, nine header values, the URI slot and the list, in
		// PROXY_SET_METHOD_SIGNATURE order.
		list.append(new INVOKESTATIC(setContextIndex));
	}

	private void loadParameters(InstrumentationData data, InstructionList list, int requestVariableIndex, boolean isWeblogic)
	{
		// The initial null is the list that each addParameter call receives and returns; when no
		// expression matches, this null alone fills the ParameterList slot.
		list.append(new ACONST_NULL());

		// Each match is used as a key into argsByExpr, so the results are expected to be
		// expression value strings.
		final List matches = argsExprList.getAllMatches(data.methodToModify.classData.className, data.threadContext.regex);

		if (matches == null || matches.isEmpty())
			return;

		final ArrayListSet args = new ArrayListSet();

		Iterator matchesIter = matches.iterator();
		while (matchesIter.hasNext())
		{
			final String argsKey = (String)matchesIter.next();
			final ArrayList newArgs = ((ArrayList)argsByExpr.get(argsKey));

			if (newArgs != null)
			{
				args.addAll(newArgs);
			}
		}

		// Keeps only the first MAX_ARGS_BY_CLASS names in iteration order. For example, with 12
		// names and a limit of 10, the 11th and 12th are removed.
		if ((args.size() > MAX_ARGS_BY_CLASS))
		{
			InfrequentLogger.getInfrequentLogger(
					LoggerManager.getLogger(HttpCorrelationPoint.class),
					"over_maxArgs", "under_maxArgs", Long.MAX_VALUE)
			.warning("Arguments to capture for: " + data.methodToModify.classData.className + " exceeds max.args.by.class capturing the first " + MAX_ARGS_BY_CLASS + " arguments");

			int i = 0;
			Iterator toRemove = args.iterator();
			while (toRemove.hasNext())
			{
				toRemove.next();

				i += 1;
				if (i > MAX_ARGS_BY_CLASS) toRemove.remove();
			}
		}

		int getParmIndex;

		if (isWeblogic)
		{
			// WebLogic's two-argument getParameter is a virtual method on the implementation
			// class, so the request has to be cast before the call.
			getParmIndex = data.getConstantPool().addMethodref(WEBLOGIC_SERVLET_REQUEST_CLASS, "getParameter", "(Ljava/lang/String;Z)Ljava/lang/String;");
		}
		else
		{
			getParmIndex = data.getConstantPool().addInterfaceMethodref("javax.servlet.ServletRequest", "getParameter", "(Ljava/lang/String;)Ljava/lang/String;");
		}

		final int addParameterIndex = data.getConstantPool().addMethodref(PARAMETERLIST_CLASS_NAME, ADD_PARAMETER_NAME, ADD_PARAMETER_SIG);

		matchesIter = args.iterator();
		while (matchesIter.hasNext())
		{
			final String paramName = (String)matchesIter.next();

			final int stringIndex = data.getConstantPool().addString(paramName);
			// Per parameter the stack becomes list, name, request, name (plus true for WebLogic).
			// getParameter replaces the request and its arguments with the value, and
			// addParameter(list, name, value) leaves the list for the next parameter.
			list.append(new LDC(stringIndex));
			list.append(new ALOAD(requestVariableIndex));

			if (isWeblogic)
			{
				final int weblogicClassIndex = data.getConstantPool().addClass("weblogic.servlet.internal.ServletRequestImpl");
				list.append(new CHECKCAST(weblogicClassIndex));
			}

			list.append(new LDC(stringIndex));

			if (isWeblogic)
			{
				// Passes true as the boolean second argument of WebLogic's getParameter.
				list.append(new ICONST(1));
				list.append(new INVOKEVIRTUAL(getParmIndex));
			}
			else
			{
				list.append(new INVOKEINTERFACE(getParmIndex, 2));
			}

			list.append(new INVOKESTATIC(addParameterIndex));
		}
	}

	private void loadUri(InstrumentationData data, InstructionList list, int requestVariableIndex)
	{
		list.append(new ALOAD(requestVariableIndex));

		final int getURIIndex = data.getConstantPool().addInterfaceMethodref(HTTP_SERVLET_REQUEST_CLASS_NAME, GET_REQUEST_URI_METHOD_NAME, GET_REQUEST_URI_METHOD_SIGNATURE);

		// The count 1 is just the request receiver, since getRequestURI takes no arguments.
		list.append(new INVOKEINTERFACE(getURIIndex, 1));
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 * @return true always
	 *
	 */
	public boolean generateMethodFinally(InstrumentationData data, InstructionList list)
	{
		// Both finally and after paths emit removeHttpContext, undoing the context set by
		// generateMethodStart or generateBefore.
		callRemoveContext(data, list);

		return true;
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 * @return true always
	 *
	 */
	public boolean generateAfter(InstrumentationData data, InstructionList list)
	{
		callRemoveContext(data, list);

		return true;
	}

	/**
	 *
	 * @param data the InstrumentationData
	 * @param list the InstructionList
	 *
	 */
	private void callRemoveContext( InstrumentationData data, InstructionList list)
	{
		final int removeContextIndex = data.getConstantPool().addMethodref(PROXY_CLASS_NAME, PROXY_UNSET_METHOD_NAME, PROXY_UNSET_METHOD_SIGNATURE);

		data.loadLocation(list);

		list.append(new INVOKESTATIC(removeContextIndex));
	}

	public HttpCorrelationPoint(String point, ProfileReader profileReader, ScopeData scopeData, Detail detail)
	{
		this(point, profileReader, scopeData, detail, false);

		// The defaults apply only when the profile leaves "class" unset; otherwise the class and
		// method keys come from the profile.
		if (profileReader.getProfileString(point, "class", null) == null)
		{
			super.className = new Expression("javax.servlet.http.HttpServlet");
			super.methodKey = new Expression(SERVICE_SIGNATURE);
			super.heirarchyRecursionMode = 2;

			// The five-argument constructor is used because this one would register its extra
			// points again and recurse.
			HttpCorrelationPoint jspPoint = new HttpCorrelationPoint(point, profileReader, scopeData, detail, true);
			jspPoint.className = new Expression("javax.servlet.jsp.HttpJspPage");
			jspPoint.methodKey = new Expression(JSP_SERVICE_SIGNATURE);
			jspPoint.heirarchyRecursionMode = 2;

			AbstractInstrumentationPoint.getInstrumentationControl().addPoint(jspPoint);

			final HttpAddServicePoint addServicePoint = new HttpAddServicePoint(point, profileReader, scopeData, detail);
			addServicePoint.className = addServiceClassesExpr;
			addServicePoint.methodKey = new Expression(DO_POST_DO_GET_SIGNATURE);
			// doPost/doGet are instrumented in classes matching addServiceClassesExpr, which is
			// built from the merge classes and the args_by_class keys.
			addServicePoint.heirarchyRecursionMode = 1;

			AbstractInstrumentationPoint.getInstrumentationControl().addPoint(addServicePoint);
		}
	}

	/**
	 * The boolean parameter only selects this overload, which reads the profile without setting
	 * default targets or registering extra points.
	 */
	public HttpCorrelationPoint(String point, ProfileReader profileReader, ScopeData scopeData, Detail detail, boolean ignored)
	{
		super(point, profileReader, scopeData, detail);

		// Defaults to "Static Content"; callGetHeader uses it only for classes matched by
		// merge_classes.
		mergeName = profileReader.getProfileString(point, "merge_uri_to", "Static Content").trim();
		mergeUriClassesList = new ExpressionList(profileReader.getProfileString(point, "merge_classes", ""));
		// Adds this point's specs to the static map shared with every other instance.
		readArgsByClass(profileReader.getProfileString(point, "args_by_class", ""));

		// Builds an alternation of all merge expressions followed by every argsByExpr key. For
		// merge expressions A and B and key C, the result is "!(A)|(B)|(C)".
		final StringBuffer regex = new StringBuffer("!");
		Iterator iter = mergeUriClassesList.iterator();
		while (iter.hasNext())
		{
			final Expression expression = (Expression)iter.next();
			regex.append("(" + expression.getValue() + ")");
			if (iter.hasNext())
				regex.append("|");
		}

		// Because argsByExpr is static, keys added by earlier instances are also included here.
		iter = argsByExpr.keySet().iterator();
		while (iter.hasNext())
		{
			final String className = (String)iter.next();
			regex.append("|(" + className + ")");
		}

		addServiceClassesExpr = new Expression(regex.toString());
	}
}
