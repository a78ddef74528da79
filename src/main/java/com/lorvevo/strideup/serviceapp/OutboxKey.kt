package com.lorvevo.strideup.serviceapp

/**
 * Same shape as messageKey: user id paired with crew id, nulls kept.
 */
private suspend fun outboxKey(
    session: AccountSession?,
    crew: CachedCrew?,
): Pair<String?, String?> = session?.userId to crew?.id
