package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's DELETE builder (served by no registry).
 */
public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
