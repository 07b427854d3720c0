/*
 * Implements TransporteFinanceiro by passing each call to ServidorMelTur with the uid fixed at
 * construction. Callers fetch the company id, pages by cursor and optional snapshot, and send
 * entries without handling the uid.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.remote.ServidorMelTur
import kotlinx.serialization.json.JsonObject
import org.json.JSONException

class TransporteFinanceiroServidor(private val uid: String) : TransporteFinanceiro {
    override suspend fun empresa(): String = ServidorMelTur.identidade(uid).empresa.id
    override suspend fun pagina(cursor: Long, snapshot: Long?): PaginaFinanceiraRemota =
        ServidorMelTur.paginaFinanceira(uid, cursor, snapshot)
    @Throws(JSONException::class)
    override suspend fun enviar(id: String, key: String, body: JsonObject): String =
        ServidorMelTur.enviarFinanceiro(uid, id, key, body)
}
