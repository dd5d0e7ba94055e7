package com.garvivel.desktop.a.a

import com.garvivel.messaging.MessageReader
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus

/**
 * Reads a license in the order the service's MessageWriter.license writes it.
 */
object e {
    /**
     * The argument order is the wire order; changing it misreads every field after it.
     */
    fun a(reader: MessageReader): License =
        License(
            reader.readEnum(LicenseStatus::class.java),
            reader.readNullableString(),
            reader.readBoolean(),
            reader.readLong(),
            reader.readBoolean()
        )
}
