package com.dralevan.app.data

/**
 * One purchasable option; its id is the key used to look up its link.
 */
data class Plan(
    val id: String,
    val title: String,
    val subtitle: String,
    val price: String,
    // Payment link; empty when none is configured.
    val link: String = "",
)
