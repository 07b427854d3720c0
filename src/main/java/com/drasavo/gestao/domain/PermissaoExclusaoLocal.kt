/*
 * Checks local deletion permission; validar throws IllegalArgumentException through require when a
 * check fails.
 */
package com.drasavo.gestao.domain

object PermissaoExclusaoLocal {
    fun validar(
        perfil: String,
        empresaEsperada: String,
        empresaAutenticada: String,
        contaLocal: String,
        empresaViagem: String,
        temPendencia: Boolean,
        excluir: Boolean
    ) {
        // Case-sensitive match on "proprietario"; a blank expected company fails even when the
        // authenticated one is also blank.
        require(
            perfil == "proprietario" &&
                empresaEsperada.isNotBlank() &&
                empresaEsperada == empresaAutenticada
        ) { "Ação exclusiva do proprietário da empresa autenticada." }
        require(contaLocal.isNotBlank() && contaLocal == empresaViagem) {
            "Viagem fora da conta atual."
        }
    }
}
