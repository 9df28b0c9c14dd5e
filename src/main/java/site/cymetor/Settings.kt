/*
 * Defines a settings menu of four categories, Quality, Audio, Subtitle and Speed, each paired with
 * an option type. Each option type's companion holds the current options and finds the chosen one.
 * Audio, quality and subtitle options are replaced by assigning a new list, while speed options
 * are fixed. Selection is a mutable flag on each option.
 */
package site.cymetor

sealed class Settings(val title: String) : Item {
    companion object {
        val list: List<Settings> by lazy {
            // Built on first access, so the four objects already exist when listed. This order is
            // the order callers receive.
            listOf(Quality, Audio, Subtitle, Speed)
        }
    }

    object Audio : Settings("Áudio")
    data class AudioItem(val trackName: String, val trackLang: String) : Item {
        /**
         * Declared outside the constructor, so the data class's equals, hashCode and copy ignore
         * it.
         */
        var selected = false

        companion object {
            var list : List<AudioItem> = emptyList()
            /**
             * Returns the earliest flagged item if several are flagged, and null when none is
             * flagged or the list is empty.
             */
            val selected get() = list.firstOrNull { it.selected }
        }
    }

    object Quality : Settings("Qualidade")
    sealed class QualityItem(val index: Int, val height: Int, val label: String) : Item {
        var selected = false

        /**
         * The label comes from the height, so height 720 gives "720p".
         */
        data class Track(val trackIndex: Int, val trackHeight: Int) : QualityItem(trackIndex, trackHeight, "${trackHeight}p")
        /**
         * Uses index -1 and height 0, and its label is not in the height-based form.
         */
        object Auto : QualityItem(-1, 0, "Automático")

        companion object {
            var list : List<QualityItem> = emptyList()
            val selected get() = list.firstOrNull { it.selected }
        }
    }

    object Speed : Settings("Velocidade")
    data class SpeedItem(val label: String, val speed: Float) : Item {
        var selected = false

        companion object {
            /**
             * Built once, so selected flags on these shared items persist for the life of the
             * process.
             */
            val list : List<SpeedItem> by lazy {
                listOf(
                    SpeedItem("0.5x", 0.5f),
                    SpeedItem("0.75x", 0.75f),
                    SpeedItem("Normal", 1.0f),
                    SpeedItem("1.25x", 1.25f),
                    SpeedItem("1.5x", 1.5f),
                    SpeedItem("2.0x", 2.0f)
                )
            }

            val selected get() = list.firstOrNull { it.selected }
        }
    }

    object Subtitle : Settings("Legendas")
    sealed class SubtitleItem(val label: String) : Item {
        var selected = false

        object Off : SubtitleItem("Desativado")
        data class Track(
            val trackLabel: String,
            val trackIndex: Int,
            val groupIndex: Int,
        ) : SubtitleItem(trackLabel)

        companion object {
            var list : List<SubtitleItem> = emptyList()
            val selected get() = list.firstOrNull { it.selected }
        }
    }
}
