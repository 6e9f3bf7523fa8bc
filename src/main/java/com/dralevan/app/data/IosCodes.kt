package com.dralevan.app.data

import java.security.SecureRandom

/**
 * Códigos de cuatro cifras por pacto para un amigo iPhone, sin series obvias:
 * ni todas las cifras iguales, ni ascendentes, ni descendentes.
 */
object IosCodes {

    private val random = SecureRandom()

    fun newCode(): String {
        while (true) {
            // Padding keeps four digits, e.g. 7 becomes "0007".
            val code = random.nextInt(10_000).toString().padStart(4, '0')
            val digits = code.map { it - '0' }
            val allSame = digits.all { it == digits[0] }
            // Only steps of exactly one count: 0123 and 3210 are rejected, while 1357 passes.
            val ascending = digits.zipWithNext().all { (a, b) -> b == a + 1 }
            val descending = digits.zipWithNext().all { (a, b) -> b == a - 1 }
            if (!allSame && !ascending && !descending) return code
        }
    }
}
