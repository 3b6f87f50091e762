/*
 * Checked exception carrying only a message, used when an authorization request cannot proceed.
 */
package com.tallarix.oauth.rice.exceptions;

public class AuthorizationRequestException extends Exception {

	private static final long serialVersionUID = 749661089943179674L;

	public AuthorizationRequestException(String message) {

		super(message);
	}
}
