/*
 * Gives PairingScreenViewModel a no-argument form that passes a new MockOnboardingRepository and
 * Dispatchers.Main.
 */
package com.evbetia.player.app.onboarding.viewmodel.mock

import com.evbetia.player.app.onboarding.repo.mock.MockOnboardingRepository
import com.evbetia.player.app.onboarding.viewmodel.PairingScreenViewModel
import kotlinx.coroutines.Dispatchers

class MockPairingScreenViewModel : PairingScreenViewModel(MockOnboardingRepository(), Dispatchers.Main)
