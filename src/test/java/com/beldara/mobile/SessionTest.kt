/*
 * Checks how the game session follows the network. It checks which network the process is bound
 * to, when the engine is told to rebind its socket or that the network is lost, and whether the
 * Wi-Fi lock and a foreground service keep a live session going in the background. JUnit builds a
 * new instance for each test, so init gives Robolectric's two default networks their transports,
 * internet capability and addresses before each test's driver starts. Network events are replayed
 * by calling every registered callback, and since narrows the engine log to rebind and onSession
 * calls.
 */
package com.beldara.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.beldara.EngineCalls
import com.beldara.GameDriver
import com.beldara.mobile.core.GameSessionService
import com.beldara.mobile.core.Samp
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Robolectric's default networks: netId 0 is the active mobile one, netId 1 is Wi-Fi.
    private val mobile = cm.allNetworks.single { shadowOf(it).netId == 0 }
    private val wifi = cm.allNetworks.single { shadowOf(it).netId == 1 }

    private fun network(net: Network, wifiTransport: Boolean, address: String) {
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (wifiTransport) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).setLinkProperties(net, links(address))
    }

    /**
     * A single link address with a /24 prefix; the checks compare only the address.
     */
    private fun links(address: String) = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(address), 24)) }

    /**
     * Iterates over a copy of the callback list, so a callback that changes registrations does not
     * disturb the loop.
     */
    private fun lose(net: Network) = shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(net) }

    private fun wifiLock(samp: Samp) =
        Samp::class.java.getDeclaredField("wifiLock").apply { isAccessible = true }.get(samp) as WifiManager.WifiLock

    /**
     * The mark comes from the caller and the block runs first. Reusing one mark across steps makes
     * each result include the calls of all earlier steps.
     */
    private fun GameDriver.since(mark: Long, block: () -> Unit): List<String> {
        block()
        return EngineCalls.since(mark).filter { it.startsWith("rebind") || it.startsWith("onSession") }
    }

    init {
        network(mobile, false, "192.0.2.10")
        network(wifi, true, "198.51.100.20")
    }

    @Test
    fun sessionNetworkIsPinnedAdoptedAndKeptInTheBackground() {
        GameDriver().use { game ->
            assertEquals(mobile, cm.boundNetworkForProcess)
            assertTrue(wifiLock(game.activity).isHeld)

            // The session's address comes back on Wi-Fi: the session moves there without reconnecting.
            shadowOf(cm).setLinkProperties(wifi, links("192.0.2.10"))
            // The lost network's address is now present on Wi-Fi, so the engine gets one rebind
            // with that network's handle and no loss.
            val calls = game.since(EngineCalls.mark()) { lose(mobile) }
            assertEquals(listOf("rebindSessionSocket ${wifi.networkHandle}"), calls)
            assertEquals(wifi, cm.boundNetworkForProcess)

            // In the background a live session keeps the lock and runs the foreground service.
            game.controller.pause()
            // Pausing with a live session starts GameSessionService, and resuming stops it.
            assertEquals(GameSessionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertTrue(wifiLock(game.activity).isHeld)
            game.controller.resume()
            assertEquals(GameSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Started on its own, the service posts a foreground notification whose title is
            // checked.
            val service = Robolectric.buildService(GameSessionService::class.java).create().startCommand(0, 1).get()
            assertEquals("Игровая сессия", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        }
    }

    @Test
    fun sameTransportWithNewAddressesReconnectsAtOnce() {
        GameDriver().use { game ->
            val calls = game.since(EngineCalls.mark()) {
                lose(mobile)
                val replacement = ShadowNetwork.newInstance(7)
                network(replacement, false, "203.0.113.30")
                shadowOf(cm).networkCallbacks.toList().forEach { it.onLinkPropertiesChanged(replacement, links("203.0.113.30")) }
            }
            assertEquals(listOf("onSessionNetworkLost"), calls)
        }
    }

    @Test
    fun noReplacementReconnectsWhenTheGraceWindowEnds() {
        GameDriver().use { game ->
            val mark = EngineCalls.mark()
            // Losing a network that is not the session's changes nothing.
            assertEquals(emptyList<String>(), game.since(mark) { lose(wifi) })
            // 7.9 s after losing the session's network, nothing has been reported yet.
            assertEquals(emptyList<String>(), game.since(mark) { lose(mobile); game.idle(7_900) })
            // All earlier steps produced nothing under the same mark, so this single call comes
            // from these last 200 ms. The grace window therefore ends between 7.9 and 8.1 s after
            // the loss.
            assertEquals(listOf("onSessionNetworkLost"), game.since(mark) { game.idle(200) })

            // With no session left, the background drops the lock and starts no service.
            game.controller.pause()
            // Once the loss has been reported there is no session, so pausing releases the lock
            // and starts no service.
            assertFalse(wifiLock(game.activity).isHeld)
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}
