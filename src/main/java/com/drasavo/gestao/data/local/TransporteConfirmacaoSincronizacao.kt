/*
 * A remote call confirms a trip, sending the trip id, an idempotency key and the mutation payload.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.dto.RequisicaoMutacaoViagemDto
import com.drasavo.gestao.data.dto.RespostaConfirmacaoViagemDto

interface TransporteConfirmacaoSincronizacao {
    suspend fun confirmarViagem(
        idViagem: String,
        idempotencyKey: String,
        payload: RequisicaoMutacaoViagemDto
    ): RespostaConfirmacaoViagemDto
}
