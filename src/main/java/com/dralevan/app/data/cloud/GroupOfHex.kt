/*
 * Maps one byte to two lowercase hex digits, e.g. -1 to "ff".
 */
package com.dralevan.app.data.cloud

private object GroupOfHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
