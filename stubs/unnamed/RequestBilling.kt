// Stand-in for the sign-in/billing service of premium icon requests: unpaid until a test grants a purchase.
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/** The signed-in account; status holds its purchase token, null while unpaid. */
class Account {
    val status = MutableStateFlow<Any?>(null)

    /** Only a test calls this. */
    fun grantPremium(purchaseToken: String) {
        status.value = purchaseToken
    }

    fun purchaseToken(): String = status.value as String? ?: throw IllegalStateException("Premium requests are not purchased")
}

/** The premium request products on sale: id to price text. */
class ProductCatalog {
    val products = MutableStateFlow<Any?>(emptyList<CatalogProduct>())
}
