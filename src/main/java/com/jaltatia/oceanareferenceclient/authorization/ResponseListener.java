/*
 * Callback that receives one result of type T when work is done.
 */
package com.jaltatia.oceanareferenceclient.authorization;

public interface ResponseListener<T> {
    void done(T t);
}
