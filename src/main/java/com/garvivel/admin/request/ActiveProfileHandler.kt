/*
 * Answers a request for the active child profile by looking up the current app through the
 * SyncService. It replies with the profile's settings and an unread count, or with a single nil
 * when no app or profile exists.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.Responder
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.ReportCode
import com.garvivel.net.report.model.ChildProfile
import com.garvivel.net.report.model.settings
import com.garvivel.expiry.SyncService

class ActiveProfileHandler(private val config: SyncService, private val router: SessionController) {
    companion object {

        fun getActiveProfile(handler: ActiveProfileHandler, reply: Responder<ReportCode>) {
            val context = handler.config.findCurrentApp()
            val profile = context?.profile
            val requestStore = context?.requestStore

            reply.sendBody { encoder: MessageWriter ->
                profile?.run {
                    // The count handed to ChildProfile falls back to 0 when the app has no request
                    // store, and the unread value is written as a long after the settings.
                    ChildProfile(profile, requestStore?.countNewRequests() ?: 0).run {
                        encoder.settings(settings).writeLong(unreadMessages.toLong())
                    }
                } ?: encoder.writeNil()
            }
        }
    }


}
