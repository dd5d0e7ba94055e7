/*
 * Declares an empty singleton object with no members.
 */
package com.garvivel.engine.dictionary

object ConstantsHolder
