/*
 * Supplies LoadingScreenViewModel objects. It keeps providers for the onboarding repository and a
 * coroutine dispatcher, and each get() resolves both and calls the view model constructor through
 * newInstance. Nothing is cached here, so each get() yields a new view model.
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
public final class LoadingScreenViewModel_Factory implements Factory<LoadingScreenViewModel> {
  private final Provider<OnboardingRepository> repositoryProvider;

  // Which dispatcher is supplied is decided by the code that builds this factory; it reaches the
  // view model only as a constructor argument.
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public LoadingScreenViewModel_Factory(Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LoadingScreenViewModel get() {
    // The repository provider is called first, then the dispatcher provider, and both are resolved
    // again on every call.
    return newInstance(repositoryProvider.get(), dispatcherProvider.get());
  }

  public static LoadingScreenViewModel_Factory create(
      Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new LoadingScreenViewModel_Factory(repositoryProvider, dispatcherProvider);
  }

  public static LoadingScreenViewModel newInstance(OnboardingRepository repository,
      CoroutineDispatcher dispatcher) {
    return new LoadingScreenViewModel(repository, dispatcher);
  }
}
