// A small stand-in for the LitePal library (org.litepal), written for this project: the real one is not served by
// any registry here. It holds only what the app calls.
package org.litepal.crud;

import java.util.List;

/**
 * What DataSupport.order returns: a query over a model's table in the given order.
 */
public class Query {
    private final String orderBy;

    Query(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * All rows of the model's table, sorted by the ORDER BY text given to order, e.g. "interval asc".
     */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, null, null, orderBy);
    }
}
