/*
 * Shows the saved custom API settings as a list with add, edit and delete actions. onCreate builds
 * CustomSettingsListViewModel from the app's preference store, which must happen before
 * onCreateView reads the ViewModel's list. The adapter gets that list plus callbacks; add and edit
 * go to the host activity, and delete asks for confirmation first. Each value posted to
 * settingsList redraws the whole RecyclerView.
 */
package com.evbetia.player.app.settings.api.list

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository
import com.evbetia.player.app.settings.api.ApiSettingsCallback
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingListFragment : Fragment() {
    private lateinit var viewModel: CustomSettingsListViewModel

    companion object {
        fun newInstance() = CustomApiSettingListFragment()
    }

    /**
     * Ignores modelClass and always builds a CustomSettingsListViewModel over a repository on the
     * given store, so it serves only that ViewModel class.
     */
    class ApiSettingsViewModelFactory(val propertyStore: IPropertyStore) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CustomSettingsListViewModel(CustomApiSettingsRepository(propertyStore)) as T
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.api_settings_list_fragment, container, false)
        // The host activity must implement ApiSettingsCallback, and any other host fails the cast
        // with ClassCastException on click.
        view.findViewById<Button>(R.id.add_button).setOnClickListener {
            (activity as ApiSettingsCallback).onAddClicked()
        }

        // setup recycler view
        val rvList = view.findViewById<RecyclerView>(R.id.apiListRecyclerView)
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The settings list is read once here and must be non-null. The adapter keeps that list,
        // and the observer below only asks it to rebind.
        val rvAdapter = CustomApiSettingsListAdapter(
            viewModel.settingsList.value!!.settingsList,
            { position: Int -> (activity as ApiSettingsCallback).onModifyClicked(position) },
            { position: Int -> showConfirmDeletDialog(position) }
        )
        rvList.adapter = rvAdapter
        viewModel.settingsList.observe(viewLifecycleOwner) {
            rvList.adapter?.notifyDataSetChanged()
        }
        return view
    }

    /**
     * Deletion happens only on Yes; No just dismisses the dialog.
     */
    private fun showConfirmDeletDialog(position: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle("Are you sure?")
            .setPositiveButton("Yes") { _, _ ->
                viewModel.delete(position)
            }
            .setNegativeButton("No", null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppContext.getInstance().envConf.preferences
        val factory = ApiSettingsViewModelFactory(preferences)
        // The ViewModel is scoped to this fragment, so it survives rotation, while each new
        // fragment from newInstance gets a fresh one that rereads the repository.
        viewModel = ViewModelProvider(this, factory)[CustomSettingsListViewModel::class.java]
    }
}
