package com.talnetor.ketpet.common

/**
 * Holds a record; userInput starts empty, and submitted stays false until it is set.
 */
data class RandomRecordModel (
    val id: Int,
    val createDate:String,
    val answer:String,
    var userInput:String = "",
    var submitted:Boolean = false
)
