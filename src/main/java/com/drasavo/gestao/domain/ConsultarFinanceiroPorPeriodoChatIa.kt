/*
 * Answers a chat question about one month's finances for the authenticated company and returns the
 * text together with the reliability level. Control passes three guards in order: authentication,
 * then profile permission, then period extraction. Each guard can return early with resumoPeriodo
 * null. If baseUrl is set, a server summary is tried first. A successful server result is kept,
 * but it is downgraded to PARCIAL_OFFLINE when local sync is incomplete or when this company has
 * unsynced local records. Otherwise the summary is computed from the local lists. The chosen
 * summary's amounts are formatted, and one rubric-specific body is joined with the reliability
 * label.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * IA consulta **resumos financeiros por período** quando a pergunta for sobre
 * viagens contratadas, valores recebidos, despesas, saldo pendente ou resultado financeiro.
 *
 * Dados são sempre do cliente explícito ([empresaIdAutenticada]); o resultado
 * é exibido com rótulo de confiabilidade.
 */
internal suspend fun consultarFinanceiroPorPeriodoChatIa(
    perguntaUsuario: String,
    empresaIdAutenticada: String?,
    tokenBearer: String?,
    perfilUsuario: String,
    dataReferencia: LocalDate,
    baseUrl: String?,
    viagensLocais: List<ViagemOperacional>,
    lancamentosLocais: List<LancamentoFinanceiroOperacional>,
    sincronizacaoLocalCompleta: Boolean,
): RespostaChatIaFinanceiro = withContext(Dispatchers.IO) {
    val intencao = SinalizacaoAgendaFrota.extrairIntencaoFinanceira(perguntaUsuario)
    // When the question matches no specific rubric, intencao is null and the reply falls back to
    // the full summary.
    val consulta = intencao ?: RubricaFinanceiraConsulta.RESUMO_COMPLETO

    // Authentication is checked first. Without both a company id and a token, nothing is read, not
    // even the local lists, and resumoPeriodo stays null.
    if (empresaIdAutenticada.isNullOrBlank() || tokenBearer.isNullOrBlank()) {
        return@withContext RespostaChatIaFinanceiro(
            rubricaConsultada = consulta,
            nivelConfiabilidade = NivelConfiabilidadeFinanceira.ERRO_NAO_AUTENTICADO,
            resumoPeriodo = null,
            mensagemVerificavel = "Sessão não autenticada. Faça login para consultar os dados financeiros " +
                "da sua empresa.",
            sincronizadoComServidor = false,
        )
    }

    // This runs only after authentication passes, so an unauthenticated user always gets
    // ERRO_NAO_AUTENTICADO and never the profile message.
    if (!SinalizacaoAgendaFrota.podeConsultarFinanceiro(perfilUsuario)) {
        // Perfil conectado sem permissão → bloqueia sem expor zeros enganosos como dados financeiros.
        return@withContext RespostaChatIaFinanceiro(
            rubricaConsultada = consulta,
            nivelConfiabilidade = NivelConfiabilidadeFinanceira.RESTRITO_PERFIL_CONSULTA,
            resumoPeriodo = null,
            mensagemVerificavel = "Acesso restrito: seu perfil ($perfilUsuario) não possui autorização " +
                "para visualizar valores financeiros.",
            sincronizadoComServidor = false,
        )
    }

    val periodo = SinalizacaoAgendaFrota.extrairPeriodoCalendarioFinanceiro(
        perguntaUsuario,
        dataReferencia,
    )
    // A null period stops here before any server call, so nothing is fetched or computed without a
    // month and year.
    if (periodo == null) {
        return@withContext RespostaChatIaFinanceiro(
            rubricaConsultada = consulta,
            nivelConfiabilidade = NivelConfiabilidadeFinanceira.PERIODO_NAO_IDENTIFICADO,
            resumoPeriodo = null,
            mensagemVerificavel = "Informe o mês e o ano da consulta financeira " +
                "(ex: \"outubro/2026\" ou \"10/2026\") para apurar valores auditáveis por período.",
            sincronizadoComServidor = false,
        )
    }

    // The pair destructures as year first, then month, which is the order every call below
    // expects.
    val (ano, mes) = periodo
    // With no baseUrl the server is not tried and tentativaServidor stays null, which sends the
    // flow to the local calculation.
    val tentativaServidor = if (!baseUrl.isNullOrBlank()) {
        SinalizacaoAgendaFrota.buscarResumoFinanceiroServidor(
            baseUrl, tokenBearer, empresaIdAutenticada, ano, mes,
        )
    } else {
        null
    }

    // A failed Result is handled the same as having no server: its error is dropped and the local
    // lists are used, marked as not synchronized.
    val resumoFinal = if (tentativaServidor != null && tentativaServidor.isSuccess) {
        val respostaServidor = tentativaServidor.getOrThrow()
        // Only records of the authenticated company count as pending, so unsynced records of other
        // companies in the same lists do not downgrade the reply. For example, one unsynced
        // lancamento of this company makes this true even when every viagem is synced.
        val temPendenciaLocal = viagensLocais.any {
            it.empresaId == empresaIdAutenticada && !it.sincronizado
        } || lancamentosLocais.any {
            it.empresaId == empresaIdAutenticada && !it.sincronizado
        }
        // The server totals are kept but relabeled as partial and unsynced, because local changes
        // not yet sent could still alter them.
        if (!sincronizacaoLocalCompleta || temPendenciaLocal) {
            respostaServidor.copy(
                nivelConfiabilidade = NivelConfiabilidadeFinanceira.PARCIAL_OFFLINE,
                sincronizadoComServidor = false,
            )
        } else {
            respostaServidor
        }
    } else {
        // The lists are passed unfiltered, together with empresaIdAutenticada, and the result is
        // always flagged as not synchronized with the server.
        SinalizacaoAgendaFrota.calcularResumoFinanceiroPorPeriodo(
            empresaIdAutenticada = empresaIdAutenticada,
            ano = ano,
            mes = mes,
            viagensEmpresa = viagensLocais,
            lancamentosEmpresa = lancamentosLocais,
            sincronizadoComServidor = false,
        )
    }

    // The label is chosen from the final summary, so a downgraded server result shows the partial
    // label rather than the confirmed one.
    val confiabilidade = when (resumoFinal.nivelConfiabilidade) {
        NivelConfiabilidadeFinanceira.CONFIRMADO_SINCRONIZADO ->
            "[Confiabilidade: CONFIRMADO E SINCRONIZADO]"

        NivelConfiabilidadeFinanceira.PARCIAL_OFFLINE ->
            "[Confiabilidade: PARCIAL / OFFLINE — existem dados locais ou falha de conexão; " +
                "sincronize antes de fechar o caixa]"

        // The counts are read directly from the summary. With 2 trips lacking a value and 0
        // undated entries, the label reads exactly those numbers.
        NivelConfiabilidadeFinanceira.INCOMPLETO_FALTA_DATA_OU_VALOR ->
            "[Confiabilidade: INCOMPLETO — há ${resumoFinal.viagensSemValorContratado} viagem(ns) " +
                "confirmada(s) sem valor contratado e ${resumoFinal.lancamentosSemData} lançamento(s) " +
                "sem data; valores abaixo são parciais, sem estimativa inventada]"

        else -> "[Confiabilidade: ${resumoFinal.nivelConfiabilidade}]"
    }

    // All amounts are held in cents and formatted once, whatever the rubric, so every branch below
    // can reuse the same strings.
    val contratado = SinalizacaoAgendaFrota.formatarMoedaBrCentavos(
        resumoFinal.valorContratadoCentavos,
    )
    val recebidoLiquido =
        SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.valorRecebidoLiquidoCentavos)
    val recebidoBruto =
        SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.valorRecebidoBrutoCentavos)
    val estornos = SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.estornosCentavos)
    val despesas = SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.despesasCentavos)
    val saldoPendente =
        SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.saldoPendenteCentavos)
    val resultadoCaixa =
        SinalizacaoAgendaFrota.formatarMoedaBrCentavos(resumoFinal.resultadoCaixaCentavos)

    // Texto curto, direto e conversacional — sem inventar números além do painel auditável.
    val corpo = when (consulta) {
        // Each branch states its rubric's amount and puts related figures in parentheses, which
        // keeps contracted, received and pending money distinct.
        RubricaFinanceiraConsulta.VALOR_CONTRATADO ->
            "Valor contratado em ${resumoFinal.rotuloPeriodo}: $contratado " +
                "(${resumoFinal.viagensConfirmadasNoPeriodo} viagem(ns) confirmada(s)/concluída(s); " +
                "rascunhos não entram no faturamento contratado e não se confundem com caixa " +
                "recebido de $recebidoLiquido)."

        RubricaFinanceiraConsulta.VALOR_RECEBIDO ->
            "Valor recebido líquido em caixa em ${resumoFinal.rotuloPeriodo}: $recebidoLiquido " +
                "(recebido bruto: $recebidoBruto; estornos abatidos no período: $estornos; " +
                "faturamento contratado separado: $contratado)."

        RubricaFinanceiraConsulta.DESPESA ->
            "Despesas lançadas em ${resumoFinal.rotuloPeriodo}: $despesas."

        RubricaFinanceiraConsulta.SALDO_PENDENTE ->
            "Saldo pendente a receber das viagens de ${resumoFinal.rotuloPeriodo}: $saldoPendente " +
                "(sobre $contratado contratados)."

        RubricaFinanceiraConsulta.RESULTADO_CAIXA ->
            "Resultado de caixa em ${resumoFinal.rotuloPeriodo}: $resultadoCaixa " +
                "(calculado estritamente sobre caixa recebido líquido de $recebidoLiquido menos " +
                "despesas de $despesas, sem misturar faturamento contratado não recebido)."

        RubricaFinanceiraConsulta.ESTORNOS ->
            "Estornos registrados em ${resumoFinal.rotuloPeriodo}: $estornos."

        // The full summary lists every figure on its own line. Resultado de caixa is labeled as
        // net received minus expenses, the same basis used by the RESULTADO_CAIXA branch.
        RubricaFinanceiraConsulta.RESUMO_COMPLETO ->
            buildString {
                append("Resumo financeiro reconciliado de ${resumoFinal.rotuloPeriodo}:")
                append("\n- Valor contratado (viagens confirmadas): $contratado")
                append("\n- Valor recebido líquido em caixa: $recebidoLiquido")
                append(" (bruto $recebidoBruto, estornos $estornos)")
                append("\n- Despesas do período: $despesas")
                append("\n- Saldo pendente a receber: $saldoPendente")
                append("\n- Resultado de caixa (recebido líquido - despesas): $resultadoCaixa")
            }
    }

    // The reliability label always follows the body after a blank line, so no figure is shown
    // without it.
    val textoFinal = "$corpo\n\n$confiabilidade"

    // resumoPeriodo carries the whole summary for callers. sincronizadoComServidor is false for
    // local results and for downgraded server results.
    RespostaChatIaFinanceiro(
        rubricaConsultada = consulta,
        nivelConfiabilidade = resumoFinal.nivelConfiabilidade,
        resumoPeriodo = resumoFinal,
        mensagemVerificavel = textoFinal,
        sincronizadoComServidor = resumoFinal.sincronizadoComServidor,
    )
}
