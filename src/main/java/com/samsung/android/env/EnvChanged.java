/*
 * Wraps one changed environment value together with the type it was published under. get casts the
 * value to the type asked for and returns null when the cast fails. This lets a listener check for
 * the change it cares about. For example, get(HotWordClient.class) on a Display event yields null.
 */
package com.samsung.android.env;

public class EnvChanged {
    private final Class<?> valueType;
    private final Object value;

    public EnvChanged(Class<?> type, Object value) {
        this.valueType = type;
        this.value = value;
    }

    public <T> T get(Class<T> type) {
        try {
            return type.cast(value);
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "EnvChanged::" + valueType.cast(value);
    }
}
