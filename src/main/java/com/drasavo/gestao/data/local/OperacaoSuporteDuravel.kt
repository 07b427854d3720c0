package com.drasavo.gestao.data.local

/**
 * Throws IllegalArgumentException on any broken rule; with the defaults, the state is checked only
 * against its own account and company.
 */
fun validarEstadoOperacaoSuporte(
    e: EstadoOperacaoSuporte,
    conta: String = e.contaLocal,
    empresa: String? = e.empresaIdServidor
) {
    require(conta.isNotBlank() && e.formato == 1 &&
        e.contaLocal == conta && e.empresaIdServidor == empresa)
    require(e.intencao.contaLocal == conta &&
        e.intencao.empresaIdServidor == empresa)
    require(e.operacaoId.isNotBlank() && e.operacaoId == e.intencao.id &&
        e.intencao.idempotencyKey.isNotBlank())
    // A intenção ainda não pode estar confirmada pelo servidor e precisa de uid de usuário.
    require(!e.intencao.confirmadoPeloServidor && e.intencao.uidUsuario.isNotBlank())
    e.confirmado?.let { c ->
        require(c.confirmadoPeloServidor && c.id == e.operacaoId &&
            c.contaLocal == conta && c.empresaIdServidor == empresa)
        require(c.idempotencyKey == e.intencao.idempotencyKey)
        // The confirmed copy must build the same send payload as the intent.
        require(
            CentralAjudaRepository.construirPayloadEnvioJson(c) ==
                CentralAjudaRepository.construirPayloadEnvioJson(e.intencao)
        )
    }
    // Phase is CONFIRMADA exactly when a confirmed copy exists.
    require((e.fase == FaseOperacaoSuporte.CONFIRMADA) == (e.confirmado != null))
    require(!e.concluida || e.fase == FaseOperacaoSuporte.CONFIRMADA)
}
