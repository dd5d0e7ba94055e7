/*
 * Declares an empty singleton with no members or behavior.
 */
package com.garvivel.service.control.app

object FlowHelper
