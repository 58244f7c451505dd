package com.melrorio.xime.settings

/**
 * Orders schemas by name.
 */
class SchemaNameComparator : Comparator<SchemaMeta> {
    /**
     * Natural order of name; compareValues puts a null before any non-null.
     */
    override fun compare(a: SchemaMeta, b: SchemaMeta): Int = compareValues(a.name, b.name)
}
