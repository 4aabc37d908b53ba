/*
 * Hilt module building the onboarding stack as app-wide singletons. One OkHttpClient backs both
 * Retrofit, which creates the REST API, and the WebSocket client, and the repository joins those
 * with a DataStore, analytics and the auto-start permission manager. Several providers read
 * process-wide holders such as ActivityInvokerHolder and AndroidAppContext instead of injected
 * values, so those holders must be ready before Hilt first builds them.
 */
package com.evbetia.player.app.onboarding.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.onboarding.ActivityInvokerHolder
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.service.device.DevicePullingService
import com.evbetia.player.app.service.device.IDeviceRepository
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.permissions.AutoStartPermissionManager
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
class OnboardingModule {

    /**
     * The invoker of the onboarding activity; OnboardingActivity.onCreate initializes the holder
     * before anything asks for it.
     */
    @Provides
    @Singleton
    fun provideActivityInvoker(): ActivityInvoker = ActivityInvokerHolder.getInstance()

    /**
     * SupervisorJob stops one failing child coroutine from cancelling its siblings, and
     * Dispatchers.Default keeps the work off the main thread. Nothing here ever cancels the scope.
     */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Reads the activity from ActivityInvokerHolder only when this singleton is first built; later
     * activities are not read again here.
     */
    @Provides
    @Singleton
    fun provideAutoStartPermissionManager(activityInvoker: ActivityInvoker): AutoStartPermissionManager =
        AutoStartPermissionManager(ActivityInvokerHolder.getActivity(), AndroidAppContext.getInstance(), activityInvoker)

    /**
     * Any injection of a plain CoroutineDispatcher gets Main, the UI thread.
     */
    @Provides
    @Singleton
    fun provideCoroutineDispatcher(): CoroutineDispatcher = Dispatchers.Main

    /**
     * Must stay a singleton because DataStore allows only one active instance per file; the file
     * is "onboarding".
     */
    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("onboarding") }

    @Provides
    @Singleton
    fun provideDevicePullingService(iDeviceRepository: IDeviceRepository): DevicePullingService =
        DevicePullingService(iDeviceRepository)

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * Level NONE logs nothing, but the interceptor stays in the chain, so raising the level is
     * enough to see traffic.
     */
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

    /**
     * Retrofit and the WebSocket client share this client, and so share its connection pool and
     * interceptor.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(loggingInterceptor: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

    /**
     * The base URL is the env's signage.backend.onboarding (plain http on old TVs for the test and
     * dev profiles, see AndroidAppContext).
     */
    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(AndroidAppContext.getInstance().onboardingServerUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    /**
     * GsonConverterFactory.create() in provideRetrofit makes its own Gson, so the REST API does
     * not use the instance from provideGson.
     */
    @Provides
    @Singleton
    fun provideOnboardingAPI(retrofit: Retrofit): OnboardingRestAPI = retrofit.create(OnboardingRestAPI::class.java)

    /**
     * Receives the injected Gson and the scope from provideApplicationScope.
     */
    @Provides
    @Singleton
    fun provideOnboardingWebSocket(okHttpClient: OkHttpClient, gson: Gson, scope: CoroutineScope): OnboardingWebSocketClient =
        OnboardingWebSocketClient(okHttpClient, gson, scope)

    @Provides
    @Singleton
    fun provideOnboardingRepository(
        api: OnboardingRestAPI,
        webSocket: OnboardingWebSocketClient,
        dataStore: DataStore<Preferences>,
        analyticsManager: AnalyticsManager,
        autoStartPermissionManager: AutoStartPermissionManager
    ): OnboardingRepository = OnboardingRepository(api, webSocket, dataStore, analyticsManager, autoStartPermissionManager)
}
