package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Texto do aviso de encerramento da sessão neste aparelho. */
internal object MensagemEncerramentoSessao {
  /**
   * This text says trips and company data survive sign-out. Update it if sign-out behaviour
   * changes.
   */
  public val signOutMessage: @Composable () -> Unit = {
    Text(
        "Sua sessão neste aparelho será encerrada. As viagens, configurações " +
            "e lançamentos salvos na sua empresa permanecem preservados."
    )
  }
}
