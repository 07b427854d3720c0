/*
 * Maps an agenda chat reply to its verifiable message text.
 */
package com.drasavo.gestao.domain

private object SinalizacaoAgendaFrotaConsultarAgendaChatIaLambda : (RespostaChatIaAgenda) -> CharSequence {
    override fun invoke(it: RespostaChatIaAgenda) = it.mensagemVerificavel
}
