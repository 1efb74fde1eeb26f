/*
 * Pairs a nullable name with a boolean status; StatusData keeps a list of these.
 */
package com.example.zebrapoc.model

data class StatusDataDetail(
    val name : String?,
    val status : Boolean
)
