package com.melsaro.opal.capture.api;

import com.melsaro.opal.capture.inst.LocationData;

import java.util.List;

/**
 * Access to all available Capture Locations.
 */
public interface ILocationMap {
    /**
     * Returns all locations loaded into the Capture Locations Map.
     *
     * @return Location array initialized with all loaded locations.
     */
    public LocationData[] getLocationsArray();

    /**
     * Returns all locations loaded into the Capture Locations Map.
     *
     * @return List containing all registered Locations.
     */
    public List getLocationsList();

/**
     * Adds a listener to this Information Model.  Updates will be called and
     * contain specific section data to the updated.
     *
     * @param listener Listener to receive updates.
     */
    public void addListener(IListener listener);

    /**************************************************************************
     *                          INNER    CLASSES                              **
     *************************************************************************/

    /**
     * An interface for listeners, wishing to hear about changes in the locations.
     *
     */
    public interface IListener {
        /**
         * Receives the location that was added; listeners are registered through addListener.
         */
        public void locationAdded(LocationData loc);
    }

}
