package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.app.report.model.License
import com.garvivel.net.report.model.Status

/**
 * Returns null unless both conditions hold, so callers can drop items.
 */
internal object ValidityFilter {
    // Passes the item through only for a license that is not invalid and a set flag.
    operator fun invoke(session: License, value: ExpiringValue, item: ProfileManager): ProfileManager? =
        if (session.kind != Status.INVALID && value.isPermanent) item else null
}
