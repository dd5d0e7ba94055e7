/*
 * Forwards both constructors to TimeSlots; the one-argument form clones the other's bits.
 */
package com.garvivel.quota.schedule

class DefaultTimeSlots : TimeSlots {
    constructor(other: TimeSlots) : super(other) {}
    constructor() : super() {}
}
