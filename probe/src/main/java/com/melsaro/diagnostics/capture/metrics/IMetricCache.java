/*
 * Declares a metric record store: records are created per metric and collector name with a
 * description that may be rejected, updated with timestamped values, and removed; the store has a
 * root tree node.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;

public interface IMetricCache {
	IRecord createMetricRecord(String metricName, String collectorName, 
			String description) throws MetricData.InvalidDescriptionException;
	void removeMetricRecord(IRecord record);
	void updateRecord(IRecord record, double value, long timeStamp);
	ITreeNode getRootNode();
}
