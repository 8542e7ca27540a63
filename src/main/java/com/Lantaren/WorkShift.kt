/*
 * Defines three work shifts, each with a display label. allShifts keeps declaration order, so the
 * label list runs from SHIFT_1 to SHIFT_3.
 */
package com.Lantaren

enum class WorkShift(val displayName: String) {
    SHIFT_1("شیفت ۱"),
    SHIFT_2("شیفت ۲"),
    SHIFT_3("شیفت ۳")
    ;

    // متدی برای گرفتن لیست تمام نام‌های نمایشی
    companion object {
        fun allShifts(): List<WorkShift> = values().toList()
        fun allDisplayNames(): List<String> = allShifts().map { it.displayName }
    }
}

// نام نمایشی همه شیفت‌ها برای منوهای انتخاب شیفت
val workShifts: List<String> = WorkShift.allDisplayNames()
