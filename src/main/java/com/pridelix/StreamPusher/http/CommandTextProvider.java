/*
 * Declares one method for objects that can render themselves as command text.
 */
package com.pridelix.StreamPusher.http;

public interface CommandTextProvider {
    String toCommandText();
}
