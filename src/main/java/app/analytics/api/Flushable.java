/*
 * Declares a single flush operation; Session extends it to gain flush.
 */
package app.analytics.api;

public interface Flushable {
    void flush();
}
