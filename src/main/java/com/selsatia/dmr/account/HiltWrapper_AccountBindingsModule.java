/*
 * Pulls AccountBindingsModule into the Hilt graph by including it; declares no bindings itself.
 */
package com.selsatia.dmr.account;

@dagger.Module(
    includes = {
        AccountBindingsModule.class
    }
)
public final class HiltWrapper_AccountBindingsModule {
}
