package com.selsatia.dmr.business

/**
 * Opens the department's cellular talkgroup.
 */
internal fun DepartmentTalkgroupAction(
    onOpenTalkgroup: (String) -> Unit,
    department: BusinessDepartment,
): () -> Unit = {
    onOpenTalkgroup(department.cellularTalkgroupId)
}
