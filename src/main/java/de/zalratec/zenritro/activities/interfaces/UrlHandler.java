package de.zalratec.zenritro.activities.interfaces;

/**
 * Interface for barcode scanning.
 */
public interface UrlHandler {

	/**
	 * This is called after barcode scan, should start the workflow and all its dependent
	 * actions at the child's activity
	 * @param url the resulted URL string
	 */
    void handle(String url);
}
