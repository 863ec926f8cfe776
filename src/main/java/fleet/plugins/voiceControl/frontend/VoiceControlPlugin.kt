/*
 * Plugin entry point; loading it only registers the voice button worker.
 */
package fleet.plugins.voiceControl.frontend

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin

class VoiceControlPlugin : Plugin {
    override fun load(scope: ContributionScope) = scope.registerVoiceButtonWorker()
}
