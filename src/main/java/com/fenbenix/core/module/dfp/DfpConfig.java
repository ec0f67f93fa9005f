/*
 * Player fields posted in resolveUrl's body; null ones are omitted.
 */
package com.fenbenix.core.module.dfp;

public class DfpConfig {
    public String playerType;
    public String playerVersion;
    public String descriptionUrl;
}
