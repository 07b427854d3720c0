/*
 * Carries a company and user identification for a local account as a serializable value, with
 * default profile, commercial plan and app version.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be missing from decoded input; kotlinx.serialization then fills in
 * the declared default.
 */
@Serializable
data class IdentificacaoEmpresaSuporte(
    val contaLocal: String,
    val empresaIdServidor: String? = null,
    val nomeEmpresa: String,
    val uidUsuario: String,
    val nomeUsuario: String,
    val emailUsuario: String? = null,
    val perfilUsuario: String = "proprietario",
    val planoComercial: String = "Compatível",
    val versaoApp: String = "0.10.10-beta01"
)
