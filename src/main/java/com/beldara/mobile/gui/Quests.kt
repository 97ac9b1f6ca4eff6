/*
 * Relays quest-page clicks to native code with the quest id, and pushes the quest list and the
 * current quest back to the page as store dispatches.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity
import org.json.JSONObject

class Quests {
    companion object {
        private var instance: Quests? = null
        @JvmStatic fun getInstance(): Quests {
            if (instance == null) instance = Quests()
            return instance!!
        }
    }

    init {
        instance = this
        QuestsInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // Every event needs a valid JSON payload; getInt throws when value is absent or not
        // numeric.
        val json = JSONObject(jsonData)

        when (event) {
            "click_quest_select" -> {
                clickSelectQuest(json.getInt("value"))
            }
            "click_quest_gps" -> {
                clickGps(json.getInt("value"))
            }
            "click_quest_claim_reward" -> {
                clickClaimReward(json.getInt("value"))
            }
        }
    }

    fun open() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/quests'")
    }

    /**
     * questsJson is inserted unquoted, so it must already be a valid JSON or script literal.
     */
    fun setQuests(questsJson: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('quests/setQuests', $questsJson)")
    }

    fun setCurrentQuest(questJson: String) {
        // Uses the setCurrentQuests action with the raw JSON; clearCurrentQuest sends null to the
        // same action.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('quests/setCurrentQuests', $questJson)")
    }

    fun clearCurrentQuest() {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('quests/setCurrentQuests', null)")
    }

    private external fun QuestsInit()
    private external fun clickSelectQuest(id: Int)
    private external fun clickGps(id: Int)
    private external fun clickClaimReward(id: Int)
}
