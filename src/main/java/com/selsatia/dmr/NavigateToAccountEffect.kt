/*
 * Navigates to the account route and removes the business screen from the back stack.
 */
package com.selsatia.dmr

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

private class NavigateToAccountEffect(
    private val navController: NavHostController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        navController.navigate("account") {
            // With inclusive set, the business entry itself is popped, along with everything above
            // it.
            popUpTo("business") { inclusive = true }
            // Reuses the top entry rather than stacking a second account destination.
            launchSingleTop = true
        }
    }
}
