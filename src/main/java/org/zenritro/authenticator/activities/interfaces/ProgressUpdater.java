/*
 * Callback that receives progress values while a task runs.
 */
package org.zenritro.authenticator.activities.interfaces;

public interface ProgressUpdater {
    void updateProgress(Integer progress);
}
