package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

/** Primeira chave de ordenação das viagens sem data: data de saída. */
internal val ordenarPorDataSaida: (ViagemEntity) -> Comparable<*>? = { it.dataSaida }
