/*
 * A named group holding an ordered list of SystemUser entries.
 */
package com.garvivel.net.report.model

class UserGroup(val name: String, val users: List<SystemUser>)
