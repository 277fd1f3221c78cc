/*
 * Declares one method that turns a string into an int; Simple computes it from the string's UTF-8
 * bytes, reduced modulo the string's length.
 */
package com.talnetor.ketpet.common;

public interface ISimple {
    int d(String content);
}
