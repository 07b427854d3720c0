/*
 * Renders an editable card for the company's identity: a logo avatar with buttons to pick or
 * remove the logo, four text fields for the company details, a vehicle-availability checkbox and a
 * save button. The four text fields are bound to MutableState objects owned by the caller. The
 * checkbox keeps its own remembered state, which starts again whenever a different dadosEmpresa
 * arrives. Each click or change handler comes from a small factory given the states and callbacks
 * it needs. Saving and logo removal report back through onAtualizarDadosEmpresa and onFeedback.
 */
package com.drasavo.gestao.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

/**
 * The caller owns the nome, proprietario, telefone and cidadeUf states, so typed text lives
 * outside this composable and is still there when the save handler runs. dadosEmpresa is the saved
 * configuration: it decides the ehEmpresaMelTur case and the checkbox's starting value.
 */
@Composable
fun CartaoIdentificacaoEmpresa(
    nome: MutableState<String>,
    proprietario: MutableState<String>,
    telefone: MutableState<String>,
    cidadeUf: MutableState<String>,
    contaLocal: String,
    dadosEmpresa: DadosEmpresaConfig,
    arquivoLogo: File?,
    seletorLogo: ManagedActivityResultLauncher<String, Uri?>,
    appContext: android.content.Context,
    onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    onFeedback: (String) -> Unit
) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("2. Minha Empresa", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Identidade visual, marca e dados cadastrais da empresa.", color = Color(0xFF42516A), fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Receives the live nome.value rather than dadosEmpresa.nomeEmpresa, so
                        // the avatar follows the text field before anything is saved.
                        AvatarEmpresaView(arquivoLogo, nome.value, 72)
                        // weight(1f) gives the button column all the row width left after the
                        // avatar and the 16.dp gap.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // AbrirSeletorLogo(seletorLogo) is called during composition, and the
                            // function it returns becomes the click handler.
                            Button(
                                onClick = AbrirSeletorLogo(seletorLogo),
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            ) {
                                Icon(Icons.Default.Image, contentDescription = null)
                                Spacer(modifier = Modifier.width(8.dp))
                                // The button label comes from a helper that is given arquivoLogo,
                                // so the label depends on whether a logo file is present.
                                TextoBotaoLogo(arquivoLogo)
                            }
                            // A null arquivoLogo hides the remove button entirely, so removal is
                            // only offered when a logo file exists.
                            if (arquivoLogo != null) {
                                // Gets the same update and feedback callbacks as the save button,
                                // plus appContext and contaLocal.
                                OutlinedButton(
                                    onClick = RemoverLogoAction(appContext, contaLocal, onAtualizarDadosEmpresa, onFeedback),
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                ) {
                                    Icon(Icons.Default.Delete, contentDescription = null)
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("Remover Logomarca")
                                }
                            }
                        }
                    }
                    HorizontalDivider()
                    // Each field shows its state's current value and gets a change handler built
                    // around that same state, so edits go straight into the caller's state.
                    OutlinedTextField(nome.value, NomeEmpresaChange(nome), label = { Text("Nome Fantasia da Empresa") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(proprietario.value, NomePropChange(proprietario), label = { Text("Seu Nome / Nome do Proprietário") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(telefone.value, TelContatoChange(telefone), label = { Text("WhatsApp / Telefone de Contato") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(cidadeUf.value, CidUfChange(cidadeUf), label = { Text("Cidade / UF") }, modifier = Modifier.fillMaxWidth())
                    
                    // Worked out again on every recomposition from contaLocal and the saved
                    // nomeEmpresa, not the edited nome field. Renaming the company in the text box
                    // does not change this flag until new dadosEmpresa arrives.
                    val ehEmpresaMelTur = ConfiguracaoEmpresaRepository.ehEmpresaMelTur(contaLocal, dadosEmpresa.nomeEmpresa)
                    // Keyed on dadosEmpresa, so a new config that is not equal to the last one
                    // resets the checkbox and drops any unsaved toggle. When ehEmpresaMelTur is
                    // true, the start value is false even if controlarDisponibilidadeVeiculo is
                    // true.
                    val controlarVeiculo = remember(dadosEmpresa) {
                        mutableStateOf(if (ehEmpresaMelTur) false else dadosEmpresa.controlarDisponibilidadeVeiculo)
                    }
    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // When ehEmpresaMelTur is true, the checkbox is disabled and starts
                        // unchecked. The change handler is also given the flag.
                        Checkbox(
                            checked = controlarVeiculo.value,
                            onCheckedChange = CtrlDispChange(ehEmpresaMelTur, controlarVeiculo),
                            enabled = !ehEmpresaMelTur
                        )
                        Column(modifier = Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.Top) {
                            Text("Controle de disponibilidade de veículos", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // The help text switches on the same flag that locks the checkbox, so
                            // the explanation always matches the disabled state.
                            val descricao = if (ehEmpresaMelTur) {
                                "Desativado para a Sol Viagens (cadastro direto e livre sem travas de agenda)."
                            } else {
                                "Desativado por padrão. Quando ativado, exige validação de horário livre."
                            }
                            Text(
                                descricao,
                                color = Color(0xFF64748B),
                                fontSize = 12.sp
                            )
                        }
                    }
    
                    // Gets the MutableState objects themselves rather than their values, so the
                    // handler can read whatever is current at click time. It also gets the
                    // original dadosEmpresa and the ehEmpresaMelTur flag.
                    Button(
                        onClick = SalvarDadosEmpresaAction(
                            dadosEmpresa, ehEmpresaMelTur, appContext, contaLocal, onAtualizarDadosEmpresa,
                            nome, onFeedback, proprietario, telefone, cidadeUf, controlarVeiculo
                        ),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    ) { Icon(Icons.Default.Save, null); Spacer(Modifier.width(8.dp)); Text("Salvar Dados da Empresa") }
                }
    }
