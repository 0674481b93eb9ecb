/*
 * Delivers a typed result once a remote action has completed.
 */
package com.solrabex.calendar.service;

public interface OnRemoteActionCompleteListener<T> {

    void OnRemoteActionComplete(T result);
}
