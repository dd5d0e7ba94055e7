package com.garvivel.cache

object Clock {
    @JvmStatic
    fun currentTimeMillis(): Long = System.nanoTime() / 1000000
}
