package com.melsaro.diagnostics.common.data.captureevents;

/**
 * An event that belongs to a transaction.
 */
public interface ITransactionEvent {

    long getTransactionId();

    /**
     * An event that can be routed to one of several mediators by its
     * mediator index or, failing that, its transaction id.
     */
    public interface Indexable extends ITransactionEvent {
        short getMediatorIndex();

        void setMediatorIndex(short index);
    }
}
