/*
 * RequestRouter fixed to RequestType requests; handler exceptions get INTERNAL_ERROR and unknown
 * keys get NOT_SUPPORTED.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType

@Suppress("unused")
class DefaultRequestRouter: RequestRouter<RequestType, ReportCode>(ReportCode.INTERNAL_ERROR, ReportCode.NOT_SUPPORTED)
