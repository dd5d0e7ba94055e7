package com.garvivel.xol

/**
 * Flags of a list entry, one bit by ordinal. The first ones are engine.Category's, in its order,
 * as CategorySet.matches compares the two bit for bit.
 */
enum class XolFlag {
    /**
     * Porn is bit 0 and OnlineGame is bit 11; add new flags at the end.
     */
    Porn, Violence, Drug, Casino,
    Shopping, Medicine, Fileshare, Pest, Null, AdultGame, Alcool, OnlineGame
}
