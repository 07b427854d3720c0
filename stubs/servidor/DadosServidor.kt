/*
 * Stand-in for the company API server (gestao-api.example and the hosts beside it): the records it
 * keeps, as read from its data file stubs/servidor/dados.json. Not the real server; see README.
 */
package com.drasavo.gestao.servidor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DadosServidor(
    val empresas: List<EmpresaServidor>,
    val usuarios: List<UsuarioServidor>,
    val viagens: List<ViagemServidor> = emptyList(),
    val lancamentos: List<LancamentoServidor> = emptyList(),
    val chamados: List<ChamadoServidor> = emptyList(),
    val whatsapp: List<WhatsAppServidor> = emptyList(),
    val convites: List<ConviteServidor> = emptyList(),
    val atualizacao: VersaoPublicada
)

@Serializable
data class EmpresaServidor(val id: String, val nome: String)

/** Uma conta do servidor; `uid` é o da conta de acesso (o stand-in do login emite o token "token-<uid>"). */
@Serializable
data class UsuarioServidor(
    val uid: String,
    @SerialName("empresa_id") val empresaId: String,
    val perfil: String,
    val nome: String,
    val email: String,
    val ativo: Boolean = true,
    @SerialName("status_credencial") val statusCredencial: String = "definitiva"
)

@Serializable
data class ViagemServidor(
    val id: String,
    @SerialName("empresa_id") val empresaId: String,
    @SerialName("cliente_nome") val clienteNome: String,
    val origem: String,
    val destino: String,
    @SerialName("data_saida") val dataSaida: String,
    @SerialName("hora_saida") val horaSaida: String? = null,
    @SerialName("data_retorno") val dataRetorno: String? = null,
    @SerialName("hora_retorno") val horaRetorno: String? = null,
    @SerialName("data_fim_servico") val dataFimServico: String? = null,
    @SerialName("hora_fim_servico") val horaFimServico: String? = null,
    val veiculo: String = "indefinido",
    @SerialName("tipo_operacao") val tipoOperacao: String = "a_conferir",
    @SerialName("valor_centavos") val valorCentavos: Long? = null,
    val situacao: String,
    val versao: Int = 1,
    @SerialName("veiculo_id") val veiculoId: String? = null
)

/** Corpo de criação, alteração e confirmação de viagem (o `id` da confirmação vem do caminho). */
@Serializable
data class RequisicaoViagem(
    val id: String? = null,
    @SerialName("cliente_nome") val clienteNome: String,
    val origem: String,
    val destino: String,
    @SerialName("data_saida") val dataSaida: String,
    @SerialName("hora_saida") val horaSaida: String? = null,
    @SerialName("data_retorno") val dataRetorno: String? = null,
    @SerialName("hora_retorno") val horaRetorno: String? = null,
    @SerialName("data_fim_servico") val dataFimServico: String? = null,
    @SerialName("hora_fim_servico") val horaFimServico: String? = null,
    val veiculo: String = "indefinido",
    @SerialName("tipo_operacao") val tipoOperacao: String = "a_conferir",
    @SerialName("valor_centavos") val valorCentavos: Long? = null,
    val situacao: String = "rascunho",
    val versao: Int? = null,
    @SerialName("veiculo_id") val veiculoId: String? = null
)

/** Lançamento imutável; `seq` é a posição no livro da empresa (cursor e snapshot da leitura). */
@Serializable
data class LancamentoServidor(
    val id: String,
    @SerialName("empresa_id") val empresaId: String,
    @SerialName("viagem_id") val viagemId: String,
    val tipo: String,
    @SerialName("valor_centavos") val valorCentavos: Long,
    @SerialName("data_lancamento") val dataLancamento: String,
    val descricao: String,
    @SerialName("estorno_de") val estornoDe: String? = null,
    val seq: Long = 0
)

@Serializable
data class RespostaChamado(
    val id: String,
    val mensagem: String,
    val autor: String = "Suporte VEPC",
    @SerialName("respondido_em_ms") val respondidoEmMs: Long
)

@Serializable
data class ChamadoServidor(
    val id: String,
    @SerialName("empresa_id") val empresaId: String,
    @SerialName("idempotency_key") val idempotencyKey: String,
    val protocolo: String,
    val status: String = "RECEBIDO_SERVIDOR",
    val tipo: String,
    val categoria: String,
    val assunto: String,
    val descricao: String,
    @SerialName("uid_usuario") val uidUsuario: String,
    @SerialName("criado_em_ms") val criadoEmMs: Long,
    @SerialName("respostas_vepc") val respostasVepc: List<RespostaChamado> = emptyList()
)

@Serializable
data class RascunhoWhatsApp(
    val id: String,
    @SerialName("cliente_nome") val clienteNome: String,
    @SerialName("data_saida") val dataSaida: String,
    @SerialName("hora_saida") val horaSaida: String? = null,
    val origem: String,
    val destino: String,
    @SerialName("veiculo_classe") val veiculoClasse: String,
    @SerialName("certeza_extracao") val certezaExtracao: String = "BAIXA",
    @SerialName("motivo_pendencia") val motivoPendencia: String? = null,
    /** pendente, confirmado ou descartado. */
    val situacao: String = "pendente"
)

@Serializable
data class MensagemWhatsApp(val id: String, val remetente: String, val horario: String, val resumoTexto: String)

@Serializable
data class WhatsAppServidor(
    @SerialName("empresa_id") val empresaId: String,
    @SerialName("numero_exibicao") val numeroExibicao: String? = null,
    @SerialName("phone_number_id") val phoneNumberId: String? = null,
    @SerialName("business_account_id") val businessAccountId: String? = null,
    @SerialName("estado_conexao") val estadoConexao: String = "NAO_CONECTADO",
    @SerialName("modo_operacao") val modoOperacao: String = "MODO_A_COLETA",
    @SerialName("sinal_20_opcional") val sinal20Opcional: Boolean = true,
    @SerialName("coexistencia_solicitada") val coexistenciaSolicitada: Boolean = false,
    val rascunhos: List<RascunhoWhatsApp> = emptyList(),
    val mensagens: List<MensagemWhatsApp> = emptyList()
)

@Serializable
data class ConviteServidor(
    val token: String,
    val uid: String,
    @SerialName("credencial_temporaria") val credencialTemporaria: String,
    val usado: Boolean = false
)

/** A versão publicada no canal de atualização; o pacote e seu SHA-256 são gerados dela. */
@Serializable
data class VersaoPublicada(
    val channel: String,
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int,
    val minSdk: Int,
    val releaseNotes: List<String> = emptyList(),
    val mandatory: Boolean = false,
    val signingCertSha256: String? = null,
    val dataPublicacao: String? = null,
    val percentualLiberacao: Int = 100,
    val empresasPermitidas: List<String> = emptyList(),
    val empresasBloqueadas: List<String> = emptyList(),
    val statusVersao: String = "ATIVA"
)

/** Contrato de plano de uma empresa; sem chamada de teste, não pago. */
data class PlanoServidor(
    val plano: String = "BASICO",
    val adicional: String = "NENHUM",
    val pago: Boolean = false,
    val vencimentoIso: String? = null,
    val idConfirmacaoPagamento: String? = null,
    val valorMensalCentavos: Long? = null
)
