/*
 * Orders byte arrays by comparing their standard Base64 strings lexicographically.
 */
package com.dralevan.app.data.cloud

import java.util.Base64

private class Base64Order : Comparator<ByteArray> {
    override fun compare(o1: ByteArray, o2: ByteArray): Int {
        return compareValues(Base64.getEncoder().encodeToString(o1), Base64.getEncoder().encodeToString(o2))
    }
}
