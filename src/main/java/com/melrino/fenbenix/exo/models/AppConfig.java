/*
 * Immutable pair of application id and version. FenbenixUtil.createUserAgent writes them as
 * id/version at the start of the user agent.
 */
package com.melrino.fenbenix.exo.models;

public class AppConfig {
    private final String applicationId;
    private final String appVersion;

    public AppConfig(String applicationId, String appVersion) {
        this.applicationId = applicationId;
        this.appVersion = appVersion;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
