/*
 * Checked exception that only passes a caller-supplied message to Exception.
 */
package com.jaltatia.oceanareferenceclient.interactions;

public class InteractionNotInitializedException extends Exception {
    public InteractionNotInitializedException(String msg){
        super(msg);
    }
}
