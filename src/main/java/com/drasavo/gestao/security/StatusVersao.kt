/*
 * Holds version, hash and download values; constructing it without the last two fields fills them
 * with fixed defaults.
 */
package com.drasavo.gestao.security

data class StatusVersao(
    val versaoMinima: String,
    val versaoAtualServidor: String,
    val obrigatorioAtualizar: Boolean,
    val hashSha256Esperado: String,
    val urlDownload: String,
    val versaoCodigoServidor: Int = 110,
    val certificadoAssinaturaSha256: String = "1cf4960d7855ee487dac3b1a3ac2b204c5983c1aa416c8a87258726fff51633e"
)
