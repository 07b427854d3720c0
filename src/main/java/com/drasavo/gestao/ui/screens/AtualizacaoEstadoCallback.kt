/*
 * Builds a callback that copies each new update state into the given holder, except that silent
 * mode drops two kinds of state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.atualizacao.EstadoAtualizacao

fun atualizacaoEstadoCallback(
    silencioso: Boolean,
    estadoAtualizacao: MutableState<EstadoAtualizacao?>
): (EstadoAtualizacao) -> Unit {
    return { novoEstado ->
        if (!silencioso || novoEstado !is EstadoAtualizacao.ErroRecuperavel && novoEstado !is EstadoAtualizacao.AtualizacaoIncompativel) {
            estadoAtualizacao.value = novoEstado
        }
    }
}
