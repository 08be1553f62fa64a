/*
 * Checked exception for configuration that can't be read, parsed or selected; each constructor
 * just passes its message and cause to Exception.
 */
package com.valletra.hoh3.config;

public class ConfigLoadException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ConfigLoadException() {
		super();
	}
	
	public ConfigLoadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ConfigLoadException(String detailMessage) {
		super(detailMessage);
	}
	
	public ConfigLoadException(Throwable throwable) {
		super(throwable);
	}
}
