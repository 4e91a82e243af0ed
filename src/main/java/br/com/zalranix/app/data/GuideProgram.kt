/*
 * One program of a live channel's guide, with its start and end in epoch milliseconds, and where
 * it stands at a given time.
 */
package br.com.zalranix.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

enum class GuidePhase { ENDED, ON_AIR, LATER }

data class GuideProgram(
    val streamId: Int,
    val title: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
    val hasArchive: Boolean,
) {
    fun phaseAt(nowMs: Long): GuidePhase = when {
        nowMs >= endMs -> GuidePhase.ENDED
        nowMs >= startMs -> GuidePhase.ON_AIR
        else -> GuidePhase.LATER
    }

    /** A program belongs to the day it starts on, in the given zone. */
    fun startsOn(date: LocalDate, zone: ZoneId): Boolean =
        Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate() == date
}
