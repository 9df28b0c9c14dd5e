/*
 * Shows a two-level settings panel in one RecyclerView. The top level lists the Settings entries,
 * each with an icon and its current choice. A tap on an entry swaps in an adapter for that
 * setting's items. A tap on an item calls the listener registered for the item's type and then
 * returns to the top level, where the new choice shows as the subtitle. Every navigation goes
 * through showList, which sets current, the header and the back button together; show() resets to
 * the top level before making the panel visible.
 */
package site.cymetor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import site.cymetor.databinding.ItemSettingMobileBinding
import site.cymetor.databinding.ViewPlayerSettingsMobileBinding

/**
 * Settings panel of the player (R.layout.player_view). show() lists Settings.list; a tap on a
 * setting lists its items, and a tap on an item hands it to the listener of its type.
 */
class PlayerSettingsMobileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Inflated with attachToParent true, so the panel layout becomes this FrameLayout's child and
     * needs no addView.
     */
    private val binding = ViewPlayerSettingsMobileBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * These listeners are nullable. A tap on an item whose type has no listener still returns to
     * the top list, but nothing is reported.
     */
    private var onQualitySelected: ((Settings.QualityItem) -> Unit)? = null
    private var onAudioSelected: ((Settings.AudioItem) -> Unit)? = null
    private var onSubtitleSelected: ((Settings.SubtitleItem) -> Unit)? = null
    private var onSpeedSelected: ((Settings.SpeedItem) -> Unit)? = null

    // Setting whose items are listed; null while the settings themselves are listed.
    private var current: Settings? = null

    init {
        // The RecyclerView shows no rows until it has a layout manager, so one is set before any
        // adapter is assigned.
        binding.rvSettings.layoutManager = LinearLayoutManager(context)
        // Back always goes to the top level instead of popping a stack. showList only ever gets
        // null or a Settings entry, so there are just two levels.
        binding.btnSettingsBack.setOnClickListener { showList(null) }
        // Close only hides the view. current and the adapter stay as they were until the next
        // show() resets them.
        binding.btnSettingsClose.setOnClickListener { visibility = View.GONE }
    }

    /**
     * Resets to the top level every time, so reopening the panel never lands inside a setting's
     * item list.
     */
    fun show() {
        showList(null)
        visibility = View.VISIBLE
    }

    fun setOnQualitySelected(listener: (Settings.QualityItem) -> Unit) {
        onQualitySelected = listener
    }

    fun setOnAudioSelected(listener: (Settings.AudioItem) -> Unit) {
        onAudioSelected = listener
    }

    fun setOnSubtitleSelected(listener: (Settings.SubtitleItem) -> Unit) {
        onSubtitleSelected = listener
    }

    fun setOnSpeedSelected(listener: (Settings.SpeedItem) -> Unit) {
        onSpeedSelected = listener
    }

    /**
     * Each change of level replaces the whole adapter instead of updating it. This when is used as
     * an expression without else, so it must cover every Settings value; a new value will not
     * compile until it gets a branch here and in onBindViewHolder.
     */
    private fun showList(setting: Settings?) {
        current = setting
        // With no setting, the header shows the fixed top-level title.
        binding.tvSettingsHeader.text = setting?.title ?: "Configurações"
        // INVISIBLE rather than GONE keeps the back button's space in the layout while it is
        // hidden.
        binding.btnSettingsBack.visibility = if (setting == null) View.INVISIBLE else View.VISIBLE
        val items: List<Item> = when (setting) {
            null -> Settings.list
            Settings.Quality -> Settings.QualityItem.list
            Settings.Audio -> Settings.AudioItem.list
            Settings.Subtitle -> Settings.SubtitleItem.list
            Settings.Speed -> Settings.SpeedItem.list
        }
        binding.rvSettings.adapter = SettingsAdapter(items)
    }

    /**
     * A tap on a Settings entry descends and returns early, so the trailing showList(null) runs
     * only for choice items. The return-with-call form compiles because showList returns Unit.
     */
    private fun onItemClick(item: Item) {
        when (item) {
            is Settings -> return showList(item)
            is Settings.QualityItem -> onQualitySelected?.invoke(item)
            is Settings.AudioItem -> onAudioSelected?.invoke(item)
            is Settings.SubtitleItem -> onSubtitleSelected?.invoke(item)
            is Settings.SpeedItem -> onSpeedSelected?.invoke(item)
        }
        // Volta para a lista de configurações, que mostra a nova escolha
        showList(null)
    }

    /**
     * Inner class, so its click listeners can reach onItemClick of the enclosing view.
     */
    private inner class SettingsAdapter(private val items: List<Item>) :
        RecyclerView.Adapter<SettingsAdapter.Holder>() {

        /**
         * The property named item holds the row's view binding, not a data item.
         */
        inner class Holder(val item: ItemSettingMobileBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemSettingMobileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        /**
         * Rows are recycled, so each bind sets every visibility the row uses. ivSettingIsSelected
         * is set in both branches (GONE for settings, VISIBLE or INVISIBLE for choices), so a
         * reused row never keeps a check mark from its earlier use.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            val isSetting = item is Settings
            with(holder.item) {
                ivSettingIcon.visibility = if (isSetting) View.VISIBLE else View.GONE
                ivSettingEnter.visibility = if (isSetting) View.VISIBLE else View.GONE
                tvSettingSubText.visibility = if (isSetting) View.VISIBLE else View.GONE
                when (item) {
                    is Settings -> {
                        tvSettingMainText.text = item.title
                        // Pairs each setting's icon with the text of its current selection.
                        // selected can be null, and then the subtitle is set to an empty string
                        // below.
                        val (icon, choice) = when (item) {
                            Settings.Quality -> R.drawable.ic_quality to Settings.QualityItem.selected?.label
                            Settings.Audio -> R.drawable.ic_audio to Settings.AudioItem.selected?.trackName
                            Settings.Subtitle -> R.drawable.ic_subtitle to Settings.SubtitleItem.selected?.label
                            Settings.Speed -> R.drawable.ic_speed to Settings.SpeedItem.selected?.label
                        }
                        ivSettingIcon.setImageResource(icon)
                        tvSettingSubText.text = choice ?: ""
                        ivSettingIsSelected.visibility = View.GONE
                    }
                    is Settings.QualityItem -> bindChoice(item.label, item.selected)
                    is Settings.AudioItem -> bindChoice(item.trackName, item.selected)
                    is Settings.SubtitleItem -> bindChoice(item.label, item.selected)
                    is Settings.SpeedItem -> bindChoice(item.label, item.selected)
                }
                // The listener is replaced on every bind and captures this position's item, so a
                // recycled row dispatches the item it now shows.
                root.setOnClickListener { onItemClick(item) }
            }
        }

        /**
         * An unselected choice gets INVISIBLE rather than GONE, which keeps the check mark's space
         * so labels line up across rows.
         */
        private fun ItemSettingMobileBinding.bindChoice(label: String, selected: Boolean) {
            tvSettingMainText.text = label
            ivSettingIsSelected.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
