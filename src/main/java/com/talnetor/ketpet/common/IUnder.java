/*
 * Declares two operations that rewrite entries of a caller-supplied string array in place.
 */
package com.talnetor.ketpet.common;

public interface IUnder {
    void c(String tag, String[] bits);

    void v(String[] bits);
}
