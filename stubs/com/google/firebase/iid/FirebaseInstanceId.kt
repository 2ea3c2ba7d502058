// Stand-in for Firebase Instance ID (firebase-iid). The real one takes its token from Google's servers
// through Google Play services, neither of which is here: this one makes a random token once per
// process and hands it back as a completed Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
  val token: String
}

class FirebaseInstanceId private constructor() {
  /**
   * Already complete, unlike Firebase's, which may still be pending.
   */
  val instanceId: Task<InstanceIdResult>
    get() = Tasks.forResult(object : InstanceIdResult {
      override val token = TOKEN
    })

  companion object {
    private val TOKEN: String = UUID.randomUUID().toString()
    private val INSTANCE = FirebaseInstanceId()

    @JvmStatic
    fun getInstance(): FirebaseInstanceId = INSTANCE
  }
}
