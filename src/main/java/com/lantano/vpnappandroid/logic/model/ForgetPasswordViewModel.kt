package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ForgetPasswordViewModel : BaseViewModel() {

    /**
     * A null dataRepository or a failed request emits null to observers, so they must handle a null
     * value.
     */
    fun forgetPassword(email: String):LiveData<JSONObject?>{
        return liveData {
            withContext(Dispatchers.IO){
                val result = dataRepository?.forgotPassword(email)
                println("Forget Password Result is $result")
                emit(result)
            }
        }
    }
}
