/*
 * Empty marker class with no fields, methods or constructors.
 */
package com.selsatia.dmr;

public final class LinkdDmrApplication_ComponentTreeDeps {
}
