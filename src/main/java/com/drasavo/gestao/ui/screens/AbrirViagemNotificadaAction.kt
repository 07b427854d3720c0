package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

// Opens the details of the trip referenced by the last notification and clears any error message.
internal class AbrirViagemNotificadaAction(
   private val vNotif: ViagemEntity,
   private val detalhes: MutableState<ViagemEntity?>,
   private val erro: MutableState<String?>,
) {
   /**
    * Opens the notified trip and clears any earlier error together, so no stale message remains.
    */
   operator fun invoke() {
      detalhes.value = vNotif;
      erro.value = null;
   }
}
