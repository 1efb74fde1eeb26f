/*
 * Holds an active flag together with a mutable list of status details.
 */
package com.example.zebrapoc.model

data class StatusData(
    val isActive : Boolean,
    val details : MutableList<StatusDataDetail>
)
