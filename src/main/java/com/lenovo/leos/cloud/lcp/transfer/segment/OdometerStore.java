/*
 * Persistence contract for a serializable progress object: load, save and delete it.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import java.io.Serializable;

public interface OdometerStore<Odometer extends Serializable> {
    Odometer load();
    void save(Odometer odometer);
    void delete();

}
