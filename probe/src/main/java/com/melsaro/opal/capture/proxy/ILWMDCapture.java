package com.melsaro.opal.capture.proxy;

/**
 * Interface that provides all the capture methods for lightweight monitor data collection.
 *
 */
public interface ILWMDCapture
{
    /*
     * Gets called from allocation methods.
     *
     * @param source An object representing the allocating method's container
     * @param location The location of the allocation
     */
    public void allocation(Object source, Location location);
    
}
