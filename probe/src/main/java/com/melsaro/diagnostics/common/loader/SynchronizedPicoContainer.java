package com.melsaro.diagnostics.common.loader;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.MutablePicoContainer;
import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoVisitor;
import mercury.picocontainer.defaults.DefaultPicoContainer;

import java.util.Collection;
import java.util.List;

/**
 * A thread-safe {@link MutablePicoContainer}: every call is synchronized on this object and
 * handed to the inner {@link #pico} container. Subclasses use the same lock, so a thread that
 * holds it (the one initializing the modules) makes the others wait.
 */
public class SynchronizedPicoContainer implements MutablePicoContainer {

    protected final MutablePicoContainer pico = new DefaultPicoContainer();

    public SynchronizedPicoContainer() {
    }

    public synchronized ComponentAdapter registerComponentImplementation(Object key, Class implementation) {
        return pico.registerComponentImplementation(key, implementation);
    }

    public synchronized ComponentAdapter registerComponentImplementation(Object key, Class implementation, Parameter[] parameters) {
        return pico.registerComponentImplementation(key, implementation, parameters);
    }

    public synchronized ComponentAdapter registerComponentImplementation(Class implementation) {
        return pico.registerComponentImplementation(implementation);
    }

    public synchronized ComponentAdapter registerComponentInstance(Object instance) {
        return pico.registerComponentInstance(instance);
    }

    public synchronized ComponentAdapter registerComponentInstance(Object key, Object instance) {
        return pico.registerComponentInstance(key, instance);
    }

    public synchronized ComponentAdapter registerComponent(ComponentAdapter adapter) {
        return pico.registerComponent(adapter);
    }

    public synchronized ComponentAdapter unregisterComponent(Object key) {
        return pico.unregisterComponent(key);
    }

    public synchronized ComponentAdapter unregisterComponentByInstance(Object instance) {
        return pico.unregisterComponentByInstance(instance);
    }

    public synchronized MutablePicoContainer makeChildContainer() {
        return pico.makeChildContainer();
    }

    public synchronized boolean addChildContainer(PicoContainer child) {
        return pico.addChildContainer(child);
    }

    public synchronized boolean removeChildContainer(PicoContainer child) {
        return pico.removeChildContainer(child);
    }

    public synchronized Object getComponentInstance(Object key) {
        return pico.getComponentInstance(key);
    }

    public synchronized Object getComponentInstanceOfType(Class type) {
        return pico.getComponentInstanceOfType(type);
    }

    public synchronized List getComponentInstances() {
        return pico.getComponentInstances();
    }

    public synchronized PicoContainer getParent() {
        return pico.getParent();
    }

    public synchronized ComponentAdapter getComponentAdapter(Object key) {
        return pico.getComponentAdapter(key);
    }

    public synchronized ComponentAdapter getComponentAdapterOfType(Class type) {
        return pico.getComponentAdapterOfType(type);
    }

    public synchronized Collection getComponentAdapters() {
        return pico.getComponentAdapters();
    }

    public synchronized List getComponentAdaptersOfType(Class type) {
        return pico.getComponentAdaptersOfType(type);
    }

    public synchronized void verify() {
        pico.verify();
    }

    public synchronized List getComponentInstancesOfType(Class type) {
        return pico.getComponentInstancesOfType(type);
    }

    public synchronized void accept(PicoVisitor visitor) {
        pico.accept(visitor);
    }

    public synchronized void start() {
        pico.start();
    }

    public synchronized void stop() {
        pico.stop();
    }

    public synchronized void dispose() {
        pico.dispose();
    }
}
