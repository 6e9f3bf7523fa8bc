/*
 * Formats a byte as two lowercase hex digits, such as 10 to "0a".
 */
package com.dralevan.app.data.cloud

private object GroupOfSecret : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
