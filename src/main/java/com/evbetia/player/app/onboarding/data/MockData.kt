/*
 * Supplies fixed sample pairing values, pairing each response object with a data object holding
 * the same field values.
 */
package com.evbetia.player.app.onboarding.data

import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse

class MockData {

    companion object {
        /**
         * Same pin code, ttl and empty login URL as pairingData below.
         */
        val pairingDataResponse = PairingDataResponse(
            pinCode = "8E-15-G7",
            ttl = 120000,
            loginUrl = ""
        )

        val pairingData = PairingData(
            pinCode = "8E-15-G7",
            ttl = 120000,
            loginUrl = ""
        )

        /**
         * Status is the lowercase form of StatusType.WAITING_FOR_LOGIN's name, and the empty
         * AdditionalProperties leaves every detail null.
         */
        val pairingStatusResponse = PairingStatusResponse(
            deviceId = "12345",
            status = "waiting_for_login",
            additionalProperties = AdditionalProperties()
        )

        val pairingStatus = PairingStatus(
            deviceId = "12345",
            status = "waiting_for_login",
            additionalProperties = AdditionalProperties()
        )
    }

}
