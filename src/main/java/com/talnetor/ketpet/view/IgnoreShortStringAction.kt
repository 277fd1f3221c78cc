/*
 * A Short-and-String callback whose invocation does nothing.
 */
package com.talnetor.ketpet.view

internal object IgnoreShortStringAction : (Short, String) -> Unit {
    override fun invoke(p1: Short, p2: String) {}
}
