package com.garvivel.net.error

/**
 * Encoding of the body built from body parameters: a JSON object or an urlencoded form.
 */
enum class BodyFormat {
    /**
     * JSON sends the parameters as one object; URLENCODED sends them as key=value pairs joined by
     * &.
     */
    JSON, URLENCODED
}
