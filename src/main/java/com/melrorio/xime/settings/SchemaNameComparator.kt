package com.melrorio.xime.settings

import kotlin.comparisons.compareValues

/**
 * Orders schemas by name.
 */
class SchemaNameComparator : Comparator<SchemaMeta> {
    /**
     * Natural order of name; compareValues puts a null before any non-null.
     */
    override fun compare(a: SchemaMeta, b: SchemaMeta): Int = compareValues(a.name, b.name)
}
