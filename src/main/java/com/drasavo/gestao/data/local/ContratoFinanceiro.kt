/*
 * Maps local financial entries to the server body and back. corpo validates an entry and, for a
 * reversal, finds its original in the full list, sets tipo to estorno_ plus the original tipo, and
 * strips the description prefix. hash fingerprints that body with the id in a fixed field order.
 * local validates a remote record and rebuilds the local form.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.domain.FinanceiroRegras
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object ContratoFinanceiro {
    fun corpo(
        l: LancamentoFinanceiroEntity,
        todos: List<LancamentoFinanceiroEntity>
    ): JsonObject {
        require(Regex("[A-Za-z0-9._:-]{1,128}").matches(l.id))
        // Limite de inteiros exatos em JSON (2^53)
        require(l.valorCentavos in 1 until 9_007_199_254_740_992L)

        var tipo = l.tipo
        var descricao = l.descricao
        var estorno: String? = null
        if (FinanceiroRegras.ehEstorno(descricao)) {
            // Group 1 is the original id and group 2 is the remaining text, which may span several
            // lines.
            val m = Regex("^\\[ESTORNO\\] #([A-Za-z0-9._:-]{1,128}): (.+)$", RegexOption.DOT_MATCHES_ALL)
                .matchEntire(descricao)
                ?: error("Estorno legado sem referencia completa: requer reconciliacao")
            val originalId = m.groupValues[1]
            // singleOrNull also fails when that id appears more than once within the same company
            // and trip.
            val original = todos.singleOrNull {
                it.id == originalId &&
                    it.empresaId == l.empresaId &&
                    it.viagemId == l.viagemId
            } ?: error("Original de estorno nao encontrado neste escopo")
            // The original must not itself be a reversal and must have the same amount. If the
            // original is recebimento, this entry must be despesa; for any other original tipo, it
            // must be recebimento.
            val valido = !FinanceiroRegras.ehEstorno(original.descricao) &&
                original.valorCentavos == l.valorCentavos &&
                l.tipo == if (original.tipo == "recebimento") "despesa" else "recebimento"
            require(valido)
            tipo = "estorno_${original.tipo}"
            descricao = m.groupValues[2]
            estorno = originalId
        }
        require(tipo in setOf("recebimento", "despesa", "estorno_recebimento", "estorno_despesa"))
        return buildJsonObject {
            put("viagem_id", l.viagemId)
            put("tipo", tipo)
            put("valor_centavos", l.valorCentavos)
            put("data_lancamento", l.dataLancamento)
            put("descricao", descricao)
            put(
                "estorno_de",
                estorno?.let(::JsonPrimitive) ?: JsonNull
            )
        }
    }

    /**
     * Field order is fixed and absent keys become null, so an equal id and body give an equal
     * lowercase hex digest.
     */
    fun hash(id: String, b: JsonObject): String {
        val canonico = JsonArray(
            listOf(JsonPrimitive(id)) +
                listOf("viagem_id", "tipo", "valor_centavos", "data_lancamento", "descricao", "estorno_de")
                    .map { b[it] ?: JsonNull }
        ).toString()
        return MessageDigest.getInstance("SHA-256")
            .digest(canonico.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun local(r: RegistroFinanceiroRemoto, conta: String) =
        ValidacaoWireFinanceiro.exigirValido(
            id = r.id,
            viagemId = r.viagemId,
            tipo = r.tipo,
            estornoDe = r.estornoDe,
            valorCentavos = r.valorCentavos,
            dataLancamento = r.dataLancamento,
            descricao = r.descricao
        ).run {
            // Inverse of corpo: estorno_recebimento becomes despesa and any other reversal becomes
            // recebimento. The description gets back its [ESTORNO] #id: prefix, and the last
            // argument is always 0.
            LancamentoFinanceiroEntity(
                r.id, r.viagemId, conta,
                if (r.estornoDe == null) r.tipo
                else if (r.tipo == "estorno_recebimento") "despesa" else "recebimento",
                if (r.estornoDe == null) r.descricao else "[ESTORNO] #${r.estornoDe}: ${r.descricao}",
                r.valorCentavos, r.dataLancamento, 0
            )
        }
}
