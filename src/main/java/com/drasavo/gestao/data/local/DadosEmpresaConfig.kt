/*
 * Company and signed-in user settings kept as one serializable value; every field has a default,
 * so decoding fills in any keys that are absent.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Only the logo path is nullable; the other text fields default to fixed strings.
 */
@Serializable
data class DadosEmpresaConfig(
    val nomeEmpresa: String = "Nenhuma empresa selecionada",
    val nomeProprietario: String = "Gestor da Empresa",
    val nomeUsuarioConectado: String = "Gestor",
    val perfilUsuarioConectado: String = "Proprietário",
    val emailAcesso: String = "",
    val telefoneContato: String = "",
    val cidadeUf: String = "",
    val caminhoLogoLocal: String? = null,
    val fonteAmpliadaIdosos: Boolean = true,
    val notificacoesAtivas: Boolean = true,
    val controlarDisponibilidadeVeiculo: Boolean = false
)
