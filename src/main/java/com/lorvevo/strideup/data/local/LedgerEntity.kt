package com.lorvevo.strideup.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One wallet entry: [amount] is positive for earnings and negative for spending. */
@Entity(tableName = "ledger")
data class LedgerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val amount: Double,
    val memo: String,
    val timestamp: Long,
)
