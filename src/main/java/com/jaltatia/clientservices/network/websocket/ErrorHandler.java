package com.jaltatia.clientservices.network.websocket;

/**
 * Receives the errors of a websocket connection.
 */
/* package */interface ErrorHandler {

	/**
	 * @param error the error that occurred
	 * @param connectionId the id of the connection that produced the error
	 */
	void onError(Throwable error, long connectionId);

	/**
	 * @return true if an error was reported for the current connection
	 */
	boolean isErrorState();
}
