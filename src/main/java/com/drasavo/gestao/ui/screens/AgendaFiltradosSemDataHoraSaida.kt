package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

/** Segunda chave de ordenação das viagens sem data: hora de saída (vazia quando ausente). */
internal val ordenarPorHoraSaida: (ViagemEntity) -> Comparable<*>? = { it.horaSaida ?: "" }
