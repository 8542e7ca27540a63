package com.Lantaren

import kotlinx.coroutines.delay

// ✅ نمایش پیام موفقیت و reset آن پس از ۳ ثانیه.
//    delay در بدنه suspend اجرا می‌شود تا UI thread بلاک نشود.
class SendPendingScansMessageReset(private val viewModel: QrScannerViewModel) {
    suspend operator fun invoke() {
        viewModel.successMessage.value = "✅ هیچ داده‌ی ذخیره شده‌ای برای ارسال وجود ندارد."
        // If cancelled during this 3000 ms delay, the message is never cleared.
        delay(3000)
        viewModel.successMessage.value = null
    }
}
