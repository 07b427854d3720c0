/*
 * Sort key of hora, or "99:99" when null, so untimed trips follow "23:59".
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object DaSemanaPorHora : Lambda<Comparable<*>>(1), Function1<ViagemParaConsulta, Comparable<*>> { override fun invoke(it: ViagemParaConsulta): Comparable<*> = it.hora ?: "99:99" }
