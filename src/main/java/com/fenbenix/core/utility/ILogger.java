/*
 * Logging sink with four levels, each taking a finished message.
 */
package com.fenbenix.core.utility;

public interface ILogger {
    void log(String content);

    void debug(String content);

    void error(String content);

    void warn(String content);
}
