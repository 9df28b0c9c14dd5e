package site.cymetor.ui

import android.content.Context
import android.util.AttributeSet
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView

/**
 * The PlayerView of R.layout.player_view. Its controls come from app:controller_layout_id
 * (R.layout.player_controller), and PlayerExo reads them through [controller].
 */
class PlayerMobileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr) {
    val controller: PlayerControlView = findViewById(androidx.media3.ui.R.id.exo_controller)
}
