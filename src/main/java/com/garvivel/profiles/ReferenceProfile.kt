package com.garvivel.profiles

/**
 * A reference profile, sent by its uuid only.
 */
class ReferenceProfile(uuid: String) : Profile(uuid) {
}
