/*
 * Immutable value holder for an id, inspection status and version name.
 */
package com.talnetor.ketpet.common

internal data class S100MenuModel(
    val id: Int,
    val inspectStatus: Int,
    val versionName: String
)
