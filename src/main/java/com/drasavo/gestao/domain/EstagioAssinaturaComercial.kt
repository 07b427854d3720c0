package com.drasavo.gestao.domain

/** Estágios da assinatura comercial, do pagamento em dia até o modo restrito. */
enum class EstagioAssinaturaComercial {
    /**
     * Declaration order follows the progression toward restriction, so ordinal and compareTo rank
     * stages by it.
     */
    EM_DIA,
    DIA_VENCIMENTO,
    CARENCIA_DIA_1,
    CARENCIA_DIAS_2_A_4,
    CARENCIA_DIA_5_ULTIMO_AVISO,
    MODO_ESSENCIAL_RESTRITO
}
