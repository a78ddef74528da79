/*
 * Immutable run record holding at, seconds, km and an example flag that defaults to false.
 */
package com.lorvevo.strideup.submission

data class DemoRun(val id: String, val at: Long, val seconds: Int, val km: Double, val example: Boolean = false)
