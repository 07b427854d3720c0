/*
 * Sets the fixed commercial terms for the Mel Tur company, and a default plan with no charge for
 * other companies, both built from the constants below. It also guards provisioning of the owner's
 * definitive account: validarProvisionamentoContaDefinitiva checks account identities, company
 * scope and an import preview in a fixed order, then returns a
 * ValidacaoProvisionamentoProprietario.
 */
package com.drasavo.gestao.domain

object RegraComercialMelTur {
    const val EMPRESA_MEL_TUR_CODIGO = "mel-tur"
    const val MODALIDADE_CARTAO_RECORRENTE = "CARTAO_CREDITO_RECORRENTE"
    const val DIA_VENCIMENTO_PADRAO = 15
    /**
     * Value in cents: 2_000 is R$ 20,00, the monthly fee quoted in the plan summary.
     */
    const val MENSALIDADE_ESPECIAL_CENTAVOS = 2_000L
    /**
     * Exact number of trips the official import preview must contain to pass validation.
     */
    const val TOTAL_VIAGENS_OFICIAIS_MEL_TUR = 25

    // Decisões comerciais estruturais.
    const val COLETA_DADOS_CARTAO_ATIVA = false
    const val COBRANCA_RECORRENTE_ATIVA = false
    const val BLOQUEIO_AUTOMATICO_INADIMPLENCIA = false

    fun obterPlanoEspecialMelTur(): PlanoComercialEmpresa = PlanoComercialEmpresa(
        empresaCodigo = EMPRESA_MEL_TUR_CODIGO,
        mensalidadeCentavos = MENSALIDADE_ESPECIAL_CENTAVOS,
        modalidadePagamento = MODALIDADE_CARTAO_RECORRENTE,
        diaVencimento = DIA_VENCIMENTO_PADRAO,
        cobrancaAtiva = COBRANCA_RECORRENTE_ATIVA,
        bloqueioPorInadimplenciaAtivo = BLOQUEIO_AUTOMATICO_INADIMPLENCIA,
        coletaCartaoAtiva = COLETA_DADOS_CARTAO_ATIVA,
        descricaoResumo = "Plano especial Mel Tur: R$ 20,00/mês • Cartão recorrente • Vencimento dia 15 (cobrança e bloqueio automático desativados)"
    )

    /**
     * Builds the company code by lowercasing the name and turning spaces into hyphens, so "Acme
     * Tur" becomes "acme-tur"; an empty name falls back to "vepc-cliente".
     */
    fun obterPlanoPadraoVepc(nomeEmpresa: String): PlanoComercialEmpresa = PlanoComercialEmpresa(
        empresaCodigo = nomeEmpresa.lowercase().replace(" ", "-").ifBlank { "vepc-cliente" },
        mensalidadeCentavos = 0L,
        modalidadePagamento = "ISENTO_HOMOLOGACAO",
        // Plano operacional sem cobrança.
        diaVencimento = 1,
        cobrancaAtiva = false,
        bloqueioPorInadimplenciaAtivo = false,
        coletaCartaoAtiva = false,
        descricaoResumo = "Plano VEPC Gestão Multiempresa • Licença de Operação Ativa • Cobrança e bloqueio desativados"
    )

    fun podeUsarAplicativo(
        statusCobranca: String? = null,
        diasAtrasoSimulados: Int = 0
    ): Boolean = true

    /**
     * Checks run in order and the first failure returns at once with its message, so a preview
     * with errors never reaches the trip count check.
     */
    fun validarProvisionamentoContaDefinitiva(
        uidProprietarioDefinitivo: String,
        uidContaDeTesteAtual: String,
        empresaIdProprietario: String,
        previa: PreviaImportacao
    ): ValidacaoProvisionamentoProprietario {
        val proprietario = uidProprietarioDefinitivo.trim()
        val conta = uidContaDeTesteAtual.trim()
        if (proprietario.isEmpty()) {
            return ValidacaoProvisionamentoProprietario(false, "UID da conta definitiva do proprietário não informado.")
        }
        // Both UIDs are trimmed and compared ignoring case, so " ABC" and "abc" count as the same
        // account and are rejected.
        if (proprietario.equals(conta, ignoreCase = true)) {
            return ValidacaoProvisionamentoProprietario(
                false,
                "Bloqueio de segurança: a conta definitiva do proprietário não pode ser a mesma conta de testes."
            )
        }
        if (empresaIdProprietario.isBlank()) {
            return ValidacaoProvisionamentoProprietario(false, "Escopo da empresa Mel Tur não vinculado à conta do proprietário.")
        }
        // Only the first preview error is quoted in the message.
        if (previa.erros.isNotEmpty()) {
            return ValidacaoProvisionamentoProprietario(
                false,
                "Arquivo de viagens possui inconsistências: ${previa.erros.first()}"
            )
        }
        // With 24 trips this fails and reports 24 as the trip total.
        if (previa.total != TOTAL_VIAGENS_OFICIAIS_MEL_TUR) {
            return ValidacaoProvisionamentoProprietario(
                false,
                "A carga oficial da Mel Tur exige exatamente $TOTAL_VIAGENS_OFICIAIS_MEL_TUR viagens (encontradas: ${previa.total}).",
                totalViagensOficiais = previa.total
            )
        }
        // Only new trips are checked for a matching empresaId; trips that already exist are not.
        if (previa.novas.any { it.empresaId != empresaIdProprietario }) {
            return ValidacaoProvisionamentoProprietario(
                false,
                "Isolamento violado: viagem com empresaId divergente da conta do proprietário."
            )
        }
        // Success carries no message, plus the total, new and existing trip counts from the
        // preview.
        return ValidacaoProvisionamentoProprietario(
            true,
            null,
            previa.total,
            previa.novas.size,
            previa.jaExistentes.size
        )
    }
}
