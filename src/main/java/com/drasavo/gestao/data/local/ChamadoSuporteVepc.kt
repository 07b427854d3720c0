/*
 * Holds one support ticket as an immutable, serializable record: who opened it and from which
 * account and company, its type, category, subject and text, attachments, the state of sending it
 * to the server, and any replies received.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * A new ticket starts unsent, unconfirmed and without a server protocol. Fields missing from
 * decoded input take their defaults, so a missing timestamp reads the clock at decoding time.
 */
@Serializable
data class ChamadoSuporteVepc(
    val id: String,
    val idempotencyKey: String,
    val contaLocal: String,
    val empresaIdServidor: String? = null,
    val nomeEmpresa: String,
    val uidUsuario: String,
    val nomeUsuario: String,
    val emailUsuario: String? = null,
    val perfilUsuario: String = "proprietario",
    val planoComercial: String = "Compatível",
    val versaoApp: String = "0.10.10-beta01",
    val tipo: TipoManifestacaoSuporte,
    val categoria: CategoriaAtendimentoSuporte,
    val assunto: String,
    val descricao: String,
    val anexos: List<AnexoChamadoSuporte> = emptyList(),
    val status: StatusChamadoSuporte = StatusChamadoSuporte.PENDENTE_ENVIO_SERVIDOR,
    val confirmadoPeloServidor: Boolean = false,
    val protocoloServidor: String? = null,
    val ultimoErroEnvio: String? = null,
    val respostasVepc: List<MensagemRespostaVepc> = emptyList(),
    val criadoEmEpochMs: Long = System.currentTimeMillis(),
    val atualizadoEmEpochMs: Long = System.currentTimeMillis(),
)
