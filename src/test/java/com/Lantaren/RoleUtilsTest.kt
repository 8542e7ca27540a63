/*
 * Checks each RoleUtils predicate against one fixed list of role strings, which also holds null,
 * an unknown role and the guard role with a trailing space. Each check compares the filtered list,
 * in order, with the roles that predicate should let through.
 */
package com.Lantaren

import org.junit.Assert.assertEquals
import org.junit.Test

class RoleUtilsTest {
    private val guard = "نگهبان"
    private val supervisor = "سرپرست انتظامات"
    private val security = "مدیر انتظامات"
    private val factory = "مدیر کارخانه"
    private val top = "مدیر ارشد"
    private val plain = "کاربر عادی"
    private val allRoles = listOf(plain, guard, supervisor, security, factory, top, null, "مهمان", "نگهبان ")

    private fun passing(check: (String?) -> Boolean) = allRoles.filter(check)

    @Test
    fun eachCheckLetsThroughExactlyItsRoles() {
        // null, the unknown role and the padded guard role all fail, so the roles must match
        // exactly, with no trimming.
        assertEquals(listOf(plain, guard, supervisor, security, factory, top), passing(RoleUtils::isValidRole))
        assertEquals(listOf(guard, supervisor, security, top), passing(RoleUtils::canAccessGuardFeatures))
        assertEquals(listOf(guard, supervisor, security, top), passing(RoleUtils::canAccessCityManagement))
        assertEquals(listOf(factory, top), passing(RoleUtils::canAccessIndustrialFeatures))
        assertEquals(listOf(top), passing(RoleUtils::canAccessManagerReport))
    }
}
