/*
 * Holds, as one immutable value, what a screen shows about the commercial plan: released and
 * blocked features, subscription stage, days overdue and an optional billing notice.
 */
package com.drasavo.gestao.domain

data class ResumoPlanoComercialUi(
    val modoComercialAtivo: Boolean,
    val compatibilidadeInstalacaoAntiga: Boolean,
    val empresaAutenticada: String?,
    val nomePlano: String,
    val descricaoPermissoes: String,
    val recursosLiberados: Set<RecursoBeta>,
    val recursosBloqueados: Set<RecursoBeta>,
    val estagioAssinatura: EstagioAssinaturaComercial = EstagioAssinaturaComercial.EM_DIA,
    val modoEssencialAtivo: Boolean = false,
    val diasAtraso: Int = 0,
    val notificacaoCobranca: NotificacaoCobrancaAssinatura? = null
)
