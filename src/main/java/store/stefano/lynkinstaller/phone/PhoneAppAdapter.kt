/*
 * Binds PhoneAppUiState rows into RecyclerView item views that show a title, a category or status
 * line, an action button and an icon. Each bind first shows a first-letter placeholder. A
 * background thread then fetches the real icon through PhoneCatalogApi.loadIcon and posts it back
 * to the main thread. Taps on the row or the button reach onInstallClick only while that row's
 * action is enabled.
 */
package store.stefano.lynkinstaller.phone

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import store.stefano.lynkinstaller.databinding.ItemPhoneAppBinding

class PhoneAppAdapter(
    private val api: PhoneCatalogApi,
    private val onInstallClick: (PhoneApp) -> Unit
) : ListAdapter<PhoneAppUiState, PhoneAppAdapter.Holder>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPhoneAppBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class Holder(
        private val binding: ItemPhoneAppBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PhoneAppUiState) {
            val app = item.app
            binding.appTitle.text = app.title
            // When the catalog category is blank, the status text fills the category line as well.
            binding.appCategory.text = app.category.ifBlank { item.status }
            binding.appStatus.text = item.status
            binding.installButton.text = item.action
            binding.installButton.isEnabled = item.actionEnabled
            // For example, the title "maps" shows "M", and an empty title shows "?".
            binding.appIconFallback.text = app.title.firstOrNull()?.uppercase() ?: "?"
            // Resetting to the fallback first stops a recycled holder from showing the previous
            // app's icon while the new one loads.
            binding.appIcon.setImageDrawable(null)
            binding.appIcon.isVisible = false
            binding.appIconFallback.isVisible = true
            binding.installButton.setOnClickListener {
                if (item.actionEnabled) {
                    onInstallClick(item.app)
                }
            }
            binding.root.setOnClickListener {
                if (item.actionEnabled) {
                    onInstallClick(item.app)
                }
            }
            val appId = app.id
            // Each bind starts its own thread so that loadIcon runs off the main thread. The
            // result goes through post because views may only be changed on the UI thread.
            Thread {
                val icon = api.loadIcon(item.app)
                binding.root.post {
                    // Only apply the icon if this holder still shows the same app
                    if (
                        bindingAdapterPosition != RecyclerView.NO_POSITION &&
                        currentList[bindingAdapterPosition].app.id == appId &&
                        icon != null
                    ) {
                        binding.appIcon.setImageDrawable(icon)
                        binding.appIcon.isVisible = true
                        binding.appIconFallback.isVisible = false
                    }
                }
            }
                .apply {
                    name = "PhoneIcon-$appId"
                    start()
                }
        }
    }

    /**
     * Rows are matched by app id, and data class equality compares app, status, action and
     * actionEnabled. A change in any of these rebinds the row and starts a new icon load.
     */
    private object Diff : DiffUtil.ItemCallback<PhoneAppUiState>() {
        override fun areItemsTheSame(oldItem: PhoneAppUiState, newItem: PhoneAppUiState): Boolean {
            return oldItem.app.id == newItem.app.id
        }

        override fun areContentsTheSame(oldItem: PhoneAppUiState, newItem: PhoneAppUiState): Boolean {
            return oldItem == newItem
        }
    }
}
