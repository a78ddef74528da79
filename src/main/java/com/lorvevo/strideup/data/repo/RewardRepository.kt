package com.lorvevo.strideup.data.repo

import com.lorvevo.strideup.data.local.LedgerDao
import com.lorvevo.strideup.data.local.LedgerEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The SUP wallet: a ledger whose sum is the balance. Kinds: EARN_WALK, EARN_PARTY, EARN_EVENT, BONUS_GOAL,
 * SPEND_BOOST, SPEND_MINT, SPEND_UPGRADE (anything else shows as "other").
 */
class RewardRepository(private val dao: LedgerDao) {
    private val lock = Mutex()

    val balance: Flow<Double> = dao.observeBalance()
    val ledger: Flow<List<LedgerEntity>> = dao.observeAll()

    suspend fun credit(kind: String, amount: Double, memo: String) {
        require(amount > 0) { "amount must be positive" }
        lock.withLock { dao.insert(LedgerEntity(kind = kind, amount = amount, memo = memo, timestamp = now())) }
    }

    /** Takes [amount] from the balance; false, and nothing taken, when the balance is short. */
    suspend fun spend(kind: String, amount: Double, memo: String): Boolean {
        require(amount > 0) { "amount must be positive" }
        return lock.withLock {
            if (dao.balance() < amount) return@withLock false
            dao.insert(LedgerEntity(kind = kind, amount = -amount, memo = memo, timestamp = now()))
            true
        }
    }

    private fun now() = System.currentTimeMillis()
}
