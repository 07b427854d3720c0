/*
 * Availability result that counts as free only when there are no confirmed conflicts and no
 * pending checks.
 */
package com.drasavo.gestao.domain

data class VerificacaoDisponibilidade(
    val conflitosConfirmados: List<String>,
    val pendenciasDeConferencia: List<String>,
) {
    val livreComSeguranca: Boolean get() = conflitosConfirmados.isEmpty() && pendenciasDeConferencia.isEmpty()
}
