/*
 * Immutable record of one alert, linked to its task by id, name and URL.
 */
package com.belsatra.keywordwatcher

data class RemoteAlert(
    val id: Long,
    val taskId: Long,
    val taskName: String,
    val taskUrl: String,
    val signature: String,
    val triggeredAt: String,
    val payload: String,
)
