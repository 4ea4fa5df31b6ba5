/*
 * Abstract base that holds one TransferComponent, fixed at construction, for its subclasses.
 */
package com.pritabex.app.data.repository;

public abstract class ServiceHolder {

    public final TransferComponent repository;

    public ServiceHolder(TransferComponent repository) {
        this.repository = repository;
    }

}
