package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's SELECT builder (served by no registry).
 */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
