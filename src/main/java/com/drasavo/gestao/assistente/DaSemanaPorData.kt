/*
 * Property reference reading data from a ViagemParaConsulta; casting any other receiver type
 * throws.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.internal.PropertyReference1Impl

private object DaSemanaPorData : PropertyReference1Impl(ViagemParaConsulta::class.java, "data", "getData()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ViagemParaConsulta).data }
