package de.zalratec.zenritro.activities.interfaces;

/**
 * Interfacing between activity and the network layer
 */
public interface ProgressUpdater
        extends org.zenritro.authenticator.activities.interfaces.ProgressUpdater {

    /**
     * Updates the progress bar indicating network activity
     *
     * @param progress the current progress value
     */
    void updateProgress(Integer progress);
}
