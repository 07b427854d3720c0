/*
 * Immutable value that keeps data, hora and the return date as plain strings rather than parsed
 * date types.
 */
package com.drasavo.gestao.assistente

/**
 * Every field before horaRetorno must be passed, including hora and dataRetorno even when they are
 * null; the rest default to null, an empty pendencias list or false.
 */
data class ViagemParaConsulta(
    val id: String,
    val data: String,
    val hora: String?,
    val origem: String,
    val destino: String,
    val veiculo: String,
    val situacao: String,
    val cliente: String,
    val dataRetorno: String?,
    val horaRetorno: String? = null,
    val valorCentavos: Long? = null,
    val passageiros: Int? = null,
    val capacidadeLugares: Int? = null,
    val pendencias: List<String> = emptyList(),
    val sincronizada: Boolean = false
)
