/*
 * Pairs an id with a year_name that may be null.
 */
package com.talnetor.ketpet.common

data class YearModel(
        val id: Int,
        val year_name: String?
)
