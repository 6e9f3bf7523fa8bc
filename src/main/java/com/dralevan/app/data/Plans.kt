/*
 * Holds the fixed catalogue of paid plans and finds one by id. Each plan in all gets its payment
 * link from the live map through link, so a plan whose id has no entry there gets an empty link.
 */
package com.dralevan.app.data

object Plans {
    // Number of apps the free tier covers.
    const val FREE_APP_LIMIT = 3

    // Live-mode payment links.
    private val LIVE_LINKS = mapOf(
        "monthly"  to "https://buy.stripe.com/LIVE_MONTHLY_LINK_PLACEHOLDER",
        "yearly"   to "https://buy.stripe.com/LIVE_YEARLY_LINK_PLACEHOLDER",
        "lifetime" to "https://buy.stripe.com/LIVE_LIFETIME_LINK_PLACEHOLDER",
        "pack"     to "https://buy.stripe.com/LIVE_PACK_LINK_PLACEHOLDER",
    )

    // Sandbox payment links.
    private val TEST_LINKS = mapOf(
        "monthly"  to "https://buy.stripe.com/TEST_MONTHLY_LINK_PLACEHOLDER",
        "yearly"   to "https://buy.stripe.com/TEST_YEARLY_LINK_PLACEHOLDER",
        "lifetime" to "https://buy.stripe.com/TEST_LIFETIME_LINK_PLACEHOLDER",
        "pack"     to "https://buy.stripe.com/TEST_PACK_LINK_PLACEHOLDER",
    )

    /**
     * Gives an empty string for an unknown id, which matches Plan's default for a missing link.
     */
    private fun link(id: String): String = LIVE_LINKS[id] ?: ""

    /**
     * Each id here must equal a key of the link map, or that plan gets no link.
     */
    val all: List<Plan> = listOf(
        Plan("monthly",  "Mensual",       "Cancela cuando quieras",            "2,99 €/mes",   link("monthly")),
        Plan("yearly",   "Anual",         "1,67 € al mes · ahorras un 44 %",   "19,99 €/año",  link("yearly")),
        Plan("lifetime", "De por vida",   "Pagas una vez",                     "49,99 €",      link("lifetime")),
        Plan("pack",     "Pack Pacto",    "El anual para ti y tu amigo",       "29,99 €/año",  link("pack")),
    )

    /**
     * These constants name plan ids from all, which byId can resolve.
     */
    const val DEFAULT = "yearly"
    const val PACK = "pack"
    val ALTERNATIVES = listOf("monthly", "lifetime")

    /**
     * Matches the id exactly and returns null when no plan has it; byId("weekly") gives null.
     */
    fun byId(id: String): Plan? = all.firstOrNull { it.id == id }
}
