/*
 * Serializable record pairing a type string with its text.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class PreferenciaBackup(val tipo: String, val texto: String)
