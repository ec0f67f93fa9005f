/*
 * One keyed outcome in a resolve answer: whether it succeeded and its message. A success flag
 * missing from the response reads as false.
 */
package com.fenbenix.core.module.infrastructure;

public class UrlProviderResult {
    private final boolean success;
    private final String message;

    public UrlProviderResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
