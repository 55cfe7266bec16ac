/*
 * Completion callback that lets a thread block until an asynchronous certificate check reports
 * back. The caller supplies the lock and the condition. onSuccess and onError each set answered
 * under that lock and signal the condition. onError also stores the exception, so the woken thread
 * can read it afterwards.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.provider.certificate.CertificateValidationCompletionHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class IntegratedCertificateValidationHandler implements CertificateValidationCompletionHandler {

    private final Lock lock;
    private final Condition completed;

    private CertificateValidationException certificateValidationException = null;
    /**
     * The waiter checks this in a loop under the same lock. That covers a callback arriving before
     * await and also spurious wakeups.
     */
    private boolean answered = false;

    public IntegratedCertificateValidationHandler(Lock lock, Condition completed) {
        this.lock = lock;
        this.completed = completed;
    }

    public CertificateValidationException getCertificateValidationException() {
        return certificateValidationException;
    }

    /**
     * @return true once onSuccess or onError has been called
     */
    public boolean isAnswered() {
        return answered;
    }

    @Override
    public void onSuccess() {
        lock.lock();
        answered = true;
        completed.signal();
        lock.unlock();
    }

    @Override
    public void onError(CertificateValidationException ex) {
        lock.lock();
        this.certificateValidationException = ex;
        answered = true;
        completed.signal();
        lock.unlock();
    }
}
