/*
 * Describes how close access is to being cut off, as remainingMillis plus a mode, with extra time
 * and an optional range length used only in the text form. Statuses order by remainingMillis
 * alone, so sorting puts the smallest remaining time first.
 */
package com.garvivel.quota.schedule

import java.util.concurrent.TimeUnit

class AccessStatus(
    @JvmField val remainingMillis: Long,
    @JvmField val mode: AccessMode,
    private val extraMillis: Long,
    private val rangeStartMillis: Long,
    private val rangeMillis: Long?)
    : Comparable<AccessStatus>
{
    override fun toString(): String {
        return when (mode) {
            AccessMode.Deny -> "denied"
            AccessMode.Quota -> when {
                remainingMillis <= 0 -> "quota expired"
                // Reached only while remainingMillis is positive and extraMillis has reached it.
                extraMillis >= remainingMillis -> "quota expired but has extra ${TimeUnit.MILLISECONDS.toSeconds(remainingMillis)}s"
                else -> "quota expires in ${TimeUnit.MILLISECONDS.toSeconds(remainingMillis)}s"
            }
            AccessMode.TimeRange -> when {
                // A non-positive remainingMillis is negated to show how long the deny range has
                // run, so -90000 prints as 90s. A null rangeMillis prints as null.
                remainingMillis <= 0 -> "in deny range since : ${TimeUnit.MILLISECONDS.toSeconds(-remainingMillis)}s ( for ${rangeMillis?.let { (it / 1000).toInt() }}s )"
                extraMillis >= remainingMillis -> "in deny range but has extra ${TimeUnit.MILLISECONDS.toSeconds(remainingMillis)}s ( for ${rangeMillis?.let { (it / 1000).toInt() }}s )"
                else -> "in deny range in ${TimeUnit.MILLISECONDS.toSeconds(remainingMillis)}s ( for ${rangeMillis?.let { (it / 1000).toInt() }}s )"
            }
        }
    }

    override fun compareTo(other: AccessStatus): Int {
        return remainingMillis.compareTo(other.remainingMillis)
    }
}
