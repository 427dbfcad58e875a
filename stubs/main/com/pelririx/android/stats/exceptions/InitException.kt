/*
 * Stand-in for the maker's stats SDK exception, which no registry serves.
 */
package com.pelririx.android.stats.exceptions

class InitException(message: String) : Exception(message)
