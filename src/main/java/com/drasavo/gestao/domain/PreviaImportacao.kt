/*
 * Groups an import result: a total, the trip entities split into new and existing, three counts,
 * pending review notes, and errors, which default to empty.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity

data class PreviaImportacao(
    val total: Int,
    val novas: List<ViagemEntity>,
    val jaExistentes: List<ViagemEntity>,
    val confirmadas: Int,
    val realizadas: Int,
    val aConferir: Int,
    val pendenciasConferencia: List<String>,
    val erros: List<String> = emptyList()
)
