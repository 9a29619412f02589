package com.melsaro.diagnostics.common.modules.configure.api;

/**
 * The outcome of a validation: success, or failure with its reasons.
 */
public class Result {
    private final String[] reasons;

    /** @param reasons why the validation failed; empty for success */
    public Result(String[] reasons) {
        this.reasons = reasons;
    }

    public boolean getResult() {
        return reasons.length == 0;
    }

    public String getReason() {
        return reasons.length == 0 ? "" : reasons[0];
    }

    public String[] getAllReasons() {
        return reasons;
    }
}
