/*
 * Remote financial access looks up the company, reads cursor-paged data pinned to an optional
 * snapshot, and sends keyed bodies that may throw JSONException.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.json.JsonObject
import org.json.JSONException

interface TransporteFinanceiro {
    suspend fun empresa(): String
    suspend fun pagina(cursor: Long, snapshot: Long?): PaginaFinanceiraRemota
    @Throws(JSONException::class)
    suspend fun enviar(
        id: String,
        key: String,
        body: JsonObject
    ): String
}
