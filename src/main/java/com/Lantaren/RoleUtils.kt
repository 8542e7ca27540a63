/*
 * Role checks keyed on exact Persian role strings: a fixed set of six valid roles, plus
 * per-feature predicates that compare a possibly null role against the roles allowed for that
 * feature.
 */
package com.Lantaren

object RoleUtils {
    /**
     * Matching is exact string equality, so extra spaces or a different Unicode form of a name
     * will not match.
     */
    private val VALID_ROLES = setOf(
        "کاربر عادی",
        "نگهبان",
        "سرپرست انتظامات",
        "مدیر انتظامات",
        "مدیر کارخانه",
        "مدیر ارشد"
    )

    fun isValidRole(role: String?): Boolean {
        return role != null && VALID_ROLES.contains(role)
    }

    /**
     * The first and fourth roles in the valid set are not accepted here; null fails because it
     * equals none of the names.
     */
    fun canAccessGuardFeatures(userRole: String?): Boolean {
        return userRole == "نگهبان" || 
               userRole == "سرپرست انتظامات" || 
               userRole == "مدیر انتظامات" || 
               userRole == "مدیر ارشد"
    }

    /**
     * Accepts exactly the same four roles as canAccessGuardFeatures.
     */
    fun canAccessCityManagement(userRole: String?): Boolean {
        return userRole == "نگهبان" || 
               userRole == "سرپرست انتظامات" || 
               userRole == "مدیر انتظامات" || 
               userRole == "مدیر ارشد"
    }

    fun canAccessIndustrialFeatures(userRole: String?): Boolean {
        return userRole == "مدیر کارخانه" || 
               userRole == "مدیر ارشد"
    }

    /**
     * Only the last role in the valid set passes.
     */
    fun canAccessManagerReport(userRole: String?): Boolean {
        return userRole == "مدیر ارشد"
    }

    /**
     * Role names are already Persian display text; a null or unknown role shows as unknown.
     */
    fun getRoleDisplayName(userRole: String?): String {
        // The !! cannot throw, because isValidRole is true only for a non-null role.
        return if (isValidRole(userRole)) userRole!! else "نقش نامشخص"
    }
}
