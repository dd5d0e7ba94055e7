package com.garvivel.logging

import org.slf4j.Logger

/**
 * The shared core logger, under the short name its callers use.
 */
val Log: Logger = LoggerHolder.logger
