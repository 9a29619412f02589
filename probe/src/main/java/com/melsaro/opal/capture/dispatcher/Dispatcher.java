/*
 * Receives buffers of captured events and hands each event to the registered sinks, while telling
 * the capture module how many sinks exist and whether any of them wants every thread captured.
 * Sink controls are created by name through reflection during postInitialize, after initialize has
 * resolved the capture module. The live sink list is guarded by its own monitor and is read
 * through snapshot copies. Registration and removal also hold captureStateLock, so the count, flag
 * and location updates sent to the capture module are computed together. beginFlushPass takes the
 * snapshot that dispatchBuffer and endFlushPass then use, so it has to run before buffers of that
 * pass are dispatched. Mediator connect and disconnect callbacks register and remove sinks, and AD
 * run start and stop drive the capture agent and sampling state.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.io.ByteBufferConfig;
import com.melsaro.diagnostics.common.io.LittleEndianDataInputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.HostPort;
import com.melsaro.diagnostics.probe.enterprise.IExternalCommunication;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;
import com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.LWMDCaptureAgent;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.inst.ClassMapUpdates;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.BlockMeta;
import com.melsaro.opal.capture.util.Buffer;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ElapsedSeconds;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.HealthStatistics;
import com.melsaro.opal.capture.util.IBufferSink;
import com.melsaro.opal.capture.util.ProbeThreadContext;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Dispatcher extends AbstractModuleObject 
  implements ILoggerDefines, IBufferSink, IExternalCommunication
{
  private static final boolean SHOULD_STUB_DISPATCH = false;

  public static final String MEDIATOR_MANAGER = "MediatorManager";
  /**
   * Bit in the aggregation mask, set when at least one sink's captureAllThreads returns true;
   * _check tests it before the result goes to the capture module.
   */
  private static final int A_SHOULD_CAPTURE_ALL = 0x1;

  public static final String APPCRITIC_SINK_CONTROL = "ac.AppCriticSinkControl";

  private ICaptureModule captureModule = null;
  private LWMDCaptureAgent lwmdAgent  = null;
  final private MainModule mainModule;
  
  /**
   * Maps each configured control name, or MEDIATOR_MANAGER, to its control object; filled by
   * setupSinkControls and read by getSinkControl.
   */
  private Map sinkControls  = new HashMap();
  
  /**
   * Null until the first getNetworkByteOrder call resolves it from the module properties.
   */
  private OurByteOrder networkByteOrder;
  
  /**
   * Live list of registered sinks; every read and write of it locks the list itself, and iteration
   * works on copies from getSinks.
   */
  final List sinks = new LinkedList();
  /**
   * Snapshot taken by beginFlushPass; dispatchEvent sets entries to null in this array when their
   * sink is closed, so it changes during a pass.
   */
  private ISink [] flushingSinks = null;
  
  /**
   * Held by registerSink and removeSink while they recompute sink state and notify the capture
   * module; registerSink takes it before the sinks monitor.
   */
  final Object captureStateLock = new Object();
  
  final ILocationMap locationMap;
  
  /**
   * Count of dispatched events not yet rolled into HealthStatistics.totalLoad.
   */
  private int dispatchedEventLoad = 0;
  private final ElapsedSeconds elapsedSeconds = new ElapsedSeconds();

  /**
   * Runs before postInitialize, so captureModule is set by the time sink controls are created and
   * begin using it.
   */
  public void initialize( IModule module )
  {
    super.initialize( module );
    
    PropertiesUtil properties = module.getModuleProperties();
        
    ByteBufferConfig.initialize( properties, LoggerManager.getLogger("com.melsaro.opal.capture.dispatcher") );
    
    // get the capture module
    captureModule = (ICaptureModule) module.getObjectByType( ICaptureModule.class );
  }
  
  /**
   * setupSinkControls runs here, after initialize, because the controls it creates get this
   * dispatcher and may call into the capture module.
   */
  public void postInitialize( IModule module )
  {
    super.postInitialize( module );
    setupSinkControls();
  }
  
  /**
   * Buffers use the same byte order that _debugDumpEvent uses to decode them.
   */
  public Buffer createBuffer(int maxSize) {
    return new DataBuffer(maxSize, getNetworkByteOrder());
  }
  
  public DispatcherModule getDispatcherModule()
  {
    return (DispatcherModule) getModule();
  }
  
  /**
   * Example: data.sink.controls of "a,b" with active products 0x11 gives the names a, b,
   * ac.AppCriticSinkControl and link.OptiBenchLinkAgent. Each name is created and stored, then
   * every name in data.auto.sinks gets startDefaultCapture, being created first if it is not yet
   * in the map.
   */
  public void setupSinkControls()
  {    
    PropertiesUtil properties = getDispatcherModule().getModuleProperties();
    
    // retrieve the names of the sink control modules
    String [] controlNames = properties.getPropertyList( "data.sink.controls", new String [] {} ); 
    List controlNamesList = new ArrayList(Arrays.asList(controlNames));
    ModuleLoader loader = JavaProbe.getModuleLoader();
    MainModule main = (MainModule)loader.getModule( MainModule.class );
    
    // The contains checks keep a name that is already configured from being added twice.
    if( (main.getActiveProducts() & 0x10) != 0 ) {
      if (!controlNamesList.contains(APPCRITIC_SINK_CONTROL))
        controlNamesList.add( APPCRITIC_SINK_CONTROL );
    }
    
    if( (main.getActiveProducts() & 1) != 0 ) {
      if( !controlNamesList.contains( "link.OptiBenchLinkAgent" ) )
        controlNamesList.add( "link.OptiBenchLinkAgent" );
    }

    if (main.enterpriseEnabled())
    {
      // The mediator manager is fetched as a module object, not created by reflection, and it is
      // stored before the empty-list check, so it is kept even when no control names exist.
      sinkControls.put(MEDIATOR_MANAGER, getModule().getObjectByType(IMediatorManager.class));
    }
    
    // Passing the original array lets toArray reuse it when nothing was added and keeps the result
    // typed as String[].
    controlNames = (String[])controlNamesList.toArray( controlNames );
    
    if( controlNames == null || controlNames.length == 0 ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.WARNING, "No data.sink.controls registered, no data sinks will be created." );
      // Returning here also skips starting any data.auto.sinks entries.
      return;
    }
    
    // load the sink distributor classes
    for( int i = 0; i < controlNames.length; i ++ ) {
      ISinkControl control = createSinkControl( controlNames[ i ], properties );
      
      // A control that failed to load is left out of the map, so the log line below shows null for
      // it.
      if( control != null )
        sinkControls.put( controlNames[ i ], control );
    }
    
    // log the configured data sinks
    for( int i = 0; i < controlNames.length; i ++ ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.INFO, "Loaded sink control: "+controlNames[ i ]+" "+sinkControls.get(controlNames[i]) );
    }
    
    // start default captures for the configured auto sinks
    String [] autoNames = properties.getPropertyList("data.auto.sinks",(String[])null);
    for( int i = 0; autoNames!= null && i < autoNames.length; ++i ) {
      ISinkControl control = (ISinkControl) sinkControls.get(autoNames[i]);
      if (control == null) {
        control = createSinkControl(autoNames[i], properties);
        if( control != null )
        	sinkControls.put(autoNames[i], control );
      }
      
      if (control != null)
      {
      	LoggerManager.log("com.melsaro.opal.capture.dispatcher", Logger.INFO, "Starting default sink for: " + autoNames[i] );
      	control.startDefaultCapture();
      }
    }
  }
  
  public ISinkControl getSinkControl( String controlName )
  {
    return (ISinkControl) sinkControls.get( controlName );
  }
  
  /**
   * Resolves the name first as a fully qualified class, then relative to this class's package.
   * Every failure is logged and yields null, so one bad entry does not stop the others from
   * loading.
   */
  private ISinkControl createSinkControl( String controlName, PropertiesUtil props )
  {
    Class controlClass = null;
    
    // try the name as if it is a class
    try {
      controlClass = Class.forName( controlName );
    } catch( ClassNotFoundException cnfe ) {
      
      // see if we can find the sink control in our package
      String myname = this.getClass().getName();
      // Example: "link.OptiBenchLinkAgent" becomes
      // "com.melsaro.opal.capture.dispatcher.link.OptiBenchLinkAgent", because the prefix keeps
      // everything up to and including the last dot of this class's name.
      String fullControlName = myname.substring( 0, myname.lastIndexOf( '.' )+1 ) + controlName;
      
      // try again
      try {
        controlClass = Class.forName( fullControlName );
      } catch( ClassNotFoundException cnfe2 ) { // nope. just give up
        LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.WARNING, "Unable to find data.sink.control class: "+controlName );
        return null;
      }
    }

    
    // create sink distributor that we can push data to
    try {

      // Requires a public constructor that takes a Dispatcher, since getConstructor finds only
      // public constructors.
      Constructor c = controlClass.getConstructor( new Class [] { Dispatcher.class } );
      // If the class is not an ISinkControl, the object is still constructed before the cast fails
      // and the ClassCastException below is caught.
      ISinkControl control = (ISinkControl) c.newInstance( new Object [] { this } );
      
      // configure the sink based on properties passed in
      control.initialize( props );
      
      return control;
    } catch( ClassCastException cce ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Invalid data.sink.control implementation, not implementation of ISinkControl: "+controlClass.getName() );
      return null;
    } catch( NoSuchMethodException nsme ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Invalid data.sink.control implementation, improper constructor for: "+controlClass.getName() );
      return null;
    } catch( InstantiationException ie ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Unable to instantiate data.sink.control implementation: "+controlClass.getName(), ie );
      return null;
    } catch( IllegalAccessException iae ) {
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Unable to instantiate data.sink.control implementation: "+controlClass.getName(), iae );
      return null;
    } catch( InvocationTargetException ite ) {
      // Logs the exception thrown inside the constructor, not the reflective wrapper.
      LoggerManager.log( "com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Exception thrown while instantiating data.sink.control implementation: "+controlClass.getName(), ite.getTargetException() );
      return null;
    }
  }
  
  public void flush()
  {
    ISink[] sinkList = getSinks();
    flush( sinkList );
  }
  
  /**
   * Skips null and closed entries; an IOException is passed to that sink's handleException, and
   * the loop goes on to the remaining sinks.
   */
  private void flush( ISink [] sinkList ) 
  {
    for( int s = 0; s < sinkList.length;  s ++ ) {
      
      try {
        if( sinkList[ s ]!= null && !sinkList[ s ].isClosed() )
          sinkList[ s ].flush();
      } catch( IOException ioe ) {
        sinkList[ s ].handleException( "flush", ioe ); 
      }
    }    
  }

  public void close()
  {
    ISink [] sinkList = getSinks();
    close( sinkList );
  }
  
  /**
   * Each sink is first removed, so the capture module is told it has gone, and only then closed;
   * -1 is passed as the time to both calls.
   */
  private void close( ISink [] sinkList )
  {
    for( int s = 0; s < sinkList.length; s ++ ) {
      // inform capture module that this sink has disconnected
      removeSink( sinkList[ s ], -1 );
      
      // now close the sink on this side
      sinkList[ s ].close( -1 );    
    }
  }
  
  private boolean _check( int aggregation, int bit )
  {
    return ((aggregation & bit) != 0);
  }
  
  private int getUpdatedSinkAggregation( ISink [] sinkList )
  {
    return getUpdatedSinkAggregation( sinkList, null );
  }
  
  /**
   * Sinks are compared to toIgnore by identity, so a sink being removed no longer counts toward
   * the mask; an empty list gives 0.
   */
  private int getUpdatedSinkAggregation( ISink [] sinkList, ISink toIgnore )
  {
    int aggregation = 0;
    
    // see if any of the data sinks wants all threads captured
    for( int i = 0; i < sinkList.length; i++ ) {
      if( sinkList[i] != toIgnore && sinkList[i].captureAllThreads() )
        aggregation |= A_SHOULD_CAPTURE_ALL;
    }
    
    return aggregation;
  }
  
  public void beginRunMethod()
  {
    // Blocks the calling thread until the probe finishes initializing.
    JavaProbe.waitUntilInitialized();
  }
  
  public void beginFlushPass( int flushCount )
  {
    // A sink registered during the pass receives no events until the next beginFlushPass takes a
    // new snapshot.
    flushingSinks = getSinks();
    for( int i = 0; i < flushingSinks.length; i++ ) {
      flushingSinks[ i ].beginFlushPass( flushCount );
    }
  }

  public void endFlushPass() throws IOException
  {
    // Flushes the same snapshot the pass dispatched to, including entries dispatchEvent has set to
    // null, which flush skips.
    flush( flushingSinks );
  }
  
  /**
   * @param buffer
   * @param start
   * @return returns number of events in this buffer
   */
  
  public int sink(Buffer buffer, BlockMeta start) {
    // Buffers that are not DataBuffer instances are not dispatched and count as zero events.
    if (buffer instanceof DataBuffer)
      return dispatchBuffer((DataBuffer)buffer, start);
    else
      return 0;
  }
  
  /**
   * Walks the EventMeta chain from start and dispatches every event that is not cancelled,
   * counting cancelled ones too. If anything throws, the error is logged and the partial count is
   * returned without decrementing the pending-dispatch metric.
   */
  public int dispatchBuffer(DataBuffer buffer, BlockMeta start)
  {
    int ret = 0;
    
    if (Debug.ANY_DEBUG)
    {
      if (Debug.enabled(Debug.LOG_BUFFER_DETAIL))
      {

        EventMeta startEvent = (EventMeta) start;
        EventMeta endEvent;
        // Follows the chain to its last event so the log line can show the whole span.
        for (endEvent = startEvent;
          endEvent != null && endEvent.getNext() != null;
          endEvent = (EventMeta) endEvent.getNext());

        // Example of len: a start offset of 100 and a last event at index 400 with length 50 gives
        // 400 + 50 - 100 = 350.
        Debug.LOG.println(
          "Dispatching Buf-"
            + buffer.index + " (" + buffer.hashCode() + ")"
            + " - from (Thread-"
            + startEvent.threadId
            + "/#"
            + startEvent.instance
            + ") to (Thread-"
            + endEvent.threadId
            + "/#"
            + endEvent.instance
            + ")"
            + " (off=" + startEvent.index + ", len=" + (endEvent.index + endEvent.length - startEvent.index) + ")"
        );
      }
    }

    // send events to the sinks
    try
    {
      for (EventMeta eventMeta = (EventMeta) start; eventMeta!= null; eventMeta = (EventMeta) eventMeta.next ) {
        if (eventMeta.cancelled) // trimmed
        {
          ProbeThreadContext.metricDispatcherLatencyTrimmedEventCount.increment( 1 );
        }
        else
        {
          dispatchEvent( buffer, eventMeta, flushingSinks );
        }
      
        // Cancelled events are counted as well, because they are no longer pending either.
        ret++;
      }

      // these events are no longer pending dispatch
      ProbeThreadContext.metricDispatchedEventCount.increment( -ret );
      
    }
    catch (Throwable t)
    {
      LoggerManager.log("com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Error dispatching buffer", t);
    }
    
    return ret;
  }
  
  
  private void dispatchEvent( DataBuffer buffer, EventMeta event, ISink [] sinkList )
  {
    if( Debug.ANY_DEBUG && Debug.enabled( Debug.LOG_DISPATCHED_EVENTS ) )
      _debugDumpEvent( buffer, event );
      
    if ((dispatchedEventLoad++ & 0x1ff) == 0)
    {
      // increase the dispatch event statistic by how many events we have seen
      // to this point and reset the counter
      HealthStatistics.INSTANCE.totalLoad += dispatchedEventLoad;
      dispatchedEventLoad = 0;
    }

    // Only the snapshot array is changed here; the live sinks list keeps closed sinks until
    // removeSink is called.
    for( int i = 0; i < sinkList.length;  i ++ ) {
      
      if( sinkList[ i ] == null || sinkList[ i ].isClosed() ) {
        sinkList[ i ] = null;
        continue;
      }

      // events without a location go to every sink; others only to sinks
      // that want them
      if( event.location != null && !sinkList[ i ].shouldDispatch( event ) )
        continue;

      // A failure in one sink goes to that sink's handler and does not stop delivery to the sinks
      // after it.
      try {
        sinkList[ i ].writeEvent( buffer, event );
      } catch( Throwable t ) {
        sinkList[ i ].handleException( "dispatching event: "+event, t );
      }
    }
  }
  
  
  /**
   * Rolls up the dispatched event load into the health statistics.
   */
  
  
  private void updateSystemLoad()
  {    
   // Example: 10000 events over 5 elapsed seconds gives 10000 / 4 = 2500; since that is at least
   // 2048, it is stored as (2500 >> 11) << 11 = 2048. With 2 or fewer seconds the count is not
   // divided.
   int elapsed = elapsedSeconds.getElapsedSeconds();

    if (elapsed > 0)
    {    
      // average the event load over the elapsed seconds
      if (elapsed > 2)
        dispatchedEventLoad /= (elapsed - 1);
      
      // were the number large enough to start using K or M?
      if (dispatchedEventLoad < (1<<11))
        HealthStatistics.INSTANCE.totalLoad = dispatchedEventLoad;
      else {
        // quantize the event load to a multiple of 2048
        HealthStatistics.INSTANCE.totalLoad = (dispatchedEventLoad>>11)<<11;
      }
      
      // all consolidated, reset our buckets to start collecting until the next update
      dispatchedEventLoad = 0;      
    }
  }
  
  
  /**
   * Copies the list while holding its monitor, so callers can iterate the result without locking.
   */
  private ISink [] getSinks()
  {
    synchronized( sinks ) {
      return (ISink []) sinks.toArray( new ISink [sinks.size()] );
    }
  }
  
  /**
   * acquireCachedEntries runs before any lock is taken. A sink already in the list is not added
   * again, but locations and capture state are still sent to the capture module.
   */
  public void registerSink( ISink sink )
  {
    int aggregation = 0;
    
    // initialize sink
    sink.acquireCachedEntries( captureModule );
    
    synchronized( captureStateLock ) {
      if( !sinks.contains( sink ) ) {
        
        synchronized( sinks ) {
          sinks.add( sink );
          
          // update the info about the active sinks
          aggregation = getUpdatedSinkAggregation( getSinks() );
        }
      }
      
      // make sure any new sinks get update to date data
      updateLocations();
      captureModule.updateCapture( sinks.size(), _check( aggregation, A_SHOULD_CAPTURE_ALL ) );
    }
  }
  
  
  /**
   * The state sent to the capture module is computed as if the sink were already gone. The sink
   * stays in the list until after captureModule.flushData returns, and a null sink is ignored.
   */
  public void removeSink( ISink sink, long serverTime )
  {
    if( sink == null )
      return;
    
    int aggregation = 0;

    synchronized( captureStateLock ) {
      int sinkCount = 0;
      
      // get existing number of sinks
      sinkCount = sinks.size();
      
      // The count drops only when this sink is the only one registered, so the capture module is
      // told 0 in that case; with more sinks the current size is passed unchanged.
      if( sinks.contains( sink ) && sinkCount == 1 )
        sinkCount --;
      
      // update information about the active sinks
      aggregation = getUpdatedSinkAggregation( getSinks(), sink );
      
      // update all locations so that info about these sinks get re-sent to capture module
      updateLocations( sink );

      // inform capture module of new stats on the sinks for this capture module
      captureModule.updateCapture( sinkCount, _check( aggregation, A_SHOULD_CAPTURE_ALL ) );
    }
    
    captureModule.flushData();
    synchronized( sinks ) {
      sinks.remove( sink );
    }
  }
  
  public boolean isASinkConnected() {
    synchronized( sinks ) {
      return !sinks.isEmpty();
    }
  }
  
  private void updateLocations() {
    updateLocations(null);
  }
  
  /**
   * Checks every location in the location map against the current sink snapshot, skipping
   * toIgnore.
   */
  private void updateLocations( ISink toIgnore ) {
    LocationData [] locations = locationMap.getLocationsArray();
    updateLocations( locations, getSinks(), toIgnore );
  }
  
  public void updateLocation( LocationData data )
  {
    // A null sink list makes the callee take a fresh snapshot.
    updateLocations( new LocationData [] { data }, null, null );
  }
  
  /**
   * A location is active when it is not disabled and either has the LWMD keyword or some sink
   * other than toIgnore wants it. Transaction-event flags and detail are ORed from the interested
   * sinks even when the location is disabled. data and captureActive are passed to the capture
   * module as parallel arrays.
   */
  public void updateLocations( LocationData [] data, ISink [] sinkList, ISink toIgnore )
  {
    if (data == null)
      return;
    
    if (sinkList== null)
      sinkList = getSinks();

    boolean captureActive [] = new boolean [ data.length ];
    
    // ask each of the sink if they care about capturing data for the given location
    for( int j = 0; j < data.length; j ++ ) {
      // A null entry keeps captureActive false and is passed on unchanged.
      if( data[ j ] == null )
        continue; // ignore null entries
      
      boolean disabled = data[ j ].detail.isEnabled( Detail.DISABLED );
      
      // locations with the "middle" keyword are active unless disabled
      if( !disabled && (data[j].keywords & LocationData.KEY_LWMD ) != 0 )
        captureActive[ j ] = true;
      
      int globalDetail = 0;
      int createTxnEvents = 0;
      
      for( int i = 0; i < sinkList.length; i++ ) {
        if( sinkList[ i ] == toIgnore )
          continue; // ignore
        
        // are we capturing any of the locations?
        if( sinkList[ i ].shouldCapture( data[j] ) ) {
          if( !disabled )
            captureActive[ j ] = true;
          
          createTxnEvents |= sinkList[ i ].getTransactionEvents( data[j] );
          globalDetail |= sinkList[ i ].getDetail();
        }
      }
            
      // Both values are set on every pass, so a location no sink wants drops back to 0 transaction
      // events and 0 global detail.
      data[j].createTransactionEvents = createTxnEvents;
      data[ j ].detail.updateGlobal( globalDetail );
    }
    
    // make sure capture module is updated with current information
    captureModule.updateLocations( data, captureActive );    
  }

  
  public IStringSymbolTableGen getSymbolTable()
  {
    return captureModule.getSymbolTable();
  }

  public String resolveSymbol( int token )
  {
    IStringSymbolTable symbolTable = getSymbolTable();
    // Turns a token into its string through the capture module's symbol table.
    return symbolTable.getString( token );
  }
  
  public String getProbeInfo()
  {
    return captureModule.getProbeInfo();
  }
  
  public ICaptureModule getCaptureModule()
  {
    return captureModule;
  }
    
  public ClassMapUpdates getClassMapUpdates( long lastRefreshProbeTime, int count, String startAfterClassName )
  {
    return captureModule.getClassMapUpdates( lastRefreshProbeTime, count, startAfterClassName );
  }
    
  /**
   * Decodes only the event's slice of the buffer, from its index for its length, in the network
   * byte order. An IOException is printed to standard output and is not rethrown.
   */
  private void _debugDumpEvent( DataBuffer buffer, EventMeta event )
  {
    try {
      Debug.LOG.print( CaptureEventStream.getEventName( event.type ) );
      Debug.LOG.print( " " );
      
      byte [] data = buffer.getBuffer().getByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream( data, event.index, event.length );
      DataInput dais = LittleEndianDataInputStream.getDataInput(getNetworkByteOrder(), bais );
      ICaptureEvent ice = StandardImplCaptureEventStream.INSTANCE.readEvent( dais, 15 );
      
      Debug.LOG.print( ice.toString() );
      Debug.LOG.println();
      
      if( event.location != null ) {
        Debug.LOG.print( "   location info: " );
        Debug.LOG.println( event.location );
      }
      
      Debug.LOG.flush();
    } catch( IOException ioe ) {
      System.out.println( "BOGGLE: " + event );
      ioe.printStackTrace();
    }

  }

  /**
   * Example with goalWaitTime 100: an actual wait of -150 gives 100, 5 gives 75, 50 gives 25 and
   * 100 or more gives 0.
   */
  public void flushPassComplete( long actualWaitTime, long goalWaitTime )
  {   
    if( actualWaitTime < -goalWaitTime )
      HealthStatistics.INSTANCE.health = 100;
    else if( actualWaitTime < 10 ) // did we sleep for only a short period of time?
      HealthStatistics.INSTANCE.health = 75;
    else if( actualWaitTime < goalWaitTime ) // did we sleep for shorter than expected?
      HealthStatistics.INSTANCE.health = 25;
    else HealthStatistics.INSTANCE.health = 0;
  }

  public OurByteOrder getNetworkByteOrder()
  {
    // Resolved once; an invalid byte-order property falls back to the native order with a warning,
    // and that fallback is then kept.
    if (networkByteOrder == null)
    {
      PropertiesUtil properties = getModule().getModuleProperties();

      try 
      {
        networkByteOrder = OurByteOrder.getByteOrder(properties);
      } 
      catch (IllegalArgumentException iae) 
      {
        networkByteOrder = OurByteOrder.getNativeByteOrder();
        LoggerManager.warning(Dispatcher.class, "Invalid byte order " + iae.getMessage() +
                           ", defaulting to: " + networkByteOrder);
      }
    }

    return networkByteOrder;
  }

  /**
   * Returns true if the probe is exiting
   * 
   * @return boolean - whether probe is exiting or not
   */
  public boolean isProbeExiting()
  {
    return captureModule.isProbeExiting();
  }

  /**
   * Method createMediator
   * @param aTargetProbeID ProbeId
   * @param aHost String
   * @param aPort int
   * @param aRunId String
   * @return HostPort
   */
  public HostPort createMediator(ProbeId aTargetProbeID, String aHost, int aPort, String aRunId)
  {
    // The returned HostPortSink carries the sink that mediatorConnected later registers.
    return new HostPortSink(aTargetProbeID, aHost, aPort, aRunId);
  }

  /**
   * Method createRegistrationData
   * @return RegistrationData
   */
  public IRegistrarCommunication.RegistrationData createRegistrationData()
  {
    // Built from the main module's product mode and log file.
    return new JavaRegistrationData(mainModule.getProductModeString(), mainModule.getLogFile());
  }

  /**
   * Method mediatorConnected
   * @param aHP HostPort
   */
  public void mediatorConnected(HostPort aHP)
  {
    // Only HostPortSink objects, as made by createMediator, carry a sink; other HostPort types are
    // ignored.
    if (aHP instanceof HostPortSink)
    {
      HostPortSink hps = (HostPortSink)aHP;
      
      registerSink(hps.sink);
    }
  }

  /**
   * Method mediatorDisconnected
   * @param aHP HostPort
   */
  public void mediatorDisconnected(HostPort aHP)
  {
    if (aHP instanceof HostPortSink)
    {
      HostPortSink hps = (HostPortSink)aHP;

      // -1 is passed as the server time, as close does.
      removeSink(hps.sink, -1);
    }
  }

  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.probe.enterprise.IExternalCommunication#startADRun(java.lang.String, int)
   */
  public void startADRun(String runId, int srColoringPercent)
  {
    // Restarts the capture agent with a new baseline before changing the sampling rate and the
    // AD-run flag, then records the run id in the health statistics.
    lwmdAgent.startAndBaseline("AD Start run " + runId + " - Resetting baseline");
    captureModule.setSamplingRate(srColoringPercent);
    captureModule.setInADRun(true);
    HealthStatistics.INSTANCE.setRunID(runId);
  }

  /* (non-Javadoc)
   * @see com.melsaro.diagnostics.probe.enterprise.IExternalCommunication#stopADRun()
   */
  public void stopADRun()
  {
    // Reverses startADRun step by step: it stops the agent, passes -1 as the sampling rate, clears
    // the AD-run flag and the run id.
    lwmdAgent.stop();
    captureModule.setSamplingRate(-1);
    captureModule.setInADRun(false);
    HealthStatistics.INSTANCE.setRunID(null);
  }

    /**
     * captureModule stays null until initialize runs, so the sink, location and AD-run methods
     * depend on initialize having been called.
     */
    public Dispatcher(MainModule mainModule, LWMDCaptureAgent lwmdAgent,
                      ILocationMap locationMap) {
      this.mainModule = mainModule;
      this.lwmdAgent = lwmdAgent;
      this.locationMap = locationMap;
    }

}
