package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CabecalhoNotificacoes(telaAvisos: MutableState<Boolean>) {
    // Going back (the arrow or the phone's Back) closes the notifications screen by clearing telaAvisos.
    val voltar = { telaAvisos.value = false }
    BackHandler(onBack = voltar)
    CabecalhoTela(titulo = "Notificações", aoVoltar = voltar)
}
