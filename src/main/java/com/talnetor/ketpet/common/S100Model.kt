/*
 * Pairs a status code with an optional S100MenuModel that may be null.
 */
package com.talnetor.ketpet.common

internal data class S100Model(val status: Int, val userBean: S100MenuModel?)
