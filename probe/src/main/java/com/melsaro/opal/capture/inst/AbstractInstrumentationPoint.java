package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.RMICaptureAgent;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.util.Regex;

import java.util.Iterator;

/**
 * This class is the default instrumentation point.  All instrumentation points should be derived from 
 * this parent class.
 *
 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint
 *
 */
public abstract class AbstractInstrumentationPoint
							implements IInstrumentationPoint
{
	/** The name of the instrumentation point (i.e., the group name) */
	private String pointName;
	/** The scope data used to define the points scoped area */
	private ScopeData scope;
	/** The level of detail to which the point should be instrumented */
	protected Detail detail;
	/** The data that defines how the point is sent to capture */
	private SinkMetaData sinkMetaData;

	/**
	 * Get the SignatureClassFactory component from the module loader.
	 */
	protected static SignatureClassFactory getSignatureFactory()
	{
	  return (SignatureClassFactory)JavaProbe.getModuleLoader().getComponentInstanceOfType(
	                                    SignatureClassFactory.class );
	}	  
	
	/**
	 * Get the InstrumentationControl component from the module loader.
	 */
	protected static InstrumentationControl getInstrumentationControl() {
	  return (InstrumentationControl)JavaProbe.getModuleLoader().getComponentInstanceOfType(
            InstrumentationControl.class );
	  
	}
	
	protected static RMICaptureAgent getRMICaptureAgent()
	{
	  return (RMICaptureAgent)JavaProbe.getModuleLoader().getComponentInstanceOfType(
                                 RMICaptureAgent.class );	  
	}	      					
	
	/**
	 * All instrumentation points must implement hashCode.
	 * 
	 * @see Object#hashCode()
	 * @see IInstrumentationPoint#hashCode()
	 */
	public int hashCode()
	{
		return pointName.hashCode();
	}
	
	/**
	 * All instrumentation points must implement equals.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object object)
	{
		if ( object == null || object.getClass() != getClass() )
			return(false);
		
		AbstractInstrumentationPoint ip = (AbstractInstrumentationPoint)object;
		
		if ( !ip.getName().equals(pointName) )
			return(false);
		
		if ( ip.scope != scope && ip.scope != null && this.scope != null &&
			 !ip.scope.equals(this.scope) )
			return(false);

		if ( ip.detail != detail && !ip.detail.equals(this.detail) )
			return(false);
		
		// WARNING: equals returns true even if the sinkMetaData
		// is different.  This could impact aggregation because a point may now
		// need a different event/callback.
		
		return(true);
	}
	
	/**
	 * NOT SUPPORTED.
	 * 
	 * @see Object#clone()
	 * @see IInstrumentationPoint#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return(super.clone());
	}
	
	/**
	 * Get the name of the point.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#getName()
	 */
	public String getName()
	{
		return(pointName);
	}
	
	/**
	 * Set the {@link ScopeData} for this point.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#setScopeData(ScopeData)
	 */
	public void setScopeData(ScopeData data)
	{
		this.scope = data;
	}
	
	/**
	 * Return the {@link ScopeData} that is defined for this point.  This
	 * returns null if no scope information.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#getScopeData()
	 */
	public ScopeData getScopeData()
	{
		return(scope);
	}
	
	/**
	 * This will return TRUE the controlling point that setup the instrumentation
	 * data is the current point.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#isControllingPoint(InstrumentationData)
	 */
	public boolean isControllingPoint(InstrumentationData data)
	{
		return(this == data.controllingPoint);
	}
	
	/**
	 * The method will return TRUE if this instrumentation point will/may make a method call from
	 * instrumented code.
	 * 
	 * @return TRUE if this point generates an intrumented method call from within
	 * 	instrumented code.
	 */
	public boolean isCaller()
	{
		boolean caller = false;

		if ( this.scope != null && this.scope.isScoped() )
			caller = true;
		
		if (this.detail.isEnabled(Detail.CALLER_INFO)) 
		    caller = true;

		return(caller);
	}
	
	/**
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#getDetail()
	 */
	public Detail getDetail()
	{
		return(detail);
	}
	
	/**
	 * @return Returns a boolean indicating if the given detail type is enabled.
	 * @param inDetail Detail type to check. 
	 */
	public boolean isDetailEnabled(int inDetail) {
	    return detail.isEnabled(inDetail);
	}
	
	/**
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#getSinkMetaData()
	 */
	public SinkMetaData getSinkMetaData()
	{
		return(sinkMetaData);
	}
	
	/**
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#brief()
	 */
	public String brief()
	{
		String className = this.getClass().getName();
		int period = className.lastIndexOf('.');
		
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(this.pointName).append(" {").append(className.substring(period + 1)).append("}]");
		
		return(sb.toString());
	}
	
	/**
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#toString()
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer("\n");
		ret.append("[").append(pointName).append("] ").
		    append(this.getClass().getName() + "[" + this.hashCode() + "]");
		
		if (scope != null) {
		  ret.append("  scope:\n");
		  ret.append(scope._toString("    ", "\n"));
		}
		
		return(ret.toString());
	}
	
   /**
    * The default behavior for an instrumentation point is to not conflict with anything.
    * 
    * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#conflictsWith(IInstrumentationPoint)
    */
	public int conflictsWith(IInstrumentationPoint ip)
	{
		return(InstrumentationPointFactory.CONFLICT_UNKNOWN);
	}
	
	public boolean onlyWhenAggregated()
	{
		return(false);
	}
	
	/**
	 * This method will return TRUE if this instrumentation point should
	 * be instrumented in the caller.  It makes this determination based
	 * on the scoping rules defined for the point.
	 *
	 * @param callerClassName The name of the class that is calling this.
	 * @param callerMethodSignature The full method signature that is made.
	 * @param reg A regex object that will be used to do the char<->regex compare.
	 * @return TRUE if this point should be instrumented in the call.
	 */
	public boolean shouldInstrumentCaller(String callerClassName, String callerMethodSignature, Regex reg)
	{
		boolean should = true;

		String scopeKey = callerClassName + "." + callerMethodSignature;
		
		if ( this.scope.isInScope(scopeKey, reg) == false )
			should = false;

		return(should);
	}
	
	protected void updateLocationData(InstrumentationData data)
	{
		// Update the keywords data (if needed)
		if ( this instanceof IKeywordInstrumentationPoint )
		{
			IKeywordInstrumentationPoint kip = (IKeywordInstrumentationPoint)this;
			// Add the keywords to the location
			data.location.keywords = kip.getKeywords();
		}
		
		// See if this point created the AggregateData.  If so add the SinkMetaData
		// from the aggregate data to the location.  If not this was created because
		// it was a keyword instrumentation point, so get the metadata for this
		// point by profile reader lookup (in the constructor).
		if ( data.aggregateData != null && data.aggregateData.metaData != null )
		{
			// Locations get the callback data from aggregate data
			data.location.sinkData = data.aggregateData.metaData;
			data.location.keywords |= data.aggregateData.keywords;
		}
		else
		{
			// Use this points callback data
			data.location.sinkData = this.getSinkMetaData().copy();
		}

		// Add details setup by the point
		data.location.detail = new Detail(this.detail);
		if ( this.detail.isEnabled(Detail.CALLER_INFO) && isCaller() == false )
		  data.location.detail.remove(Detail.CALLER_INFO);
		// has location any tokens?
		data.location.discoverTokens(data.threadContext);
	}
	
	public void initialize(InstrumentationData data)
	{
		data.controllingPoint = this;
		
		// Update the location data
		updateLocationData(data);
	}
	
	/**
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateMethodStart(InstrumentationData, InstructionList)
	 */
	public boolean generateMethodStart(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateBefore(InstrumentationData, InstructionList)
	 */
	public boolean generateBefore(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateAfter(InstrumentationData, InstructionList)
	 */
	public boolean generateAfter(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateEveryReturn(InstrumentationData, InstructionList)
	 */
	public boolean generateEveryReturn(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateEveryCatch(InstrumentationData, InstructionList)
	 */
	public boolean generateEveryCatch(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateMethodCatch(InstrumentationData, InstructionList)
	 */
	public boolean generateMethodCatch(InstrumentationData data, InstructionList list)
	{
		return(false);
	}
	
	/**
	 * The default will do nothing.
	 * 
	 * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateMethodFinally(InstrumentationData, InstructionList)
	 */
	public boolean generateMethodFinally(InstrumentationData data, InstructionList list)
	{
		return(false);
	}

	/**
	 * This method will check the {@link AggregateData} to see if this
	 * instrumentation point is the controlling point.  If it is it will grab
	 * the list of instrumentation point for this instrumentation method and
	 * tell them to generate there instrumentation (check for that point type first).
	 * 
	 * @param data
	 * @param list
	 */
	protected final void generateAggregateBeforeMethodStart(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateBeforeMethodStart(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateBeforeMethodStart(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateMethodStart(data, list);
	}
	
	
	protected final void generateAggregateAfterMethodStart(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateAfterMethodStart(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateAfterMethodStart(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateMethodStart(data, list);
	}
	
	/**
	 * 
	 * @param data
	 * @param list
	 */
	protected final void generateAggregateBeforeMethodFinally(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateBeforeMethodFinally(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateBeforeMethodFinally(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateMethodFinally(data, list);
	}

	/**
	 * This method will check the {@link AggregateData} to see if this
	 * instrumentation point is the controlling point.  If it is it will grab
	 * the list of instrumentation point for this instrumentation method and
	 * tell them to generate there instrumentation (check for that point type first).
	 * 
	 * @param data
	 * @param list
	 */
	protected final void generateAggregateBeforeMethodCatch(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateBeforeMethodCatch(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateBeforeMethodCatch(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateMethodCatch(data, list);
	}
	
	/**
	 * This method will check the {@link AggregateData} to see if this
	 * instrumentation point is the controlling point.  If it is it will grab
	 * the list of instrumentation point for this instrumentation method and
	 * tell them to generate there instrumentation (check for that point type first).
	 * 
	 * @param data
	 * @param list
	 */
	protected final void generateAggregateEveryReturn(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateEveryReturn(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateEveryReturn(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateEveryReturn(data, list);
	}
	
	
	/**
	 * This method will check the {@link AggregateData} to see if this
	 * instrumentation point is the controlling point.  If it is it will grab
	 * the list of instrumentation point for this instrumentation method and
	 * tell them to generate there instrumentation (check for that point type first).
	 * 
	 * @param data
	 * @param list
	 */
	protected final void generateAggregateBefore(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateBefore(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateBefore(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateBefore(data, list);
	}
	
	/**
	 * This method will check the {@link AggregateData} to see if this
	 * instrumentation point is the controlling point.  If it is it will grab
	 * the list of instrumentation point for this instrumentation method and
	 * tell them to generate there instrumentation (check for that point type first).
	 * 
	 * @param data
	 * @param list
	 */
	protected void generateAggregateAfter(InstrumentationData data, InstructionList list)
	{
		if ( data.aggregateData != null && isControllingPoint(data) == true )
		{
			Iterator iterator = data.aggregateData.getPointIterator();
			while ( iterator.hasNext() )
			{
				IInstrumentationPoint ip = (IInstrumentationPoint)iterator.next();
				_generateAggregateAfter(ip, data, list);
			}
		}
	}
	
	protected void _generateAggregateAfter(IInstrumentationPoint ip, InstrumentationData data, InstructionList list)
	{
		// Check that we not the same class as the instrumentation point.  This will prevent recursion loops
		if ( ip.getClass().equals(this.getClass()) )
			return;
		
		// Now generate the instrumentation code
		ip.generateAfter(data, list);
	}

	/**
	 * All instrumentation points should have a name.  The name is the key that get
	 * used to associated the point with the instrumentation method.  This name
	 * will get looked up in the profile (see SinkMetaData) to get callback data.
	 * 
	 * @param name Must be non-null.
	 */
	public AbstractInstrumentationPoint(String name)

	{
		if ( name == null )
			throw new NullPointerException("Invalid null name");
		
		this.pointName = name;
		this.sinkMetaData = SinkMetaData.defaultMetaData();
		this.detail = new Detail();
	}
	
	/**
	 * All instrumentation points should have a name.  The name is the key that get
	 * used to associated the point with the instrumentation method.  This name
	 * will get looked up in the profile (see SinkMetaData) to get callback data.
	 * 
	 * This also accepts and retains a {@link ScopeData} {@see ScopeData}
	 * 
	 * @param name Must be non-null.
	 * @param reader The profile that will be used to lookup the callback data.
	 * @param scope
	 */
	public AbstractInstrumentationPoint(String name, ProfileReader reader, ScopeData scope, Detail detail)
	{
		// Call the the default constructor with the name of the class
		this(name);
		this.detail = detail;
		// Update object scope with data passed 
		this.sinkMetaData = SinkMetaData.getMetaData(name, reader);
		this.scope = scope;
	}
}
