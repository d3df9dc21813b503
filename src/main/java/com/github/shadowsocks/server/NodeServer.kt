/*
 * Loads a node list from a config string that JustServer's transConfig turns into JSON, indexes
 * the nodes by label, and restores the selected node from the label saved in DataStore.
 * parseConfig turns a second config into profiles: it deletes profiles that have no serverId,
 * creates or updates one profile per serverId, and switches to the first profile when the active
 * one has no serverId. changeNode switches to the profile whose serverId matches the node's
 * nodeId, then saves the node's label for the next init. All state lives in this singleton, so
 * getTotalNode and getCurNode return nothing until init has loaded a list.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.just.JustServer
import com.github.shadowsocks.net.NodeConfig
import com.github.shadowsocks.net.NodeConfigInfo
import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson

object NodeServer {

    private var nodes: MutableMap<String, NodeConfigInfo> = HashMap()

    /**
     * Keeps the order of nodelist from the JSON. getTotalNode hands out this same list object, so
     * a caller holding it sees the contents change on a later init.
     */
    private val mNodeList = ArrayList<NodeInfo>()
    /**
     * Maps each label to its node. With duplicate labels, the later node in the list wins, because
     * forEach overwrites the earlier entry.
     */
    private val mNodeCached = HashMap<String, NodeInfo>()

    /**
     * Stays null until init finds the saved label or changeNode runs.
     */
    private var mCurNode: NodeInfo? = null

    /**
     * Any exception from transConfig, Gson or DataStore is caught and printed. Whatever was set
     * before the throw stays set; a Gson failure leaves both lists unchanged, because they are
     * cleared only after fromJson returns.
     */
    fun init(context: Context) {
        try {
            val json = JustServer.getServer().transConfig(
                context,
                "26351587312114356dd2948beea549df429792b5219759d4c9fe320526a7652ef68c07d954c800a986ba1f282637ff9d2bd5257c460009c26c5dabb288a8533e2207c1dd4a66070fccb5a349f9c33f92bd568b788417b8730328913bf241bbdb4633f70de3127b7c5a19db8ae6abdc4c931b279478e9c7c84e00cf3e895ba931a74889db3871f9d3966642646b87ddef81dc720d452baf95b280ae33f135a7de19a77a4d4599b24f704fcd69cdc612a83ed5ed292d921dada074cffdb82f77f53e72eaaa19d4ebd36e7a0736dc7ca9c3c3010da3de621732d59e6582d7f92570cfea74a27d97db0d2ed1c5ef4b6c40364e1cb9f0e9d5c21c5f1db54da21cf4e830db1ffa52e1e55ba4027e86e0d149f3d3589cbec67caadfb1bb67e8fb4921000c30a3972d425b62a39ccafb1addca93ec7acfd6412c7733cffd44331e9094711337fdc4b33c87905a79a38d4a66b55131f4cd709e9c20474489f9598bb2274f61abc8d01e8eaf3ccb5528c0f6a1f9ff622872298f98eb5cf2449a83260098d149ec263489c0f1fca373d5da23939c6e08bc004910af71b7719d862e41730f9254bbe218d593f905e65ce7e7e8eb95c623bbbd3c59b3b99f09fffa29187468b636a76a404cc2ec33fc15953b65823fe4db1b9ac103fd7eab90d9226036058eb5d02abd41352591374460e0034c726e79408308e1f675d3ac51dcdfb09428415999b7aa2efc956e598a561f4f327f2ddae981e5456c0e8231e208f511cdd608b48bd48eebc3eac5025a15f410e5dd3c569861ffa474c4fe2a4eae29b4fc6f71d50182588f614502f8c5f6c6c335cb3903cf22614932d1ac0d2eb64c425955520642e19fed6ac68a974a8247bf8b166481bd92670e60448a42027fab617c6286464ee064eb4a2e0dff07c26fba94e0942479d95ebbbf7b16d71a16306b43d53abccaec4235095693d68a2659d307db920b766f8b6bedd31bacbf87911fd551436c34a231d14c17344cbcea16331a350cdf789e246fe671fba456618333bfe9910940f730ec026c02799255bafc3f214038cbd2aaa063df5a1fc96ec134671a0da97a01415e1ab8288a09c7b204140230e8d18723b7532de205abbe661a7e7cda598a17f36462e29544a35bf4d61c58cb5a95802a045c10a3781f02f6de551e70445660b1a03702eeaf7918e8d6cb000c83fc7ac3f47a728bcad76b5e1ba290239564660b513d98b49bf3f30025d81bfed01737c407b3e3be7c6537ada48b528d30064a424e23b66f8e5275d4e53bd897c80d982c8afbea8cab7a59830d272ab99c47b21e4aede2591274e78f8d851c759a"
            )
            // When transConfig returns exactly this fixed string, init returns before touching the
            // lists or the current node.
            if("00000000000000000000" == json){
                return
            }

            val nodeList = Gson().fromJson<NodeList>(json, NodeList::class.java)
            mNodeList.clear()
            mNodeList.addAll(nodeList.nodelist)

            mNodeCached.clear()
            mNodeList.forEach {
                mNodeCached[it.label] = it
            }

            // The label defaults to "us" when nothing is saved. If no loaded node has that label,
            // mCurNode becomes null, and getCurNode then falls back to the first node.
            val label = DataStore.publicStore.getString("cur.node", "us")
            if (!TextUtils.isEmpty(label)) {
                mCurNode = getNodeByLabel(label!!)
            }

            // A config string saved under "fire_vn" is passed to parseConfig on every init, so the
            // profiles are brought back in line with it.
            val vn = DataStore.publicStore.getString("fire_vn", "")
            if (!TextUtils.isEmpty(vn)){
                parseConfig(context, vn!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getNodeByLabel(label: String): NodeInfo?{
        return mNodeCached[label]
    }

    fun getTotalNode(): List<NodeInfo>{
        return mNodeList
    }

    fun getCurNode(): NodeInfo? {
        // Falls back to the first node without remembering it as the current one
        return mCurNode ?: if (mNodeList.size > 0) mNodeList[0] else null
    }

    /**
     * Empty input, or a transConfig result equal to the fixed string, returns with no changes. The
     * transConfig call sits outside the try, so an exception from it reaches the caller, while
     * parse and profile errors are caught below.
     */
    fun parseConfig(context: Context, confStr: String) {
        if (TextUtils.isEmpty(confStr)) {
            return
        }
        val json = JustServer.getServer().transConfig(context, confStr)
        if("00000000000000000000" == json){
            return
        }

        try {
            nodes.clear()
            val serverConfig = Gson().fromJson(json, NodeConfig::class.java)
            // A null parse result or a missing nodeConfigs list becomes empty, and an empty list
            // returns before any profile is deleted.
            val nodeConfigs: List<NodeConfigInfo> = serverConfig?.nodeConfigs ?: ArrayList()
            if (nodeConfigs.size == 0) {
                return
            }

            // Only profiles with an empty serverId are deleted. Profiles whose serverId no longer
            // appears in the config are kept.
            ProfileManager.getAllProfiles()?.forEach {
                if (TextUtils.isEmpty(it.serverId)) {
                    ProfileManager.delProfile(it.id)
                }
            }

            nodeConfigs.forEach {
                // A profile missing for this serverId is created first. It copies the feature
                // settings of the current main profile, when there is one, and gets its server
                // fields from the update below.
                var profile: Profile? = ProfileManager.getProfileByServer(it.serverId)
                if (profile == null) {
                    profile = Profile()
                    Core.currentProfile?.main?.copyFeatureSettingsTo(profile)
                    ProfileManager.createProfile(profile)
                }
                // Skips the database write when all five fields already match. For example, a
                // change of password alone still leads to updateProfile.
                if (isSameConfig(it, profile)) {
                    return@forEach
                }

                profile.apply {
                    serverId = it.serverId
                    host = it.server
                    remotePort = it.serverPort
                    password = it.password
                    method = it.method
                }
                ProfileManager.updateProfile(profile)
            }

            val profileAll = ProfileManager.getAllProfiles()
            if (profileAll == null || profileAll.isEmpty()) {
                return
            }
            // When the current main profile has an empty or missing serverId, the app switches to
            // the first profile that getAllProfiles returns.
            if (TextUtils.isEmpty(Core.currentProfile?.main?.serverId)) {
                Core.switchProfile(profileAll[0].id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares exactly the five fields that parseConfig writes, so true means the update would
     * change nothing.
     */
    private fun isSameConfig(config: NodeConfigInfo, profile: Profile): Boolean {
        return profile.serverId == config.serverId &&
                profile.host == config.server &&
                profile.remotePort == config.serverPort &&
                profile.password == config.password &&
                profile.method == config.method
    }

    /**
     * When no profile has serverId equal to nodeInfo.nodeId, the running profile stays the same,
     * but the node and its saved label still change.
     */
    fun changeNode(nodeInfo: NodeInfo){
        val profile: Profile? = ProfileManager.getProfileByServer(
            nodeInfo.nodeId
        )

        if (profile != null) {
            Core.switchProfile(profile.id)
        }

        mCurNode = nodeInfo
        DataStore.publicStore.putString("cur.node", nodeInfo.label)
    }
}
