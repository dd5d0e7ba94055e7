/*
 * Always sends all reports first; sendReports then runs afterwards only when clearFirst is set.
 */
package com.garvivel.expiry

internal class StartLambda(private val owner: SyncService, private val clearFirst: Boolean) {
    suspend operator fun invoke() {
        owner.sendAllReports()
        if (clearFirst) owner.sendReports()
    }
}
