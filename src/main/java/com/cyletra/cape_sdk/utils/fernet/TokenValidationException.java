package com.cyletra.cape_sdk.utils.fernet;

/*******************************************************************************
 * A token validation failed exception.
 */
public class TokenValidationException extends RuntimeException {
	/**
	 * Unchecked, so callers are never forced to catch it. Keep this ID fixed so serialized
	 * instances stay readable.
	 */
	private static final long serialVersionUID = 5175834607547919885L;
	
	/**************************************************************************
	 * Create a validation exception.
	 * 
	 * @param message the error message.
	 */
	public TokenValidationException(final String message) {
		super(message);
	}
	
	/**************************************************************************
	 * Create a validation exception from a cause.
	 * 
	 * @param cause the underlying cause.
	 */
	public TokenValidationException(final Throwable cause) {
		// The cause's message is reused as this message, so a null cause throws
		// NullPointerException here.
		this(cause.getMessage(), cause);
	}
	
	/**************************************************************************
	 * Create a validation exception from a cause.
	 * 
	 * @param message the error message.
	 * @param cause the underlying cause.
	 */
	public TokenValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
