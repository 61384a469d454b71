package com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord;

import com.activeandroid.Model;

/**
 * ModelDao.findFirst calls clone when caching is disabled.
 */
public abstract class ActiveModel<T> extends Model {
    /**
     * Inheriter must always return a fresh instance.
     */
    @Override
    public abstract T clone();
}
