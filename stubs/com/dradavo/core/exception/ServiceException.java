/* Stand-in for the maker's core module (com.dradavo.core): the checked error of the data services. */
package com.dradavo.core.exception;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
