/*
 * Passes push callbacks to CrewPush on an IO coroutine, blocking the callback thread for at most
 * five seconds; runCatching drops any failure or timeout.
 */
package com.lorvevo.strideup.serviceapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CrewMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        runCatching { runBlocking(Dispatchers.IO) { withTimeout(5_000) { CrewPush.registered(installationId) } } }
    }
    override fun onMessageReceived(message: RemoteMessage) {
        // A payload is ignored if it has more than 8 entries, or any key over 40 or value over 200
        // characters.
        val safeEntries = message.data.size <= 8 && message.data.all { (key, value) -> key.length <= 40 && value.length <= 200 }
        if (safeEntries) runCatching {
        runBlocking(Dispatchers.IO) {
        withTimeout(5_000) {
        CrewPush.ready.await()
        CrewPush.show(message.data)
            } } }
    }
}
