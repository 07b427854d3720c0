/*
 * Property reference returning data from a ViagemParaConsulta; passing anything else throws a
 * ClassCastException.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.internal.PropertyReference1Impl

private object ComPendenciasPorData : PropertyReference1Impl(ViagemParaConsulta::class.java, "data", "getData()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ViagemParaConsulta).data }
