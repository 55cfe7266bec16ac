/*
 * A checked exception that carries only a message; its serialVersionUID is fixed at 1 for Java
 * serialization.
 */
package com.jaltatia.clientservices.network.exceptions;

/**
 * Reported to native code when a message is to be sent on a websocket connection that is not
 * active.
 */
public class ConnectionNotEstablishedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionNotEstablishedException(String message) {
		super(message);
	}
}
