/*
 * Pulls AccountNetworkModule into the Hilt graph by including it; declares no bindings itself.
 */
package com.selsatia.dmr.account;

@dagger.Module(
    includes = {
        AccountNetworkModule.class
    }
)
public final class HiltWrapper_AccountNetworkModule {
}
