/*
 * Creates an edition by casting a new Edition; a non-EditionInfo instance throws
 * ClassCastException.
 */
package com.garvivel.expiry

import com.garvivel.branding.Edition

object EditionProvider {
    @JvmStatic
    fun createEdition(): EditionInfo = Edition() as EditionInfo
}
