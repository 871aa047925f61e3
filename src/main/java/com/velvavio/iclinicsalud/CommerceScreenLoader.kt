package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

// Loads the commerce screen's data for the given kind: "inventory", "shop", or billing otherwise.
suspend fun loadCommerceScreen(
 kind:String, w:String, repo:Repository, s:UiState, org:String,
 configs:MutableState<Map<String,Map<String,Any?>>>, products:MutableState<List<Map<String,Any?>>>,
 orders:MutableState<List<Map<String,Any?>>>, alerts:MutableState<List<Map<String,Any?>>>,
 movements:MutableState<List<Map<String,Any?>>>, shops:MutableState<List<Map<String,Any?>>>,
 release:MutableState<Map<String,Any?>>, billingProfile:MutableState<Map<String,Any?>>,
 records:MutableState<List<Map<String,Any?>>>, fiscal:MutableState<Map<String,Any?>>){
 // Any kind other than "inventory" or "shop" loads billing, and each branch overwrites only its
 // own states. In demo mode billing skips the fiscalRelease and billingProfile calls and uses workspace ids "org_slug";
 // otherwise ensureWorkspace resolves each specialty's workspace. A null s.org throws. Invoices
 // sort newest first by the text of issueDate joined to createdAt. Missing configs become empty
 // maps.
 when(kind){
  "inventory"-> { configs.value = mapOf(w to (repo.get("workspaces/$w/commerce/config") ?: emptyMap())); products.value = repo.list("workspaces/$w/products"); orders.value = repo.list("workspaces/$w/shopOrders"); alerts.value = repo.list("workspaces/$w/notifications"); movements.value = repo.list("workspaces/$w/movements") }
  "shop"-> { val data = commerceScreenCall(repo,w,org,"shop"); shops.value = rows(data,"shops"); orders.value = rows(data,"orders") }
  else-> { release.value = if(s.demo) emptyMap() else commerceScreenCall(repo,w,org,"fiscalRelease"); billingProfile.value = if(s.demo) mapOf("identity" to obj(repo.get("orgs/$org") ?: emptyMap(),"legalIdentity"),"presentation" to obj(repo.get("orgs/$org/fiscal/config") ?: emptyMap(),"invoicePresentation")) else commerceScreenCall(repo,w,org,"billingProfile"); records.value = repo.list("orgs/$org/invoices").sortedByDescending{it.text("issueDate")+it.text("createdAt")}; fiscal.value = repo.get("orgs/$org/fiscal/config") ?: emptyMap(); orders.value = rows(commerceScreenCall(repo,w,org,"billingOrders"),"orders"); val specialties = s.org!!.strings("specialties"); configs.value = specialties.associate{val ws=if(s.demo) "${org}_${it.slug()}" else repo.ensureWorkspace(org,it);ws to (repo.get("workspaces/$ws/commerce/config") ?: emptyMap())}; alerts.value = repo.list("orgs/$org/verifactuRecords") } }
}
