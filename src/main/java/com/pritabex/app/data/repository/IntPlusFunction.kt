/*
 * Adds two Ints as a function object; PLUS is one shared instance.
 */
package com.pritabex.app.data.repository

// Function reference to Int.plus.
class IntPlusFunction : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int { return p1 + p2 }
    companion object { val PLUS = IntPlusFunction() }
}
