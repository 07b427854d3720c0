/*
 * Writes the toggled value into ctrlDisp only when ehMelTur is false; when it is true the change
 * is ignored and the state keeps its value.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class CtrlDispChange(private val ehMelTur: Boolean, private val ctrlDisp: MutableState<Boolean>) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        if (!ehMelTur) {
            ctrlDisp.value = v
        }
    }
}
