/*
 * Two purchase error cases: not enough balance, or already active.
 */
package com.lorvevo.strideup.data.repo

enum class PurchaseError { NOT_ENOUGH_BALANCE, ALREADY_ACTIVE }
