/*
 * Pairs a boost type with the time value at which it expires.
 */
package com.lorvevo.strideup.data.repo

import com.lorvevo.strideup.domain.BoostType

data class ActiveBoost(val type: BoostType, val expiresAt: Long)
