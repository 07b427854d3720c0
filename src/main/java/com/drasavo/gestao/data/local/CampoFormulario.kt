package com.drasavo.gestao.data.local

import androidx.compose.runtime.MutableState

/** Estado que só aceita um novo valor quando `persistir` o confirma. */
class CampoFormulario<T>(
    private val estado: MutableState<T>,
    private val persistir: (T) -> Boolean
) : MutableState<T> {
    override var value: T
        get() = estado.value
        set(valor) {
            // A rejected value leaves the state unchanged, so readers keep seeing the last
            // persisted value.
            if (persistir(valor)) estado.value = valor
        }

    override operator fun component1(): T = value

    override operator fun component2(): (T) -> Unit = { value = it }
}
