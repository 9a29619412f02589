package com.melsaro.opal.capture.inst;

/**
 * A point that belongs to a keyword (the keyword of a points-file section names
 * an inst-module property listing the point classes). Those that use their
 * keyword are selected by it (synchronized methods, monitors, class loaders)
 * rather than by class and method.
 */
public interface IKeywordInstrumentationPoint extends IInstrumentationPoint {
    String SYNCHRONIZED_KEYWORD = "synchronized";
    String ALLOCATION_KEYWORD = "allocation";
    String LWMD_KEYWORD = "lwmd";
    String APPLICATION_DISCOVERY_KEYWORD = "application discovery";
    String SAPR3_KEYWORD = "sapr3";

    String getKeyword();

    /** The keyword bits given to the locations (LocationData.KEY_*). */
    int getKeywords();

    /** True when the point is selected by its keyword, not by class and method. */
    boolean shouldUseKeyword();
}
