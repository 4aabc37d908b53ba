/*
 * Supplies PairingScreenViewModel objects. It stores providers for the onboarding repository and a
 * coroutine dispatcher, and each get() resolves both and passes them to the view model constructor
 * through newInstance. No instance is kept, so every get() returns a new view model.
 */
package com.evbetia.player.app.onboarding.viewmodel;

import com.evbetia.player.app.onboarding.repo.OnboardingRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PairingScreenViewModel_Factory implements Factory<PairingScreenViewModel> {
  private final Provider<OnboardingRepository> repositoryProvider;

  // The dispatcher is chosen by the code that builds this factory; the view model only receives it
  // as a constructor argument.
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public PairingScreenViewModel_Factory(Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public PairingScreenViewModel get() {
    // The repository is resolved before the dispatcher, and both providers are queried afresh on
    // each call.
    return newInstance(repositoryProvider.get(), dispatcherProvider.get());
  }

  public static PairingScreenViewModel_Factory create(
      Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new PairingScreenViewModel_Factory(repositoryProvider, dispatcherProvider);
  }

  public static PairingScreenViewModel newInstance(OnboardingRepository repository,
      CoroutineDispatcher dispatcher) {
    return new PairingScreenViewModel(repository, dispatcher);
  }
}
