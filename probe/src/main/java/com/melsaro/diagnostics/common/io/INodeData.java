package com.melsaro.diagnostics.common.io;

import java.io.Serializable;

/**
 * Identity of a node of the data graph (a metric, a method, a probe, a host ...). Node data are flyweights
 * with value equality, used as keys of a node's children, and write themselves in the probe's wire format.
 */
public interface INodeData extends IWritable, Serializable {

    String getName();
}
