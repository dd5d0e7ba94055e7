/*
 * Declares an empty singleton object in the messaging package.
 */
package com.garvivel.messaging

object ProtocolUtils
