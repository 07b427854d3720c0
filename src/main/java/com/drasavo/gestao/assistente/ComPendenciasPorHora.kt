/*
 * Sort key yielding hora or "99:99", so a missing time sorts after any real time.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object ComPendenciasPorHora : Lambda<Comparable<*>>(1), Function1<ViagemParaConsulta, Comparable<*>> { override fun invoke(it: ViagemParaConsulta): Comparable<*> = it.hora ?: "99:99" }
