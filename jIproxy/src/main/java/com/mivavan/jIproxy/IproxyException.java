package com.mivavan.jIproxy;

/**
 * <p>Base exception for Iproxy class.</p>
 */
public class IproxyException extends Exception {
	
	/**
	 * The base type for errors this package reports, such as interface enumeration failures.
	 */
	public IproxyException() {
		super();
	}
	
	/**
	 * The message carries the text of the underlying cause, since no cause object is chained.
	 */
	public IproxyException(String message) {
		super(message);
	}
}
