package com.velvavio.iclinicsalud

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs

/**
 * Calls the commerce function for the org and workspace. Keys in data come last, so an action can
 * target another workspace (a shop's or an order's).
 */
internal suspend fun commerceScreenCall(repo: Repository, w: String, org: String, action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    repo.call("commerce", mapOf("action" to action, "workspace" to w, "org" to org) + data)

/** Opens the commerce form with the given fields and remembers how to save it. */
internal fun editCommerceForm(save: MutableState<suspend (Map<String, String>, String) -> Unit>, form: MutableState<Pair<String, List<Input>>?>, title: String, inputs: List<Input>, saver: suspend (Map<String, String>, String) -> Unit) { save.value = saver; form.value = title to inputs }

/** Saves the picked certificate with the passphrase typed in the form. */
internal fun certPassSaver(cert: MutableState<ByteArray?>, repo: Repository, w: String, org: String): suspend (Map<String, String>, String) -> Unit =
    { f, _ -> uploadCertificate(f, cert, repo, w, org) }

/** The loader's states and the open form, shared by the three commerce screens. */
internal class CommerceState {
    val configs = mutableStateOf<Map<String, Map<String, Any?>>>(emptyMap())
    val products = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val orders = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val alerts = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val movements = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val shops = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val release = mutableStateOf<Map<String, Any?>>(emptyMap())
    val billingProfile = mutableStateOf<Map<String, Any?>>(emptyMap())
    val records = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val fiscal = mutableStateOf<Map<String, Any?>>(emptyMap())
    val form = mutableStateOf<Pair<String, List<Input>>?>(null)
    val save = mutableStateOf<suspend (Map<String, String>, String) -> Unit>({ _, _ -> })
}

/** Loads the screen's data, again after every save. */
@Composable
private fun rememberCommerce(kind: String, model: ClinicModel, s: UiState, f: FeatureState): CommerceState {
    val c = remember { CommerceState() }
    LaunchedEffect(s.workspace, f.revision) { f.run { loadCommerceScreen(kind, s.workspace, model.repo, s, s.org?.text("id").orEmpty(), c.configs, c.products, c.orders, c.alerts, c.movements, c.shops, c.release, c.billingProfile, c.records, c.fiscal) } }
    return c
}

/** The open commerce form; each opening gets its own request id. */
@Composable
private fun CommerceForm(c: CommerceState, f: FeatureState) {
    c.form.value?.let { (title, inputs) -> NativeForm(title, inputs, f, { c.form.value = null }, agendaSubmission = true, save = c.save.value) }
}

private val commerceFlags = listOf("sales" to "Ventas", "purchases" to "Compras", "warehouse" to "Almacén")
private val yesNo = listOf("true" to "Sí", "false" to "No")

/** The product form; the stock is typed as the new count, and the difference is the movement. */
private fun editProduct(c: CommerceState, repo: Repository, w: String, org: String, p: Map<String, Any?>) = editCommerceForm(c.save, c.form, if (p.isEmpty()) "Nuevo producto" else "Editar / ajustar stock", listOf(
    Input("name", "Nombre", p.text("name")), Input("description", "Descripción", p.text("description")), Input("unit", "Precio sin IVA (€)", price(p["unit"])),
    Input("rate", "IVA (%)", (p["rate"] ?: 21).toString()), Input("stock", "Existencias", p.number("stock").toString()), Input("reason", "Motivo del ajuste"),
    Input("active", "A la venta", (p["active"] != false).toString(), yesNo),
)) { v, requestId ->
    commerceScreenCall(repo, w, org, "product", mapOf("requestId" to requestId, "product" to mapOf("id" to p["id"], "version" to p["version"], "name" to v["name"], "description" to v["description"], "unit" to v["unit"], "rate" to v["rate"]!!.toInt(), "active" to (v["active"] == "true"), "stockChange" to v["stock"]!!.toLong() - p.number("stock"), "reason" to v["reason"])))
}

/** Warehouse of the open specialty: configuration, products, stock movements, the patients' orders and their alerts. */
@Composable
fun InventoryScreen(model: ClinicModel, s: UiState) {
    val f = featureState()
    val c = rememberCommerce("inventory", model, s, f)
    val repo = model.repo; val w = s.workspace; val org = s.org?.text("id").orEmpty()
    val config = c.configs.value[w].orEmpty()
    PageHeading("Facturas y almacén", s.specialty)
    FeatureStatus(f)
    Action("Facturas", !f.busy) { model.screen("invoices") }
    Panel("Ventas, compras y almacén") {
        Text(commerceFlags.joinToString(" · ") { (key, label) -> label + if (config[key] == true) ": sí" else ": no" })
        TextButton({ editCommerceForm(c.save, c.form, "Configurar", commerceFlags.map { (key, label) -> Input(key, label, (config[key] == true).toString(), yesNo) }) { v, _ -> configure(v, repo, w, org) } }, enabled = !f.busy, content = configureLabel)
    }
    Panel("Productos") {
        c.products.value.forEach { p ->
            Text(p.text("name"), fontWeight = FontWeight.SemiBold)
            Text("${money(p["unit"])} + IVA ${p.number("rate")} % · Stock: ${p.number("stock")}")
            TextButton({ editProduct(c, repo, w, org, p) }, enabled = !f.busy, content = editStockLabel)
        }
        Action("Nuevo producto", !f.busy) { editProduct(c, repo, w, org, emptyMap()) }
    }
    Panel("Movimientos de stock") {
        c.movements.value.forEach { m -> Text("${c.products.value.firstOrNull { it.text("id") == m.text("product") }?.text("name") ?: m.text("product")} · ${"%+d".format(m.number("delta"))} → ${m.number("stock")} · ${m.text("reason")}") }
    }
    Panel("Pedidos de pacientes") {
        c.orders.value.forEach { o ->
            val item = o.obj("item")
            Text("${item.text("name")} × ${item.number("quantity")} · ${o.text("email")} · recogida ${displayDate(o.text("pickupDate"))}")
            StatusChip(o.text("status"))
            if (o.text("status") == "pending") TextButton({ f.run { updateOrderStatus(o, "ready", repo, w, org); f.saved() } }, enabled = !f.busy) { Text("Marcar lista") }
            if (o.text("status") == "ready") TextButton({ f.run { updateOrderStatus(o, "collected", repo, w, org); f.saved() } }, enabled = !f.busy) { Text("Marcar recogida") }
            if (o.text("status") in listOf("pending", "ready")) TextButton({ f.run { cancelOrder(o, repo, w, org); f.saved() } }, enabled = !f.busy, content = cancelOrderLabel)
        }
    }
    Panel("Avisos") {
        c.alerts.value.forEach { n ->
            Text(n.text("text") + if (n["read"] == true) " · leído" else "")
            if (n["read"] != true) TextButton({ f.run { markNotificationRead(n, f, repo, w, org) } }, enabled = !f.busy, content = markReadLabel)
        }
    }
    CommerceForm(c, f)
}

/** The patient's shop: the products of each linked centre, an order with its pickup, and the patient's orders. */
@Composable
fun ShopScreen(model: ClinicModel, s: UiState) {
    val f = featureState()
    val c = rememberCommerce("shop", model, s, f)
    val repo = model.repo; val w = s.workspace; val org = s.org?.text("id").orEmpty()
    var selected by remember { mutableStateOf("") }
    val shop = c.shops.value.firstOrNull { it.text("workspace") == selected } ?: c.shops.value.firstOrNull()
    PageHeading("Tienda", "Productos para recoger en tu centro")
    FeatureStatus(f)
    SectionTabs(c.shops.value.map { it.text("workspace") to "${it.text("center")} · ${it.text("specialty")}" }, shop?.text("workspace").orEmpty(), !f.busy) { selected = it }
    shop?.rows("products")?.forEach { p ->
        Panel(p.text("name")) {
            Text(p.text("description"))
            Text("${money(p["unit"])} + IVA ${p.number("rate")} % · Disponibles: ${p.number("stock")}")
            Action("Pedir", !f.busy) { editCommerceForm(c.save, c.form, "Pedir ${p.text("name")}", listOf(Input("quantity", "Cantidad", "1"), Input("pickup", "Recogida", "next", listOf("next" to "En mi próxima cita", "date" to "En una fecha")), Input("date", "Fecha de recogida", today()))) { v, requestId -> placeOrder(v, requestId, shop, p, repo, w, org) } }
        }
    }
    Panel("Mis pedidos") {
        c.orders.value.forEach { o ->
            val item = o.obj("item")
            Text("${item.text("name")} × ${item.number("quantity")} · ${o.text("center")} · ${o.text("specialty")} · ${money(item["total"])} · recogida ${displayDate(o.text("pickupDate"))}")
            StatusChip(o.text("status"))
            if (o.text("status") == "pending") TextButton({ f.run { cancelOrder(o, repo, w, org); f.saved() } }, enabled = !f.busy, content = cancelOrderLabel)
        }
    }
    CommerceForm(c, f)
}

/** The organisation's invoices, unbilled orders, billing profile, certificate and fiscal records. */
@Composable
fun InvoicesScreen(model: ClinicModel, s: UiState, export: (Map<String, Any?>, ByteArray) -> Unit) {
    val f = featureState()
    val c = rememberCommerce("invoices", model, s, f)
    val repo = model.repo; val w = s.workspace; val org = s.org?.text("id").orEmpty()
    val context = LocalContext.current
    val cert = remember { mutableStateOf<ByteArray?>(null) }
    val attachment = remember { mutableStateOf<Map<String, Any?>?>(null) }
    var draft by remember { mutableStateOf<Map<String, Any?>?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) f.run { pickCommerceFile(context, uri, f, attachment, repo, w, org, cert, c.save, c.form) } }
    DisposableEffect(Unit) { CertificateDisposable(cert) }
    fun edit(title: String, inputs: List<Input>, saver: suspend (Map<String, String>, String) -> Unit) = editCommerceForm(c.save, c.form, title, inputs, saver)
    val identity = c.billingProfile.value.obj("identity"); val presentation = c.billingProfile.value.obj("presentation")
    PageHeading("Facturas", s.org?.text("name").orEmpty())
    FeatureStatus(f)
    Panel("Nueva factura") {
        Action("Factura de venta", !f.busy) { draft = mapOf("kind" to "sale") }
        Action("Factura de compra", !f.busy) { draft = mapOf("kind" to "purchase") }
    }
    Panel("Pedidos sin facturar") {
        c.orders.value.forEach { o ->
            val item = o.obj("item")
            Text("${item.text("name")} × ${item.number("quantity")} · ${o.text("email")} · ${money(item["total"])}")
            StatusChip(o.text("status"))
            TextButton({ edit("Facturar pedido", listOf(Input("name", "Nombre", o.text("email")), Input("taxId", "NIF"), Input("address", "Dirección"))) { v, _ -> invoiceOrder(o, repo, w, org, v) } }, enabled = !f.busy) { Text("Facturar pedido") }
        }
    }
    c.records.value.forEach { i ->
        Panel("${if (i.text("kind") == "purchase") "Compra" else "Venta"} ${i.text("number").ifBlank { "sin número" }}") {
            StatusChip(i.text("status"))
            Text("${i.obj("counterparty").text("name")} · ${displayDate(i.text("date"))}")
            Text("Total ${money(i["payable"])} · Cobrado ${money(i["paid"])}")
            if (i.text("status") == "draft") {
                TextButton({ draft = i }, enabled = !f.busy, content = editDraftLabel)
                TextButton({ f.run { issueInvoice(i, repo, w, org); f.saved() } }, enabled = !f.busy) { Text("Emitir") }
            } else {
                val r = c.alerts.value.lastOrNull { it.text("invoice") == i.text("id") }.orEmpty()
                TextButton({ edit("Registrar cobro", listOf(Input("amount", "Importe (€)", price(abs(i.number("payable")) - i.number("paid"))), Input("method", "Forma de pago", "transfer", listOf("transfer" to "Transferencia", "card" to "Tarjeta", "cash" to "Efectivo")))) { v, id -> paymentAction(i, repo, w, org, v, id) } }, enabled = !f.busy) { Text("Registrar cobro") }
                TextButton({ f.run { sendAction(repo, w, org); f.saved("Enviada") } }, enabled = !f.busy) { Text("Enviar") }
                TextButton({ edit("Crear rectificativa", listOf(Input("reason", "Motivo"))) { v, id -> rectifyAction(i, repo, w, org, v, id) } }, enabled = !f.busy, content = correctiveInvoiceLabel)
                TextButton({ edit("Subsanar registro", listOf(Input("reason", "Motivo"), Input("description", "Descripción"), Input("name", "Nombre del destinatario", i.obj("counterparty").text("name")), Input("taxId", "NIF", i.obj("counterparty").text("taxId")), Input("address", "Dirección", i.obj("counterparty").text("address")))) { v, id -> amendFiscalAction(i, r, repo, w, org, v, id) } }, enabled = !f.busy, content = amendRecordLabel)
                TextButton({ edit("Anular registro", listOf(Input("reason", "Motivo"))) { v, id -> cancelFiscalAction(i, r, repo, w, org, v, id) } }, enabled = !f.busy, content = cancelRecordLabel)
            }
            TextButton({ f.run { invoicePdfExport(s, i, export, repo, w, org) } }, enabled = !f.busy, content = downloadInvoicePdfLabel)
            TextButton({ attachment.value = i; picker.launch(arrayOf("application/pdf")) }, enabled = !f.busy) { Text("Adjuntar justificante") }
            if (i["attachment"] == true) TextButton({ f.run { attachmentExport(repo, org, i, export) } }, enabled = !f.busy) { Text("Descargar justificante") }
        }
    }
    Panel("Perfil de facturación") {
        Text("${identity.text("name")} · ${identity.text("taxId")}")
        Text(identity.text("address"))
        Action("Editar perfil de facturación", !f.busy) { edit("Perfil de facturación", listOf("name" to "Razón social", "taxId" to "NIF", "address" to "Dirección", "email" to "Correo", "representative" to "Representante").map { (key, label) -> Input(key, label, identity.text(key)) } + listOf(Input("template", "Plantilla", presentation.text("template").ifBlank { "classic" }), Input("accent", "Color", presentation.text("accent").ifBlank { "teal" }))) { v, _ -> saveBillingProfile(s, repo, w, org, c.billingProfile, v) } }
        Action("Vista previa", !f.busy) { f.run { previewInvoice(s, context, presentation.text("template").ifBlank { "classic" }, presentation, export, repo, w, org) } }
    }
    Panel("Certificado de firma") {
        Text("Archivo .p12 de hasta 1 MB; después se pide su contraseña.")
        Action("Subir certificado", !f.busy) { attachment.value = null; picker.launch(arrayOf("application/x-pkcs12", "application/octet-stream")) }
    }
    Panel("Registros fiscales") {
        c.alerts.value.forEach { r ->
            Text("${r.text("invoice")} · ${statusLabels[r.text("status")] ?: r.text("status")}")
            TextButton({ f.run { retryFiscal(r, repo, w, org); f.saved() } }, enabled = !f.busy, content = retryUnknownResponseLabel)
        }
    }
    val spaces = c.configs.value.keys.zip(s.org?.strings("specialties").orEmpty())
    draft?.let { d -> DraftEditor(d, spaces.filter { c.configs.value[it.first]?.get(if (d.text("kind") == "purchase") "purchases" else "sales") == true }, w, f, { draft = null }) { body -> commerceScreenCall(repo, w, org, "saveDraft", body) } }
    CommerceForm(c, f)
}

private val draftLineFields = listOf("description" to "Descripción", "quantity" to "Cantidad", "unit" to "Precio (€)", "discount" to "Descuento (%)", "tax" to "IVA (%) o exención (E1…E6)")
private val newDraftLine = mapOf("description" to "", "quantity" to "1", "unit" to "", "discount" to "0", "tax" to "21")

/** The sale or purchase draft: counterparty, specialty, dates, lines and withholding; leaving with changes asks first. */
@Composable
private fun DraftEditor(initial: Map<String, Any?>, spaces: List<Pair<String, String>>, w: String, f: FeatureState, close: () -> Unit, save: suspend (Map<String, Any?>) -> Unit) {
    val kind = initial.text("kind")
    val party = remember { mutableStateMapOf<String, String>().apply { listOf("name", "taxId", "address").forEach { put(it, initial.obj("counterparty").text(it)) } } }
    val space = remember { mutableStateOf(initial.text("workspace").ifBlank { w }) }
    val selectedPatient = remember { mutableStateOf(initial.text("patient")) }
    val date = remember { mutableStateOf(initial.text("date").ifBlank { today() }) }
    val due = remember { mutableStateOf(initial.text("dueDate").ifBlank { today() }) }
    val reference = remember { mutableStateOf(initial.text("reference")) }
    val notes = remember { mutableStateOf(initial.text("notes")) }
    val retention = remember { mutableStateOf(initial.number("withholding").toString()) }
    // Stored items keep the unit in cents; the editor writes euros.
    val lines = remember { mutableStateOf(initial.rows("items").map { mapOf<String, Any?>("description" to it.text("description"), "quantity" to it.number("quantity").toString(), "unit" to price(it["unit"]), "discount" to it.number("discount").toString(), "tax" to it.text("exemption").ifBlank { it.number("rate").toString() }) }.ifEmpty { listOf(newDraftLine) }) }
    val request = remember { newId() }
    fun snapshot() = listOf(party.toMap(), space.value, date.value, due.value, reference.value, notes.value, retention.value, lines.value)
    val start = remember { snapshot() }
    var discard by remember { mutableStateOf(false) }
    val leave = { if (snapshot() != start) discard = true else close() }
    Dialog(leave, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PageHeading(if (kind == "purchase") "Factura de compra" else "Factura de venta", "Borrador")
                FeatureStatus(f)
                Choose("Especialidad", space.value, spaces, !f.busy) { space.value = it }
                Field(if (kind == "purchase") "Proveedor" else "Cliente", party["name"].orEmpty(), { party["name"] = it })
                Field("NIF", party["taxId"].orEmpty(), { party["taxId"] = it })
                Field("Dirección", party["address"].orEmpty(), { party["address"] = it })
                ClinicalDate("Fecha", date.value, { date.value = it })
                ClinicalDate("Vencimiento", due.value, { due.value = it })
                Field("Referencia", reference.value, { reference.value = it })
                lines.value.forEachIndexed { index, line ->
                    Text("Línea ${index + 1}", fontWeight = FontWeight.SemiBold)
                    draftLineFields.forEach { (key, label) -> Field("$label · línea ${index + 1}", text(line, key), { v -> lines.value = lines.value.toMutableList().also { it[index] = it[index] + (key to v) } }) }
                    TextButton({ lines.value = lines.value.filterIndexed { i, _ -> i != index } }, content = removeLineLabel)
                }
                TextButton({ lines.value = lines.value + newDraftLine }, content = addLineLabel)
                Field("Retención (%)", retention.value, { retention.value = it })
                Field("Notas", notes.value, { notes.value = it }, multiline = true)
                Button({ f.run { saveInvoiceDraft(kind, party, request, initial, save, f, close, space, selectedPatient, date, due, reference, notes, retention, lines) } }, enabled = !f.busy, content = saveDraftLabel)
                OutlinedButton(leave, enabled = !f.busy, content = cancelDraftLabel)
            }
        }
    }
    if (discard) AlertDialog(
        onDismissRequest = { discard = false },
        confirmButton = { TextButton({ discard = false; close() }, content = discardDraftLabel) },
        dismissButton = { TextButton({ discard = false }, content = keepEditingDraftLabel) },
        text = discardDraftText,
    )
}
