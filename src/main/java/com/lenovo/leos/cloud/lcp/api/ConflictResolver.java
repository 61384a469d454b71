/*
 * A single callback that picks one value for a name out of a map of candidate values.
 */
package com.lenovo.leos.cloud.lcp.api;

import java.util.Map;

public abstract interface ConflictResolver
{
    public abstract Object resolve(String name, Map<String, Object> values);
}
