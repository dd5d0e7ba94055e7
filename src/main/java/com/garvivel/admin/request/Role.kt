package com.garvivel.admin.request

/**
 * Role of a socket connection, given by the SESSION request's subtype: 0 is the console, 1 an agent.
 */
enum class Role {
    /**
     * ADMIN is the console role, subtype 0; AGENT is subtype 1.
     */
    ADMIN,
    AGENT
}
