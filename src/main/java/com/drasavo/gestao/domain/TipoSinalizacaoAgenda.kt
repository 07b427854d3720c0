package com.drasavo.gestao.domain

/** Tipos de **sinalização suave** em viagens da agenda, a conferir. */
enum class TipoSinalizacaoAgenda {
    /** Horários de viagens se sobrepõem. */
    HORARIOS_SOBREPOSTOS_CONFERIR,
    /** Viagens na mesma data. */
    MESMA_DATA_CONFERIR,
}
