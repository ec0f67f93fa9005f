// Stand-in for the IAB OM SDK's VerificationScriptResource (not served).
package com.iab.omid.library.fenbenix.adsession;

import java.net.URL;

public class VerificationScriptResource {
    public String vendorKey, verificationParameters;
    public URL resourceUrl;

    /**
     * Unlike the OM SDK, accepts null or empty arguments.
     */
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        VerificationScriptResource resource = new VerificationScriptResource();
        resource.vendorKey = vendorKey;
        resource.resourceUrl = resourceUrl;
        resource.verificationParameters = verificationParameters;
        return resource;
    }
}
