/*
 * Classifies the evidence behind a payment, giving each kind a Portuguese description and a
 * confiavel flag.
 */
package com.drasavo.gestao.domain.whatsapp

enum class EvidenciaPagamento(val confiavel: Boolean, val descricao: String) {
    COMPROVANTE_ANEXO(true, "Comprovante de pagamento anexado na conversa"),
    PIX_CONFIRMADO(true, "Confirmação de recebimento/transferência PIX informada"),
    TRANSFERENCIA_CONFIRMADA(true, "Transferência bancária/TED confirmada"),
    RECIBO_DECLARADO(true, "Recibo formal declarado pelo cliente ou pela empresa"),
    /**
     * Only this constant and NENHUMA are marked not confiavel; the four constants above are.
     */
    DECLARACAO_SEM_COMPROVANTE(false, "Declaração informal sem comprovante"),
    NENHUMA(false, "Nenhuma evidência de pagamento identificada (saldo pendente)")
}
