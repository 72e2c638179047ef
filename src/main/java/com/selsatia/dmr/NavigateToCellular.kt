/*
 * Navigates to the cellular route and drops radio from the back stack.
 */
package com.selsatia.dmr

import androidx.navigation.NavHostController

internal suspend fun navigateToCellular(navController: NavHostController) {
    navController.navigate("cellular") {
        // Inclusive pop removes the radio entry itself, not just entries above it.
        popUpTo("radio") { inclusive = true }
        launchSingleTop = true
    }
}
