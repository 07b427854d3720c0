/*
 * Sort key of hora, or "99:99" when missing, placing untimed trips last.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object ListaPorHora : Lambda<Comparable<*>>(1), Function1<ViagemParaConsulta, Comparable<*>> { override fun invoke(it: ViagemParaConsulta): Comparable<*> = it.hora ?: "99:99" }
