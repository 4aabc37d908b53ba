/*
 * A screen for creating or editing one custom API setting. onAttach reads an optional position
 * argument and onCreate builds the view model through the nested factory. onCreateView then
 * selects the model at that position, or a new one, fills the form and hooks up the buttons. Save
 * copies the form into the model and notifies the hosting activity, which must implement
 * ApiSettingsCallback. Test sends a live GET or POST built from the form and prints the outcome.
 */
package com.evbetia.player.app.settings.api.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.evbetia.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.settings.api.list.KeyValueView
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.retrofit.Retrofit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomApiSettingsFragment : Fragment() {
    private lateinit var viewModel: CustomApiSettingsViewModel
    private lateinit var nameEditText: EditText
    private lateinit var urlEditText: EditText
    private lateinit var bodyEditText: EditText
    private lateinit var refreshIntervalEditText: EditText
    private lateinit var propertyKeyEditText: EditText
    private lateinit var eventNameEditText: EditText
    private lateinit var sendEventCheckBox: CheckBox
    /**
     * Null means a new setting is being created. It is set in onAttach from the arguments and read
     * once in onCreateView.
     */
    private var modificationIndex: Int? = null

    companion object {
        /**
         * The bundle key under which newInstance(position) stores the index and onAttach reads it
         * back.
         */
        private const val POSITION_KEY = "API_SETTING_NAME"

        @JvmStatic
        fun newInstance() =
            CustomApiSettingsFragment()

        /**
         * Opens the editor on the setting at this index. The no-argument variant leaves arguments
         * null, so modificationIndex stays null.
         */
        @JvmStatic
        fun newInstance(position: Int) =
            CustomApiSettingsFragment().apply {
                arguments = Bundle().apply {
                    checkNotNull(this)
                    putInt(POSITION_KEY, position)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.api_settings_fragment, container, false)
        // Depends on viewModel from onCreate, which Android runs before onCreateView. It must also
        // run before currentModelCustom is read below.
        viewModel.selectModifiedOrCreate(modificationIndex)
        // The same object is given to KeyValueView and captured by the save lambda, so header
        // edits land directly in this model.
        val currentValue: CustomApiSettingModel = viewModel.currentModelCustom
        initViews(view)
        // The spinner's listener writes requestType straight into the model rather than waiting
        // for save.
        setupRequestMethodSpinner(view, inflater)

        // Key-value list for the request headers
        KeyValueView(
            view,
            R.id.headersRecyclerView,
            R.id.headerKeyEditText,
            R.id.headerValueEditText,
            R.id.addHeaderButton,
            currentValue.headers
        )
        // Must follow initViews, because the lateinit fields are unassigned until then.
        setEditValues(currentValue)
        val button = view!!.findViewById<Button>(R.id.save_button)
        // The host activity must implement ApiSettingsCallback; otherwise the cast in saveSettings
        // and below throws ClassCastException.
        button.setOnClickListener { saveSettings(currentValue) }
        val cancelButton = view.findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener {
            (getActivity() as ApiSettingsCallback).onCancelClicked()
        }
        val testButton = view.findViewById<Button>(R.id.test_button)
        // The result goes into the test_result TextView on this screen. Nothing is saved by
        // testing.
        testButton.setOnClickListener { test(view.findViewById(R.id.test_result)) }
        return view
    }

    /**
     * The URL and body come from the unsaved text fields, while headers and request type come from
     * the model. enqueue runs the request asynchronously and reports to the callback.
     */
    private fun test(testResultView: TextView?) {
        val apiInterface = Retrofit.getApiInterface()
        val url = urlEditText.text.toString()
        val gson = Gson()
        val requestType = viewModel.currentModelCustom.requestType
        val callback = object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val code = response.code()
                val message = response.message()
                val jsonBody = response.body()
                val raw = response.raw()
                // Produces text like "200 : OK", then the parsed JSON body, then the raw OkHttp
                // response. For non-2xx codes Retrofit gives a null body, which prints as "null".
                testResultView?.text = "$code : $message \n $jsonBody \n $raw"
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                testResultView?.text = t.toString()
            }
        }
        // Any other request type, including null, sends nothing and leaves the result view
        // unchanged.
        if (requestType == "GET") {
            apiInterface.genericGetRequest(
                url,
                viewModel.currentModelCustom.headers.toMap()
            ).enqueue(callback)
        } else if (requestType == "POST") {
            // The body is parsed into generic maps and lists so Gson can serialize it back as
            // JSON. Malformed input shows the exception and returns before any request is made.
            val body = try {
                gson.fromJson<Any>(bodyEditText.text.toString(), Any::class.java)
            } catch (e: JsonSyntaxException) {
                testResultView?.text = e.toString()
                return
            }
            apiInterface.genericPostRequest(
                url,
                body,
                viewModel.currentModelCustom.headers.toMap()
            ).enqueue(callback)
        }
    }

    /**
     * Copies the form into the model, saves it, and then notifies the activity. Headers and
     * requestType are already in the model. If the refresh interval text does not parse as an
     * Int, the field shows an error and nothing is saved.
     */
    private fun saveSettings(currentValue: CustomApiSettingModel) {
        currentValue.name = nameEditText.text.toString()
        currentValue.url = urlEditText.text.toString()
        currentValue.body = bodyEditText.text.toString()
        // For example, "30" becomes 30, while "" or "1.5" gives null, shows the error and returns.
        // Name, url and body were already written into the model above, though save is not called.
        currentValue.refreshInterval = refreshIntervalEditText.text.toString().toIntOrNull() ?: run {
            refreshIntervalEditText.error = "Enter a whole number"
            return
        }
        currentValue.propertyKey = propertyKeyEditText.text.toString()
        currentValue.eventName = eventNameEditText.text.toString()
        currentValue.sendEventOnResponse = sendEventCheckBox.isChecked
        // Persists before notifying the activity, so the activity acts on stored data.
        viewModel.save()
        (getActivity() as ApiSettingsCallback).onSaveClicked()
    }

    private fun setEditValues(currentValue: CustomApiSettingModel) {
        nameEditText.setText(currentValue.name)
        urlEditText.setText(currentValue.url)
        bodyEditText.setText(currentValue.body)
        // Written as decimal text so that saveSettings can parse it back with toIntOrNull.
        refreshIntervalEditText.setText(currentValue.refreshInterval.toString())
        propertyKeyEditText.setText(currentValue.propertyKey)
        sendEventCheckBox.isChecked = currentValue.sendEventOnResponse
        eventNameEditText.setText(currentValue.eventName)
    }

    private fun initViews(view: View) {
        nameEditText = view.findViewById(R.id.name)
        urlEditText = view.findViewById(R.id.url)
        bodyEditText = view.findViewById(R.id.requestBodyEditText)
        refreshIntervalEditText = view.findViewById(R.id.refreshIntervalEditText)
        propertyKeyEditText = view.findViewById(R.id.propertyKey)
        sendEventCheckBox = view.findViewById(R.id.sendEventCheckBox)
        eventNameEditText = view.findViewById(R.id.eventNameEditText)
    }

    private fun setupRequestMethodSpinner(view: View, inflater: LayoutInflater) {
        val requestTypeSpinner = view.findViewById<Spinner>(R.id.requestTypeSpinner)
        val adapter = ArrayAdapter.createFromResource(
            inflater.context,
            R.array.requestTypesArray, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requestTypeSpinner.adapter = adapter
        requestTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Stores the entry string as shown. test() compares it with "GET" and "POST", so
                // requestTypesArray entries must match those exactly.
                viewModel.currentModelCustom.requestType = parent?.getItemAtPosition(position) as String?
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Index 1 is used for "POST" and index 0 for anything else, including null, so the order
        // of requestTypesArray must match this.
        if (viewModel.currentModelCustom.requestType == "POST") {
            requestTypeSpinner.setSelection(1)
        } else {
            requestTypeSpinner.setSelection(0)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The key is read only when present, so a missing key keeps null rather than getInt's
        // default of 0.
        if (getArguments() != null) {
            if (requireArguments().containsKey(POSITION_KEY)) {
                modificationIndex = requireArguments().getInt(POSITION_KEY)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppContext.getInstance().envConf.preferences
        val factory: ViewModelProvider.Factory = ApiSettingsViewModelFactory(preferences)
        // Scoped to this fragment, so the same view model and its current model survive
        // configuration changes.
        viewModel = ViewModelProvider(this, factory).get(CustomApiSettingsViewModel::class.java)
    }

    class ApiSettingsViewModelFactory(val propertyStore: IPropertyStore) :
        ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a CustomApiSettingsViewModel backed by the given
         * property store. The unchecked cast is valid only when that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CustomApiSettingsViewModel(
                CustomApiSettingsRepository(propertyStore)
            ) as T
        }
    }

}
