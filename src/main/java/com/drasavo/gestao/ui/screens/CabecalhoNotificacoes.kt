package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CabecalhoNotificacoes(telaAvisos: MutableState<Boolean>) {
    // Going back closes the notifications screen by clearing telaAvisos.
    CabecalhoTela(titulo = "Notificações", aoVoltar = { telaAvisos.value = false })
}
