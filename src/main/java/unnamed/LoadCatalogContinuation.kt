/*
 * Creates one catalog entry per product, all stamped with the same start time, counts usage
 * recorded since maxAge, and then runs LoadCatalogTask on the IO dispatcher with these values,
 * returning its result.
 */
package unnamed

import kotlinx.coroutines.Dispatchers

suspend fun loadCatalog(owner: CatalogServices, name: String, products: ArrayList<CatalogProduct>, selectionOptions: Boolean, maxAge: Long, timeoutMs: Int): Any? {
    val startTime = System.currentTimeMillis()
    val environment = owner.environmentProvider.environment
    val items = ArrayList<CatalogEntry>(products.size)
    for (product in products) {
        items.add(CatalogEntry(product.id, product.details, startTime))
    }
    val usedCount = owner.usageRepository.countSince(maxAge)
    val fileStore = environment.fileStore
    return Coroutines.withContext(Dispatchers.IO, LoadCatalogTask(name, items, fileStore, selectionOptions, maxAge, timeoutMs, usedCount, null))
}
