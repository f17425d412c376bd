/*
 * Unchecked exception used to wrap configuration loading failures, so methods need not declare
 * them.
 */
package com.dorvotor.config.file.center.impl;

public class ConfigFileErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigFileErrorException(final String msg) {
		super(msg);
	}
	
	public ConfigFileErrorException(final Throwable cause) {
		super(cause);
	}
	
	public ConfigFileErrorException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
