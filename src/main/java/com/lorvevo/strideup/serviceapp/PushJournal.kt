/*
 * Storage contract for PushState; read can return null.
 */
package com.lorvevo.strideup.serviceapp

interface PushJournal {
    fun read(): PushState?
    fun write(state: PushState)
}
