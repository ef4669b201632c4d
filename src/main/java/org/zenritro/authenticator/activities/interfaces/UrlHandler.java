/*
 * Callback that receives a URL string, such as scanned QR contents, for processing.
 */
package org.zenritro.authenticator.activities.interfaces;

public interface UrlHandler {
    void handle(String url);
}
