package com.drasavo.gestao.ui.screens

/**
 * Formats a byte as two lowercase hex digits, so -1 gives ff.
 */
internal fun hashByte(b: Byte): CharSequence = String.format("%02x", b)
