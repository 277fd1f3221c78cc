/*
 * Grid cell value with a mutable byte type and a string tag.
 */
package com.talnetor.ketpet.common

data class GridModel(var type : Byte = 0, val tag : String = "")
