/*
 * Pairs each kind of WhatsApp operation with a user-facing label and a short code meant for
 * storage, keeping a deprecated alias that older references still compile against.
 */
package com.drasavo.gestao.domain.whatsapp

enum class TipoOperacaoWhatsApp(val rotuloAmigavel: String, val codigoDb: String) {
    EXECUTADA_PROPRIA("Executada pela própria empresa", "propria"),
    RECEBIDA_PARCEIRO("Recebida de parceiro", "recebida_parceiro"),
    REPASSADA_PARCEIRO("Repassada a terceiro/parceiro", "repassada_parceiro");

    companion object {
        @Deprecated(
            message = "Usar EXECUTADA_PROPRIA para generalização multiempresa",
            replaceWith = ReplaceWith("EXECUTADA_PROPRIA")
        )
        /**
         * Same instance as EXECUTADA_PROPRIA, so equality checks and when-branches treat the alias
         * and that constant identically.
         */
        val EXECUTADA_MEL_TUR = EXECUTADA_PROPRIA
    }
}
