/*
 * Wraps a SharedPreferences with a file-backed DiarioSuporteArquivo located by directory and
 * account, and records server confirmation of a support operation. confirmarOperacaoAtiva rewrites
 * the stored entry through atualizar, leaving it unchanged unless it is unfinished and has the
 * confirmed ticket's id.
 */
package com.drasavo.gestao.data.local

import android.content.SharedPreferences
import java.io.File

/** Delega todas as operações ao SharedPreferences original e acrescenta o diário de suporte da conta. */
internal class PreferenciasSuporteDuraveis(
    delegate: SharedPreferences,
    diretorio: File,
    conta: String
) : SharedPreferences by delegate, PreferenciasComDiarioSuporte {
    override val diario = DiarioSuporteArquivo(DiarioSuporteArquivo.caminho(diretorio, conta))
}

internal fun confirmarOperacaoAtiva(diario: DiarioOperacaoSuporte, confirmado: ChamadoSuporteVepc) {
    // Tickets the server has not confirmed leave the journal untouched.
    if (!confirmado.confirmadoPeloServidor) return
    try {
        diario.atualizar { atual ->
            if (atual != null && !atual.concluida && atual.operacaoId == confirmado.id) {
                validarEstadoOperacaoSuporte(atual)
                require(
                    atual.formato == 1 &&
                        atual.contaLocal == confirmado.contaLocal &&
                        atual.empresaIdServidor == confirmado.empresaIdServidor
                )
                // The stored intent must match the confirmed ticket's id, idempotency key and
                // serialized send payload, or require throws.
                require(
                    atual.intencao.id == confirmado.id &&
                        atual.intencao.idempotencyKey == confirmado.idempotencyKey &&
                        CentralAjudaRepository.construirPayloadEnvioJson(atual.intencao) ==
                        CentralAjudaRepository.construirPayloadEnvioJson(confirmado)
                )
                atual.copy(fase = FaseOperacaoSuporte.CONFIRMADA, confirmado = confirmado)
                    .also { validarEstadoOperacaoSuporte(it) }
            } else atual
        }
    } catch (falha: Exception) {
        // Any failure, including require violations, is rethrown wrapped in
        // FalhaPersistenciaOperacaoSuporte.
        throw FalhaPersistenciaOperacaoSuporte(falha)
    }
}
