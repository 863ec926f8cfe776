// Stand-in for the host editor's icon set: each icon is a placeholder image and a word.
package fleet.frontend.icons

class IconKey(val path: String, val label: String)

object IconKeys {
    object Air {
        val voiceCommand = IconKey("icons/voiceCommand.png", "Voice")
    }
}
