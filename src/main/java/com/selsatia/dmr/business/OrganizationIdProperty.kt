/*
 * Keeps a file-private reference to the organization id property.
 */
package com.selsatia.dmr.business

private val OrganizationIdProperty = BusinessOrganization::id
