/*
 * Declares a JobService that the system drives through onStartJob and onStopJob with the job's
 * parameters.
 */
package com.lantano.vpnappandroid.logic

import android.app.job.JobParameters
import android.app.job.JobService

class StatusCheckJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        TODO("Not yet implemented")
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        TODO("Not yet implemented")
    }

}
