/*
 * Connects a scenario practice session coordinator to the app's recognition lifecycle under a mode
 * keyed by the instance ID. Starting is allowed only while the session state names a current
 * exercise. Start, stop and cancel all forward to the session and ignore the lifecycle ID.
 */
package com.zalvoza.translator.features.scenariopractice.session

import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.AppRecognitionSessionAdapting
import com.zalvoza.translator.services.recognition.AppRecognitionSessionStartDecision
import com.zalvoza.translator.services.recognition.scenarioPractice

class ScenarioPracticeRecognitionLifecycleAdapter(
    instanceID: String,
    private val session: ScenarioPracticeFollowReadingSessionCoordinating,
) : AppRecognitionSessionAdapting {
    override val mode: AppRecognitionMode = AppRecognitionMode.scenarioPractice(instanceID)

    override suspend fun canStartRecognition(): AppRecognitionSessionStartDecision {
        // Reads the state's current value at the moment of the check.
        return if (session.state.value.currentExerciseID == null) {
            AppRecognitionSessionStartDecision.Rejected("No active scenario practice exercise")
        } else {
            AppRecognitionSessionStartDecision.Allowed
        }
    }

    override suspend fun startRecognition(lifecycleID: String): Boolean {
        session.startRecognition()
        // Reports success unconditionally once the session call returns; an exception from it
        // propagates instead.
        return true
    }

    override fun stopRecognition(lifecycleID: String) {
        session.stopRecognition()
    }

    // Cancelling is handled the same way as stopping.
    override fun cancelRecognition(lifecycleID: String) {
        session.stopRecognition()
    }
}
