/*
 * Base classes of the use cases: invoking one runs its execute on the dispatcher it was given.
 */
package io.oblatec.internal.usecase

import io.oblatec.internal.result.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

abstract class ResultNoParamUseCase<R>(private val dispatcher: CoroutineDispatcher) {
    abstract suspend fun execute(): Result<R, Throwable>

    suspend operator fun invoke(): Result<R, Throwable> = withContext(dispatcher) { execute() }
}

abstract class ResultParamUseCase<R, E, P>(private val dispatcher: CoroutineDispatcher) {
    abstract suspend fun execute(params: P): Result<R, E>

    suspend operator fun invoke(params: P): Result<R, E> = withContext(dispatcher) { execute(params) }
}
