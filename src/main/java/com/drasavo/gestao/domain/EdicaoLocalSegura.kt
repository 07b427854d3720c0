/*
 * Pure rules for editing trips locally: which situations allow editing, which transitions are
 * accepted on save, which profiles may edit, see finance or edit official trips, and how
 * differences between two ViagemEntity snapshots become audit text. Profile strings always go
 * through normalizarPerfil before any set lookup. Situation strings are compared raw in
 * podeEditar, podeAlterarSituacaoLocal and situacaoAoSalvar, but are trimmed and lowercased in
 * ehSituacaoOficial and podeConcluirViagem. identificarAlteracoesCriticas feeds both
 * exigeConfirmacaoAdicionalCritica and gerarHistoricoAlteracoes; the latter appends non-critical
 * fields and prefixes the author profile. No state is kept between calls.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity

import java.text.Normalizer
import java.util.Locale

/**
 * Regras puras para a edição local de viagens: situações editáveis, permissões
 * por perfil e o histórico textual das alterações.
 */
object EdicaoLocalSegura {

    /**
     * Editable states may move to another local state, while oficiais states may be edited but
     * keep their situation on save (see situacaoAoSalvar).
     */
    private val editaveis = setOf("rascunho", "a_conferir", "cancelada", "cancelado")
    private val oficiais = setOf("confirmada", "agendada", "realizada", "concluida", "finalizada")
    private val perfisEdicaoBasica = setOf("proprietario", "operador", "funcionario", "funcionario_autorizado")
    private val perfisSomenteVisualizacao = setOf("motorista", "consulta", "leitura")

    fun podeEditar(situacao: String): Boolean =
        situacao in editaveis || situacao in oficiais

    fun podeAlterarSituacaoLocal(situacao: String): Boolean =
        situacao in editaveis

    fun ehSituacaoOficial(situacao: String?): Boolean =
        situacao?.trim()?.lowercase(Locale.ROOT) in oficiais

    /**
     * Strips combining marks after NFD decomposition, so " Proprietário" becomes "proprietario";
     * null becomes an empty string.
     */
    private fun normalizarPerfil(perfil: String?): String =
        (perfil ?: "")
            .trim()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
            .lowercase(Locale.ROOT)

    /**
     * A null or blank profile counts as view-only; an unknown non-blank profile is not view-only
     * here, yet perfilPodeEditar still rejects it.
     */
    fun perfilEhSomenteVisualizacao(perfil: String?): Boolean =
        normalizarPerfil(perfil).let { it.isBlank() || it in perfisSomenteVisualizacao }

    /**
     * Perfis somente de visualização não acessam o financeiro; os perfis de
     * edição básica acessam.
     */
    fun perfilPodeAcessarFinanceiro(perfil: String?): Boolean {
        val perfilNormalizado = normalizarPerfil(perfil)
        // An unknown profile such as "gerente" fails both lookups and gets false.
        if (perfilNormalizado in perfisSomenteVisualizacao) return false
        return perfilNormalizado in perfisEdicaoBasica
    }

    fun perfilPodeEditar(perfil: String?): Boolean =
        normalizarPerfil(perfil) in perfisEdicaoBasica

    fun perfilPodeEditarViagemConfirmada(
        perfil: String?,
        autorizacaoEspecificaConfirmada: Boolean = false,
        permissoesValidadas: Boolean = true
    ): Boolean {
        // Unvalidated permissions refuse every profile, proprietario included, before the profile
        // is examined.
        if (!permissoesValidadas) return false
        return when (normalizarPerfil(perfil)) {
            // `funcionario` e `operador` dependem da autorização específica;
            // qualquer outro perfil desconhecido continua bloqueado.
            "funcionario_autorizado" -> true
            "proprietario" -> true
            "funcionario" -> autorizacaoEspecificaConfirmada
            "operador" -> autorizacaoEspecificaConfirmada
            else -> false
        }
    }

    fun perfilPodeEditarViagem(
        perfil: String?,
        situacaoOriginal: String?,
        autorizacaoEspecificaConfirmada: Boolean = false,
        permissoesValidadas: Boolean = true
    ): Boolean =
        if (ehSituacaoOficial(situacaoOriginal)) {
            // The original situation is trimmed and lowercased, so " Confirmada" takes this
            // branch. A null or non-official original falls to basic editing, where "funcionario"
            // on a "rascunho" trip gets true without the specific authorization.
            perfilPodeEditarViagemConfirmada(
                perfil = perfil,
                autorizacaoEspecificaConfirmada = autorizacaoEspecificaConfirmada,
                permissoesValidadas = permissoesValidadas
            )
        } else {
            perfilPodeEditar(perfil)
        }

    /** Só perfis com edição básica concluem viagens confirmadas ou agendadas. */
    fun podeConcluirViagem(perfil: String?, situacaoAtual: String?): Boolean {
        if (!perfilPodeEditar(perfil)) return false
        // Also accepts "confirmado", which is not in oficiais; "funcionario" may conclude without
        // the specific authorization because only perfisEdicaoBasica is checked.
        return situacaoAtual?.trim()?.lowercase(Locale.ROOT) in setOf("confirmada", "agendada", "confirmado")
    }

    /**
     * Converte a situação solicitada na situação a ser salva.
     * Retorna null quando a transição a partir da situação original não é permitida.
     */
    fun situacaoAoSalvar(original: String?, solicitada: String): String? {
        // original is matched exactly, without trimming or lowercasing.
        val base = when (original) {
            // Sem situação original (criação), só os estados iniciais são aceitos.
            null -> return when (solicitada) {
                "a_conferir" -> "a_conferir"
                "confirmada" -> "confirmada"
                "rascunho" -> "rascunho"
                else -> null
            }
            else -> original
        }
        // An original outside both sets, e.g. "Rascunho" with a capital letter, yields null.
        if (!podeEditar(base)) return null
        // Official trips keep their state: original "agendada" with requested "agendada" returns
        // "agendada"; any other request returns null.
        if (base in oficiais) return base.takeIf { solicitada == base }

        // From an editable state, rascunho, cancelada and a_conferir are always accepted, but
        // confirmada only from rascunho: original "a_conferir" requesting "confirmada" gives null.
        // "cancelado" is accepted as an original but never returned.
        return when (solicitada) {
            "rascunho" -> solicitada
            "cancelada" -> solicitada
            "confirmada" -> solicitada.takeIf { base == "rascunho" }
            "a_conferir" -> solicitada
            else -> null
        }
    }

    /** Retorna os dados operacionais que, depois de confirmados, exigem aviso explícito. */
    fun identificarAlteracoesCriticas(original: ViagemEntity, editada: ViagemEntity): List<String> {
        // Entries follow the order of the comparisons below, each formatted as "label: before →
        // after".
        val alteracoes = mutableListOf<String>()

        fun comparar(rotulo: String, antes: String?, depois: String?) {
            val valorAntes = antes?.trim().orEmpty()
            val valorDepois = depois?.trim().orEmpty()
            if (valorAntes != valorDepois) alteracoes += "$rotulo: $valorAntes → $valorDepois"
        }

        fun compararEntreAspas(rotulo: String, antes: String, depois: String) {
            val valorAntes = antes.trim()
            val valorDepois = depois.trim()
            if (valorAntes != valorDepois) alteracoes += "$rotulo: '$valorAntes' → '$valorDepois'"
        }

        // Valores vazios ou em branco contam como não informados.
        fun compararOpcional(rotulo: String, antes: String?, depois: String?) {
            val valorAntes = antes?.trim()?.takeIf { it.isNotBlank() }
            val valorDepois = depois?.trim()?.takeIf { it.isNotBlank() }
            if (valorAntes != valorDepois) {
                alteracoes += "$rotulo: ${valorAntes ?: "não informada"} → ${valorDepois ?: "não informada"}"
            }
        }

        compararEntreAspas("Cliente", original.clienteNome, editada.clienteNome)
        compararEntreAspas("Origem", original.origem, editada.origem)
        compararEntreAspas("Destino", original.destino, editada.destino)
        comparar("Data de saída", original.dataSaida, editada.dataSaida)
        compararOpcional("Hora de saída", original.horaSaida, editada.horaSaida)
        compararOpcional("Data de retorno", original.dataRetorno, editada.dataRetorno)
        compararOpcional("Hora de retorno", original.horaRetorno, editada.horaRetorno)

        // O veículo é comparado sem diferenciar maiúsculas de minúsculas.
        if (original.veiculo.trim().lowercase(Locale.ROOT) != editada.veiculo.trim().lowercase(Locale.ROOT)) {
            alteracoes += "Veículo: ${original.veiculo.trim()} → ${editada.veiculo.trim()}"
        }

        // Both amounts are nullable; a null side prints as "não informado".
        if (original.valorCentavos != editada.valorCentavos) {
            alteracoes += "Valor combinado: ${original.valorCentavos.formatarCentavosAudit()} → ${editada.valorCentavos.formatarCentavosAudit()}"
        }
        return alteracoes
    }

    fun exigeConfirmacaoAdicionalCritica(original: ViagemEntity?, editada: ViagemEntity): Boolean {
        // New trips (null original) and non-official trips never need the extra confirmation,
        // whatever changed.
        if (original == null || !ehSituacaoOficial(original.situacao)) return false
        return identificarAlteracoesCriticas(original, editada).isNotEmpty()
    }

    /** Resume as alterações em uma única linha de histórico, identificando o perfil do autor. */
    fun gerarHistoricoAlteracoes(
        original: ViagemEntity,
        editada: ViagemEntity,
        autorPerfil: String? = "proprietario"
    ): List<String> {
        // Starts from the critical differences, then appends fields that matter only for the
        // history.
        val alteracoes = identificarAlteracoesCriticas(original, editada).toMutableList()

        fun comparar(rotulo: String, antes: String?, depois: String?) {
            val valorAntes = antes?.trim().orEmpty()
            val valorDepois = depois?.trim().orEmpty()
            if (valorAntes != valorDepois) alteracoes += "$rotulo: $valorAntes → $valorDepois"
        }

        // Valores vazios ou em branco contam como não informados.
        fun compararOpcional(rotulo: String, antes: String?, depois: String?) {
            val valorAntes = antes?.trim()?.takeIf { it.isNotBlank() }
            val valorDepois = depois?.trim()?.takeIf { it.isNotBlank() }
            if (valorAntes != valorDepois) {
                alteracoes += "$rotulo: ${valorAntes ?: "não informada"} → ${valorDepois ?: "não informada"}"
            }
        }

        comparar("Operação", original.tipoOperacao, editada.tipoOperacao)
        compararOpcional("Data fim do serviço", original.dataFimServico, editada.dataFimServico)
        compararOpcional("Hora fim do serviço", original.horaFimServico, editada.horaFimServico)
        comparar("Situação", original.situacao, editada.situacao)

        // An unchanged save produces no history line at all rather than a header with no content.
        if (alteracoes.isEmpty()) return emptyList()
        // A null or blank author defaults to "proprietario"; " Motorista" becomes "motorista".
        val perfil = normalizarPerfil(autorPerfil).ifBlank { "proprietario" }
        val origemEdicao = if (ehSituacaoOficial(original.situacao)) {
            "Edição de viagem confirmada ($perfil)"
        } else {
            "Edição de viagem ($perfil)"
        }
        // All differences join into one string, e.g. "Edição de viagem (operador): Destino: 'A' →
        // 'B' • Situação: rascunho → cancelada".
        return listOf("$origemEdicao: ${alteracoes.joinToString(" • ")}")
    }

    private fun Long?.formatarCentavosAudit(): String {
        if (this == null) return "não informado"
        // The sign is written apart from the absolute value, e.g. 12345 gives "R$ 123,45", -150
        // gives "R$ -1,50" and -50 gives "R$ -0,50".
        val sinal = if (this < 0) "-" else ""
        // Kotlin division and remainder truncate toward zero, so both parts of a negative amount
        // are negative and each needs abs.
        val reais = kotlin.math.abs(this / 100)
        val centavos = kotlin.math.abs(this % 100)
        // %02d pads the centavos, so 5 prints as ",05".
        return String.format(Locale.ROOT, "R$ %s%d,%02d", sinal, reais, centavos)
    }
}
