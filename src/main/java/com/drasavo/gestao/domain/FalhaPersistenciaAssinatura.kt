package com.drasavo.gestao.domain

/** Sinaliza que uma escrita da assinatura não foi persistida. */
internal class FalhaPersistenciaAssinatura : IllegalStateException(
    "Não foi possível persistir a assinatura; operação não concluída."
)
