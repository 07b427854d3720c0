package com.drasavo.gestao.data.dto

/** Chave de reconciliacao deterministica de uma viagem. */
fun ViagemDto.chaveReconciliacao(idOrigem: String? = null): String {
    // A non-blank idOrigem overrides every trip field. Otherwise, trimming and lowercasing make
    // case or spacing differences give the same key.
    if (!idOrigem.isNullOrBlank()) return "origem_${idOrigem.trim().lowercase()}"
    val origem = this.origem.trim().lowercase()
    val destino = this.destino.trim().lowercase()
    val cliente = this.clienteNome.trim().lowercase()
    val hora = this.horaSaida?.trim().orEmpty()
    val veiculo = this.veiculo.name.lowercase()
    return "${this.dataSaida}_${hora}_${origem}_${destino}_${cliente}_$veiculo"
}
