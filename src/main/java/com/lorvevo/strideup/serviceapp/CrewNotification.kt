/*
 * Turns a push data map into a notification that opens a crew when tapped, and adapts a Play
 * services Task to a suspend call. buildCrewNotification checks the crewId, builds a deep-link
 * intent to MainActivity that carries four payload fields, and wraps it in an immutable
 * PendingIntent for CrewPush.CHANNEL.
 */
package com.lorvevo.strideup.serviceapp

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.lorvevo.strideup.MainActivity
import com.lorvevo.strideup.R
import com.google.android.gms.tasks.Task
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes with the result on success. Any failure, including a cancelled task, becomes an
 * IOException with a fixed message. A completion that arrives after the coroutine is cancelled is
 * ignored.
 */
internal suspend fun <T> Task<T>.awaitPush(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener {
        if (!continuation.isActive) return@addOnCompleteListener
        if (it.isSuccessful) continuation.resume(it.result)
        else continuation.resumeWithException(IOException("알림 서비스 연결을 다시 시도해 주세요."))
    }
}

fun buildCrewNotification(context: Context, data: Map<String, String>): Notification {
    // Throws IllegalArgumentException when crewId is missing or pushUUID rejects it.
    val crewId = requireNotNull(data["crewId"]).also { require(pushUUID(it)) }
    val intent = Intent(context, MainActivity::class.java)
        .setAction("com.lorvevo.strideup.OPEN_CREW").setData(Uri.parse("stepup://crew/$crewId"))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    listOf("type", "crewId", "installationId", "registrationRevision").forEach { key ->
        intent.putExtra(key, data[key])
    }
    // With the fixed request code 6204, intents for the same crewId resolve to one PendingIntent,
    // and FLAG_UPDATE_CURRENT replaces its extras with the newest message's.
    val pending = PendingIntent.getActivity(context, 6204, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // The text is generic, and VISIBILITY_PRIVATE hides the content on a secure lock screen.
    return NotificationCompat.Builder(context, CrewPush.CHANNEL).setSmallIcon(R.drawable.ic_crew_notification).setContentTitle("StepUp")
        .setContentText("새 크루 메시지가 있어요").setContentIntent(pending).setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setCategory(NotificationCompat.CATEGORY_MESSAGE).build()
}
