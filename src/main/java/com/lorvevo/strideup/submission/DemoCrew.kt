/*
 * Immutable record of one crew's text fields and member count, with joined and owned flags that
 * default to false.
 */
package com.lorvevo.strideup.submission

data class DemoCrew(
    val id: String,
    val name: String,
    val region: String,
    val place: String,
    val schedule: String,
    val intro: String,
    val members: Int,
    val joined: Boolean = false,
    val owned: Boolean = false
)
