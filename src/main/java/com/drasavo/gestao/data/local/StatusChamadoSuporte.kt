/*
 * Lists the statuses of a support ticket, each with a long and a short display label.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class StatusChamadoSuporte(val rotulo: String, val rotuloCurto: String) {
    PENDENTE_ENVIO_SERVIDOR("Chamado salvo neste aparelho. Envio pendente.", "Envio pendente"),
    /**
     * A failed send shows the same labels as a pending one, so the user sees both as still
     * awaiting delivery.
     */
    FALHA_ENVIO_SERVIDOR("Chamado salvo neste aparelho. Envio pendente.", "Envio pendente"),
    RECEBIDO_SERVIDOR("Recebido pelo servidor VEPC • Aguardando atendimento", "Recebido pela VEPC"),
    EM_ANALISE_VEPC("Em análise pela equipe de suporte VEPC", "Em análise VEPC"),
    RESPONDIDO_VEPC("Respondido pela equipe VEPC", "Respondido pela VEPC"),
    CONCLUIDO("Atendimento concluído", "Concluído")
}
