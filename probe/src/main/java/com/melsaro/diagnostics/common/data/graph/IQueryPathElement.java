package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

/**
 * One step of a query path.
 */
public interface IQueryPathElement extends Serializable {

    boolean matches(INode node);
}
