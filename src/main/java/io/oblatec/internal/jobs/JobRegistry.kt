/*
 * Keeps the jobs that an ad unit starts, so that destroying the unit cancels them all.
 */
package io.oblatec.internal.jobs

import kotlinx.coroutines.Job

internal interface JobRegistry {
    fun add(job: Job)

    fun cancelAll()

    class Default : JobRegistry {
        private val jobs = mutableListOf<Job>()

        @Synchronized
        override fun add(job: Job) {
            jobs.removeAll { it.isCompleted }
            jobs.add(job)
        }

        @Synchronized
        override fun cancelAll() {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }
}
