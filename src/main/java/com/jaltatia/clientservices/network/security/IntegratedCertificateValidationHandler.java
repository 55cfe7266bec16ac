package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.provider.certificate.CertificateValidationCompletionHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateValidationException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class IntegratedCertificateValidationHandler implements CertificateValidationCompletionHandler {

    private final Lock lock;
    private final Condition completed;

    private CertificateValidationException certificateValidationException = null;

    public IntegratedCertificateValidationHandler(Lock lock, Condition completed) {
        this.lock = lock;
        this.completed = completed;
    }

    public CertificateValidationException getCertificateValidationException() {
        return certificateValidationException;
    }

    @Override
    public void onSuccess() {
        lock.lock();
        completed.signal();
        lock.unlock();
    }

    @Override
    public void onError(CertificateValidationException ex) {
        lock.lock();
        this.certificateValidationException = ex;
        completed.signal();
        lock.unlock();
    }
}
