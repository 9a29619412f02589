package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.data.captureevents.ITransactionEvent;

/**
 * Partitions the events over N mediators, numbered 1..N in {@link MediatorOrder}: an event whose
 * transaction named a mediator index ("name#index") goes to that mediator (indexes above N wrap
 * around), any other event goes by its transaction id, so that a transaction stays on one mediator.
 */
public class TransactionNameAlgorithm {
    private final int mediatorCount;

    public TransactionNameAlgorithm(int mediatorCount) {
        this.mediatorCount = mediatorCount;
    }

    /** @return the number (1..N) of the mediator that receives the event */
    public int getMediatorIndexForEvent(ITransactionEvent.Indexable event) {
        int index = event.getMediatorIndex();
        if (index > 0) {
            return ((index - 1) % mediatorCount) + 1;
        }
        long id = event.getTransactionId() % mediatorCount;
        return (int) ((id < 0) ? id + mediatorCount : id) + 1;
    }
}
