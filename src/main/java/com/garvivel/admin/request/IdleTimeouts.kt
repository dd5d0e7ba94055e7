package com.garvivel.admin.request

import java.util.concurrent.TimeUnit

/** 5 minute timeout */
val IDLE_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(5)
