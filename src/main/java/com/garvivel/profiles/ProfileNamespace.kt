/*
 * Declares an empty class with no members.
 */
package com.garvivel.profiles

class ProfileNamespace
