/*
 * Property reference that reads data from a ViagemParaConsulta; any other receiver fails the cast.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.internal.PropertyReference1Impl

private object AlvoPorData : PropertyReference1Impl(ViagemParaConsulta::class.java, "data", "getData()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ViagemParaConsulta).data }
