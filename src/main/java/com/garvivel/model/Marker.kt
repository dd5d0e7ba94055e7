/*
 * Private constructor only; nothing outside this class can create instances.
 */
package com.garvivel.model

internal class Marker private constructor()
