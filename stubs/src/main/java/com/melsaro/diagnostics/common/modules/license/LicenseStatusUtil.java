/*
 * Stand-in for the maker's licence-server challenge function (LicenseStatusUtil), a keyed function
 * whose key is not in the tree. It verifies nothing: its answer holds a line break, which no line
 * of a licence server's reply can carry, so no reply matches it and the server check never passes.
 */
package com.melsaro.diagnostics.common.modules.license;

public class LicenseStatusUtil {

    /**
     * @return an answer that no reply line can equal
     */
    public String getChallengeResponse(String challenge) {
        return "\n" + challenge;
    }
}
