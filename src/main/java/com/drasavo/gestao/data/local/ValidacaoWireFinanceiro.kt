/*
 * Validates one remote financial entry and throws IllegalArgumentException at the first failure.
 * It checks id format and trip id, then the amount range, the description and the ISO date, and
 * last the rule on estornoDe for each tipo.
 */
package com.drasavo.gestao.data.local

import java.time.LocalDate

object ValidacaoWireFinanceiro {
    private const val maxCentavos = 9_007_199_254_740_991L
    /**
     * Ids are 1 to 128 letters, digits, dots, underscores, colons or hyphens; estornoDe must match
     * this too.
     */
    private val padraoId = Regex("[A-Za-z0-9._:-]{1,128}")

    fun exigirValido(
        id: String,
        viagemId: String,
        tipo: String,
        estornoDe: String?,
        valorCentavos: Long,
        dataLancamento: String,
        descricao: String
    ) {
        require(padraoId.matches(id) && viagemId.isNotBlank()) { "ID financeiro remoto invalido" }
        require(valorCentavos in 1..maxCentavos) { "Valor financeiro remoto invalido" }
        require(descricao.isNotBlank()) { "Descricao financeira remota invalida" }
        // runCatching turns a parse failure into null, so a bad date reaches the require below
        // instead of escaping as DateTimeParseException.
        val data = runCatching { LocalDate.parse(dataLancamento) }.getOrNull()
        require(data != null && data.toString() == dataLancamento) { "Data financeira remota invalida" }
        when (tipo) {
            "recebimento", "despesa" ->
                require(estornoDe == null) { "Movimento normal nao pode referenciar estorno" }
            "estorno_despesa", "estorno_recebimento" ->
                require(estornoDe != null && padraoId.matches(estornoDe)) {
                    "Estorno remoto sem referencia valida"
                }
            else -> throw IllegalArgumentException("Tipo financeiro remoto desconhecido")
        }
    }
}
