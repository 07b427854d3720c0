package com.drasavo.gestao.data.local

/**
 * Estado com que a tela de login deve ser aberta.
 */
data class EstadoInicialLogin(
    val deveManterSessaoFirebase: Boolean,
    val lembrarMarcado: Boolean,
    val emailLembrado: String,
    val motivoEncerramento: MotivoEncerramentoSessao,
    val mensagemInformativa: String?
)
