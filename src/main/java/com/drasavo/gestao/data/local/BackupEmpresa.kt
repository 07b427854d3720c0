/*
 * Holds one serializable snapshot of an account's data: trips, itinerary points, financial
 * entries, import batches, pending registrations, preferences grouped by two string keys, and
 * string-keyed files.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, defaulted fields may be absent when decoding: missing formato
 * becomes 1, schema 5, and arquivos an empty map.
 */
@Serializable
data class BackupEmpresa(val formato: Int = 1, val schema: Int = 5, val conta: String,
    val viagens: List<ViagemEntity>, val pontos: List<PontoItinerarioEntity>,
    val lancamentos: List<LancamentoFinanceiroEntity>, val lotes: List<LoteImportacaoEntity>,
    val cadastros: List<CadastroPendenteEntity>,
    val preferencias: Map<String, Map<String, PreferenciaBackup>>,
    val arquivos: Map<String, String> = emptyMap())
