/*
 * Pairs the session's user id with the crew id; either may be null.
 */
package com.lorvevo.strideup.serviceapp

private suspend fun messageKey(
    session: AccountSession?,
    crew: CachedCrew?,
): Pair<String?, String?> = session?.userId to crew?.id
