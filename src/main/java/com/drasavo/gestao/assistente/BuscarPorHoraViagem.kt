/*
 * Sort key yielding hora, or "99:99" if null, which compares above "23:59" lexically.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object BuscarPorHoraViagem : Lambda<Comparable<*>>(1), Function1<ViagemParaConsulta, Comparable<*>> { override fun invoke(it: ViagemParaConsulta): Comparable<*> = it.hora ?: "99:99" }
