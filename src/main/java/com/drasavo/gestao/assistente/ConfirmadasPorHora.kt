/*
 * Sort key returning hora, with null mapped to "99:99" so those trips come last.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object ConfirmadasPorHora : Lambda<Comparable<*>>(1), Function1<ViagemParaConsulta, Comparable<*>> { override fun invoke(it: ViagemParaConsulta): Comparable<*> = it.hora ?: "99:99" }
