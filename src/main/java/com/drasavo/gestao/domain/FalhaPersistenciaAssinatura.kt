package com.drasavo.gestao.domain

/** Sinaliza que uma escrita da assinatura não foi persistida. */
private class FalhaPersistenciaAssinatura : IllegalStateException(
    "Não foi possível persistir a assinatura; operação não concluída."
)
