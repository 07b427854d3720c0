package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.ValorContrato
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun registrarLancamento(empresaId: String, scope: CoroutineScope, trabalhando: MutableState<Boolean>, erro: MutableState<String?>, lancamentos: MutableState<List<LancamentoFinanceiroEntity>>, viagem: MutableState<ViagemEntity>, context: Context, database: AppDatabase, usuarioId: String, preferences: SharedPreferences, ida: MutableState<List<PontoItinerarioEntity>>, retorno: MutableState<List<PontoItinerarioEntity>>, observacoes: MutableState<List<ItemObservacaoInteligente>>, novoLancamento: MutableState<Boolean>, tipo: String, descricao: String, valorTexto: String, data: String) {
    if (estaTrabalhando(trabalhando)) return
    val valor = try { ValorContrato.centavosOuNulo(valorTexto) } catch (invalido: IllegalArgumentException) { definirErro(erro, invalido.message); return }
    if (valor == null) { definirErro(erro, "Informe o valor do lançamento."); return }
    FinanceiroRegras.validar(tipo, descricao, valor, data)?.let { definirErro(erro, it); return }
    // The description is compared trimmed, because that is how it is stored.
    val duplicado = lancamentosDoEstado(lancamentos).any { it.tipo == tipo && it.descricao == descricao.trim() && it.valorCentavos == valor && it.dataLancamento == data }
    if (duplicado) { definirErro(erro, "Já existe um lançamento idêntico nesta viagem. Confira antes de registrar novamente."); return }
    val novo = LancamentoFinanceiroEntity(id = UUID.randomUUID().toString(), viagemId = viagemDoEstado(viagem).id, empresaId = empresaId, tipo = tipo, descricao = descricao.trim(), valorCentavos = valor, dataLancamento = data)
    // The busy flag is raised only after every validation passes, so an early return never leaves
    // it stuck.
    definirTrabalhando(trabalhando, true)
    definirErro(erro, null)
    scope.launch {
        // true once the financial record call has returned, whatever its result
        var registrado = false
        try {
            val gravado = CadastroDuravel.registrarFinanceiroAuditavel(context, empresaId, database, viagemDoEstado(viagem).id, usuarioId, RegistroFinanceiroConcluidoAction(novo, tipo, descricao, valor, data))
            // Set only after the record call returns, so a failure while refreshing or updating
            // state is reported as saved and not as unconfirmed, which would invite a second,
            // duplicate entry.
            registrado = true
            atualizar(database, preferences, empresaId, viagem, ida, retorno, lancamentos, observacoes)
            definirNovoLancamento(novoLancamento, false)
            // A false result still means the entry was written, so the form closes.
            if (!gravado) definirErro(erro, "Lançamento gravado; histórico pendente para recuperação segura.")
        } catch (cancelada: CancellationException) { throw cancelada } catch (_: Exception) {
            // Cancellation is rethrown before reaching this handler, so it is never shown as an
            // error. The finally block still clears the busy flag.
            definirErro(erro, if (registrado) "Lançamento gravado no financeiro; confira a lista e o histórico." else "Lançamento não confirmado. Confira antes de tentar novamente.")
        } finally { definirTrabalhando(trabalhando, false) }
    }
}

internal fun estaTrabalhando(trabalhando: MutableState<Boolean>): Boolean = trabalhando.value

internal fun lancamentosDoEstado(lancamentos: MutableState<List<LancamentoFinanceiroEntity>>): List<LancamentoFinanceiroEntity> = lancamentos.value

internal fun definirNovoLancamento(novoLancamento: MutableState<Boolean>, valor: Boolean) { novoLancamento.value = valor }

internal fun definirLancamentos(lancamentos: MutableState<List<LancamentoFinanceiroEntity>>, valor: List<LancamentoFinanceiroEntity>) { lancamentos.value = valor }
