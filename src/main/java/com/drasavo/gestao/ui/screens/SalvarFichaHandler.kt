/*
 * Saves the trip's complementary form. Vehicle allocation is validated first, and a failure stops
 * the save with the message shown. Otherwise the shared form state is updated, the form is
 * persisted, a history entry is added and edit mode ends. These state objects are shared with the
 * screen, so each assignment here drives recomposition.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente

// Valida a aloca\u00e7\u00e3o de ve\u00edculos, salva a ficha complementar e registra a mudan\u00e7a no hist\u00f3rico
internal class SalvarFichaHandler(
    private val ctx: Context,
    private val empresaId: String,
    private val viagemState: MutableState<ViagemEntity>,
    private val erroState: MutableState<String?>,
    private val fichaState: MutableState<FichaComplementarViagem>,
    private val prefsObs: SharedPreferences,
    private val observacoesState: MutableState<List<ItemObservacaoInteligente>>,
    private val editandoFichaState: MutableState<Boolean>
) : (FichaComplementarViagem) -> Unit {
        override fun invoke(novaFicha: FichaComplementarViagem) {
            // The last argument is true when the form marks a partner vehicle or when the trip's
            // operation type is anything other than exactly "propria".
            val erro = ConfiguracaoEmpresaRepository.validarAlocacaoVeiculos(
                ctx,
                empresaId,
                novaFicha.descricaoVeiculosCustom,
                novaFicha.quantidadeVeiculos,
                novaFicha.usaVeiculoParceiro || viagemState.value.tipoOperacao != "propria"
            )
            // On error nothing is saved and edit mode stays on, so the user can correct the form.
            if (erro != null) {
                erroState.value = erro
                return
            }

            fichaState.value = novaFicha
            ConfiguracaoEmpresaRepository.salvarFichaComplementar(ctx, empresaId, novaFicha)

            registrarAlteracaoNoHistorico(
                prefsObs,
                empresaId,
                viagemState,
                observacoesState,
                "Ficha complementar atualizada: contato='${novaFicha.contatoCliente}', passageiros=${novaFicha.quantidadePassageiros ?: "-"}, veículos=${novaFicha.quantidadeVeiculos} (${novaFicha.descricaoVeiculosCustom})"
            )

            // Edit mode closes and the error clears only after a successful save.
            editandoFichaState.value = false
            erroState.value = null
        }
}
