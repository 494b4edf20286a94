/*
 * Runs a task on a worker thread and holds that thread until the subclass reports a result, which
 * is then handed to the callback on the main thread. Subclasses start their work in startTask and
 * must call onComplete, or run blocks forever.
 */
package com.callalin.core_ktx.core.utils.concurrent

import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.constant.NXPLogFeature
import com.callalin.core_ktx.core.log.model.DefaultCategory
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * T - 작업 완료 후 결과를 전달받을 callback
 * R - 돌려받을 데이터
 */
internal abstract class NXPSerialTask<T, R> internal constructor(private val callback: T) : Runnable {

    private val countDownLatch : CountDownLatch = CountDownLatch(1)

    /**
     * 쓰레드에서 실행
     */
    abstract fun startTask()

    /**
     * 메인에서 실행
     */
    abstract fun dispatchResult(callback: T, result: R)

    /**
     * 작업이 완료되었음
     */
    fun onComplete(result: R) {
        // The launch is not awaited, so run may return before the callback executes.
        MainScope().launch {
            dispatchResult(callback, result)
        }
        countDownLatch.countDown()
    }

    override fun run() {
        try {
            startTask()
            countDownLatch.await()
        } catch (exception: Exception) {
            ToyLog.e(DefaultCategory.COMMON,
                "SerialTask exception [" + exception.localizedMessage + "]",
                mapOf(NXPLogFeature.StackTrace to exception.stackTrace.joinToString())
            )
        }
    }
}
