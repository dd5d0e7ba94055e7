/*
 * Class whose only constructor is private, so no outside code can create one.
 */
package com.garvivel.model

class NonInstantiable private constructor()
