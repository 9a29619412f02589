package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.Base85Converter;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.proxy.ISAPCapture;
import com.melsaro.opal.capture.util.Od;

/**
 * Capture agent that generates homogeneous TIDs for SAP RFC calls.
 */
public class SAPCaptureAgent
   extends AbstractCaptureAgent
   implements ISAPCapture,
              DynamicPropertiesUtil.Listener {
 
   private byte[] probeId;
   private int homogeneousRate = 100;
   
   public void postInitialize(IModule module) {
      super.postInitialize(module);

      probeId = ((ICaptureModule)module).getProbeIdentification();

      if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
         Debug.LOG.println("postInitialize probeId: " + Od.odRecord(probeId));
         Debug.LOG.flush();
      }
      
      getDynamicProperties(this, 30);
   }
 
   
   /**
    * Converts rfcName to a correlation ID.  For this, we need the probe
    * identifier as well as the RFC name.
    * @param  rfcName - The name of RFC that is invoked by a Java client.
    * @return The value to write as a correlation ID, or null if no TID is
    * generated for this call.
    */
   public String generateHomogeneousTID(String rfcName) {
      if (homogeneousRate < (Math.random()*100)) {
         if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
            Debug.LOG.println("No homogeneous TID will be generated for RFC: "+rfcName+ " sap.homogeneous.tid.generation.rate is currently set to "+homogeneousRate);
            Debug.LOG.flush();
         }
         return null;
      }
      final String homogeneousTID = Base85Converter.createHomogeneousString(probeId, rfcName);
      if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
         Debug.LOG.println("rfcName = " + rfcName + " homogeneousTID = " + homogeneousTID);
         Debug.LOG.flush();
      }
      return homogeneousTID;
   }
   
   public void propertiesChanged(DynamicPropertiesUtil util) {
	   try {
			PropertiesUtil props = util;
			homogeneousRate  = props.getProperty("sap.homogeneous.tid.generation.rate", 100);
			if ((homogeneousRate < 0) || (homogeneousRate > 100)) {
				JavaProbe.getLog("com.melsaro.opal.capture").warning(
						"Attempted to set "
								+ "sap.homogeneous.tid.generation.rate"
								+ " to "
								+ homogeneousRate
								+ " Defaulting to "
								+ 100 + "%");
				homogeneousRate = 100;
			}
				JavaProbe.getLog("com.melsaro.opal.capture").info(
						"sap.homogeneous.tid.generation.rate" + " changed to "
								+ homogeneousRate);
	   } catch (RuntimeException e) {
			JavaProbe.getLog("com.melsaro.opal.capture").severe(
						"Problem reading configuration file", e);
		}
   }
   
   public void propertiesScanned(DynamicPropertiesUtil util) {
	// do nothing
   }
     
}
