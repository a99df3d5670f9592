/*
 * Adds two boxed Integers. A null operand fails on unboxing, and overflow wraps.
 */
package com.prirorio.app;

import java.util.function.BiFunction;

public final class NetSumFunction implements BiFunction {
    public final Object apply(Object left, Object right) {
        return Integer.sum((Integer) left, (Integer) right);
    }
}
