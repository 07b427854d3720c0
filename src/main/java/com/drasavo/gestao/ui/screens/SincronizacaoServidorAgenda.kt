package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.security.AuthSessionManager
import com.google.firebase.auth.FirebaseAuth
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * A parte da agenda que fala com o servidor: com a identidade de `/api/me` lida depois do login,
 * guarda a sessão (AuthSessionManager) e oferece o vínculo da agenda local ainda sem empresa;
 * sincroniza quando a rede volta; mostra os diálogos de vínculo e de autorização da fila.
 */
@Composable
internal fun SincronizacaoServidorAgenda(
    uid: String,
    contaLocal: String,
    db: AppDatabase,
    erro: MutableState<String?>,
    sincronizandoServidor: MutableState<Boolean>,
    autorizarFilaDialog: MutableState<Boolean>,
    vinculoDialog: MutableState<IdentidadeOficial?>,
    gravando: MutableState<Boolean>,
    avisoFinanceiroSync: MutableState<String?>,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = FirebaseAuth.getInstance().currentUser?.email.orEmpty()
    LaunchedEffect(identidadeOficial.value) {
        val id = identidadeOficial.value ?: return@LaunchedEffect
        AuthSessionManager.registrarSessao(
            ctx, id.usuario.id, id.empresa.id, id.usuario.perfil, id.usuario.statusCredencial, id.usuario.trocaSenhaObrigatoria
        )
        val vinculada = ctx.getSharedPreferences("vepc_sinc_agenda_$contaLocal", Context.MODE_PRIVATE)
            .getString("empresa_servidor", null)
        if (vinculada == null) vinculoDialog.value = id
    }
    DisposableEffect(uid) {
        val retomada = Ref.ObjectRef<Job?>()
        val connectivity = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = ConexaoCallback(
            retomada, scope, ctx, contaLocal, erro, sincronizandoServidor, autorizarFilaDialog, uid, db, email,
            avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso
        )
        connectivity.registerDefaultNetworkCallback(callback)
        ConexaoDisposableResult(retomada, this, connectivity, callback)
    }
    vinculoDialog.value?.let { id ->
        AlertDialog(
            onDismissRequest = FecharDialogVinculo(vinculoDialog),
            title = { Text("Vincular agenda à empresa") },
            text = { Text("Vincular a agenda deste aparelho à empresa ${id.empresa.nome}? Só o proprietário pode vincular.") },
            confirmButton = {
                TextButton(
                    onClick = VincularAgendaEmpresa(scope, gravando, ctx, uid, contaLocal, id, identidadeOficial, mensagemSucesso, erro, vinculoDialog),
                    enabled = !gravando.value
                ) { Text("Vincular") }
            },
            dismissButton = { TextButton(onClick = FecharDialogVinculo(vinculoDialog)) { Text("Agora não") } }
        )
    }
    if (autorizarFilaDialog.value) {
        AlertDialog(
            onDismissRequest = FecharDialogAutorizarFila(autorizarFilaDialog),
            title = { Text("Enviar operações pendentes") },
            text = { Text("Há viagens na fila deste aparelho. Enviar agora para o servidor da empresa?") },
            confirmButton = {
                TextButton(
                    onClick = EnviarFilaAutorizada(
                        autorizarFilaDialog, ctx, contaLocal, scope, erro, sincronizandoServidor, uid, db, email,
                        avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso
                    )
                ) { Text("Enviar") }
            },
            dismissButton = { TextButton(onClick = FecharDialogAutorizarFila(autorizarFilaDialog)) { Text("Cancelar") } }
        )
    }
}

