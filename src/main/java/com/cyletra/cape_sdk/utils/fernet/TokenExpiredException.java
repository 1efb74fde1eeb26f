package com.cyletra.cape_sdk.utils.fernet;

/**
 * A token expired exception.
 */
public class TokenExpiredException extends TokenValidationException {
	/**
	 * Subtype of TokenValidationException, so a handler for that type also catches expiry. Keep
	 * this ID fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = -8250681539503776783L;
	
	/**************************************************************************
	 * Create a token expired exception with a message.
	 * 
	 * @param message the message.
	 */
	public TokenExpiredException(final String message) {
		super(message);
	}

	/**************************************************************************
	 * Create a token expired exception from a throwable cause.
	 * 
	 * @param cause the cause.
	 */
	public TokenExpiredException(final Throwable cause) {
		// A null cause throws NullPointerException here, and a cause without a message leaves this
		// exception's message null.
		this(cause.getMessage(), cause);
	}

	/**************************************************************************
	 * Create a token expired exception with a message and a throwable cause.
	 * 
	 * @param message the message.
	 * @param cause the cause.
	 */
	public TokenExpiredException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
