/*
 * Pairs trip and financial-entry lists in the order that AtualizarListasLocais expects, with trips
 * first and entries second.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity

fun uniaoViagensLancamentos(it: List<ViagemEntity>, it2: List<LancamentoFinanceiroEntity>)  = it to it2
