/*
 * Remote calls create a trip or update one by id, and both send the same mutation payload.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.dto.RequisicaoMutacaoViagemDto
import com.drasavo.gestao.data.dto.RespostaMutacaoViagemDto

interface TransporteMutacaoSincronizacao {
    suspend fun criarViagem(payload: RequisicaoMutacaoViagemDto): RespostaMutacaoViagemDto
    suspend fun atualizarViagem(
        idViagem: String,
        payload: RequisicaoMutacaoViagemDto
    ): RespostaMutacaoViagemDto
}
