package com.zallador.is.metadata.apiportal.beans;

/**
 * Outcome of publishing one REST descriptor to the API portal: its name, whether it was
 * visited, and "true" or "false" for the publish itself.
 */
public class APIPortalPublishResult {

	private String rsdName;
	/**
	 * False until set.
	 */
	private boolean processed;
	/**
	 * A String holding "true" or "false", and null until set.
	 */
	private String result;

	public String getRsdName() {
		return rsdName;
	}

	public void setRsdName(String rsdName) {
		this.rsdName = rsdName;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
