/*
 * Replays stored edit intents against a caller-supplied projection, one path per intent kind: trip
 * edit, financial audit and record fields. Static shape checks reject intents that mix fields from
 * another kind. A failed require or check throws before any projection write, so the intent is
 * kept. Each path then calls its projection hooks in a fixed order, ending with concluir.
 */
package com.drasavo.gestao.data.local

internal object RecuperacaoCadastro {

    /**
     * Accepted exclusion actions. Each one is paired below with the trip status the stored trip
     * must already show.
     */
    private val acoesExclusaoValidas = setOf(
        "cancelar_viagem", "restaurar_viagem_cancelada", "concluir_viagem",
    )

    /**
     * Requires a trip-only intent with no financial, points, record or notes data. Voice history,
     * when present, is checked against this trip's id and company.
     */
    fun validarEdicaoViagem(intencao: IntencaoCadastro) {
        require(intencao.somenteViagem && !intencao.somenteFinanceiro &&
            intencao.lancamentoFinanceiro == null &&
            intencao.historicoFinanceiro == null &&
            intencao.pontos.isEmpty() &&
            intencao.fichaAntes == null && intencao.fichaDepois.isEmpty() &&
            intencao.observacoesAntes == null && intencao.observacoesDepois.isEmpty()
        ) { "Intencao de edicao por voz invalida; dados preservados." }
        intencao.historicoVoz?.let {
            HistoricoEdicaoVoz.validar(intencao.viagem.id, intencao.viagem.empresaId, it)
        }
        // Any one of the three exclusion fields triggers the full check. A partial set, such as a
        // uid with emExclusao null, therefore fails instead of being ignored.
        if (intencao.acaoExclusao != null || intencao.uidExclusao != null ||
            intencao.emExclusao != null
        ) {
            require(intencao.id.isNotBlank() && intencao.viagem.id.isNotBlank() &&
                intencao.viagem.empresaId.isNotBlank() &&
                intencao.historicoVoz == null &&
                intencao.acaoExclusao in acoesExclusaoValidas &&
                !intencao.uidExclusao.isNullOrBlank() &&
                (intencao.emExclusao ?: 0L) > 0L &&
                (
                    (
                        intencao.acaoExclusao == "cancelar_viagem" &&
                            intencao.viagem.situacao == "cancelada"
                        ) || (
                        intencao.acaoExclusao == "restaurar_viagem_cancelada" &&
                            intencao.viagem.situacao == "rascunho"
                        ) || (
                        intencao.acaoExclusao == "concluir_viagem" &&
                            intencao.viagem.situacao in setOf("realizada", "concluida")
                        )
                    )
            ) { "Intencao de cancelamento ou restauracao invalida; dados preservados." }
        }
    }

    suspend fun executarEdicaoViagem(
        intencao: IntencaoCadastro,
        projecao: ProjecaoEdicaoViagem,
    ) {
        // The static checks run before validarAlvo, so a malformed intent is rejected before the
        // projection is consulted.
        validarEdicaoViagem(intencao)
        projecao.validarAlvo(intencao)
        projecao.gravarHistorico()
        projecao.enfileirar()
        projecao.concluir()
    }

    fun validarAuditoriaFinanceira(intencao: IntencaoCadastro) {
        // Requires a finance-only intent with no voice history, exclusion, points, record or notes
        // data.
        require(intencao.somenteFinanceiro && !intencao.somenteViagem &&
            intencao.historicoVoz == null && intencao.acaoExclusao == null &&
            intencao.uidExclusao == null && intencao.emExclusao == null &&
            intencao.pontos.isEmpty() &&
            intencao.fichaAntes == null &&
            intencao.fichaDepois.isEmpty() &&
            intencao.observacoesAntes == null &&
            intencao.observacoesDepois.isEmpty()
        ) { "Intenção contábil inválida; lançamentos preservados." }
        val lancamento = requireNotNull(intencao.lancamentoFinanceiro) {
            "Lançamento da intenção ausente."
        }
        val historico = requireNotNull(intencao.historicoFinanceiro) {
            "Histórico contábil ausente."
        }
        // The history id must match the entry. For example, entry "L1" needs history
        // "financeiro_L1". The entry must also belong to the intent's trip and company and have a
        // positive amount.
        require(
            intencao.id.isNotBlank() && intencao.viagem.id.isNotBlank() &&
                lancamento.id.isNotBlank() &&
                lancamento.empresaId == intencao.viagem.empresaId &&
                lancamento.viagemId == intencao.viagem.id &&
                lancamento.tipo in setOf("recebimento", "despesa") &&
                lancamento.valorCentavos > 0L &&
                historico.id == "financeiro_${lancamento.id}"
        ) { "Identidade de lançamento inconsistente; intenção preservada." }
        HistoricoEdicaoVoz.validar(
            viagemId = lancamento.viagemId,
            empresaId = lancamento.empresaId,
            evento = historico,
        )
    }

    suspend fun executarAuditoriaFinanceira(
        intencao: IntencaoCadastro,
        projecao: ProjecaoAuditoriaFinanceira,
    ) {
        validarAuditoriaFinanceira(intencao)
        projecao.validarLancamento(intencao)
        projecao.gravarHistorico()
        projecao.concluir()
    }

    // O valor atual só é aceito se ainda for o anterior ou já for o novo.
    fun validarCampo(atual: String?, antes: String?, depois: String) {
        // With antes "A" and depois "B", a current value of "A" or "B" passes and "C" throws. A
        // null current value passes only when antes is null.
        check(atual == antes || atual == depois) {
            "Dados complementares mudaram; intenção preservada para revisão, sem sobrescrever."
        }
    }

    /**
     * No static shape check runs here, so the target check is left to validarAlvo.
     */
    suspend fun executar(intencao: IntencaoCadastro, projecao: ProjecaoCadastro) {
        projecao.validarAlvo(intencao)
        // Both fields are checked before either write. A notes conflict therefore also blocks the
        // record write. Values already in place pass and are rewritten unchanged.
        validarCampo(projecao.fichaAtual(), intencao.fichaAntes, intencao.fichaDepois)
        validarCampo(
            projecao.observacoesAtuais(),
            intencao.observacoesAntes,
            intencao.observacoesDepois,
        )
        projecao.gravarFicha(intencao.fichaDepois)
        projecao.gravarObservacoes(intencao.observacoesDepois)
        projecao.enfileirar()
        projecao.concluir()
    }
}
