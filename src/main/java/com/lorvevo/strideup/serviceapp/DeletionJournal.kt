/*
 * Contract for storing, reading back and clearing at most one pending AccountDeletion.
 */
package com.lorvevo.strideup.serviceapp

import java.io.SyncFailedException

interface DeletionJournal {
    @Throws(SyncFailedException::class)
    fun write(operation: AccountDeletion)
    fun read(): AccountDeletion?
    fun clear()
}
