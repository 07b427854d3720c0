/*
 * Gives the calendar a tie-breaker key, so trips leaving at the same time keep a stable order by
 * id.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

// Sort key for a day's trips: orders them by id.
internal object CalendarioChaveId : Function1<ViagemEntity, Comparable<*>> {
    override fun invoke(it: ViagemEntity): Comparable<*> {
        // A non-Comparable id throws ClassCastException here at runtime.
        return it.id as Comparable<*>
    }
}
