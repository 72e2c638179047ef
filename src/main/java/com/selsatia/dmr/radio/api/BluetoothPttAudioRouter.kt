/*
 * Tracks one connected Bluetooth endpoint, its audio route and its PTT button, and turns each
 * event into a list of commands for the caller to carry out. Every public method is synchronized
 * and replaces the immutable state as a whole, so a snapshot is always consistent. A refused route
 * or PTT request changes only the diagnostic code and returns no commands.
 */
package com.selsatia.dmr.radio.api

class BluetoothPttAudioRouter {
    private var state = BluetoothPttAudioState()

    @Synchronized fun snapshot(): BluetoothPttAudioState = state

    @Synchronized
    fun connect(
        endpoint: BluetoothAudioEndpoint,
        preferFullDuplex: Boolean = true,
    ): List<BluetoothPttAudioCommand> {
        val commands = ArrayList<BluetoothPttAudioCommand>()
        // Switching endpoints, or reconnecting the same one mid-press, first releases PTT and
        // falls back to device audio.
        if (state.endpoint?.endpointId != endpoint.endpointId || state.pttPressed) {
            commands += disconnectInternal(reason = "BLUETOOTH_ENDPOINT_REPLACED")
        }
        // Example: input and output with preferFullDuplex false gives BLUETOOTH_OUTPUT, and input
        // only gives DEVICE.
        val route = when {
            preferFullDuplex && endpoint.supportsAudioInput && endpoint.supportsAudioOutput ->
                BluetoothAudioRoute.BLUETOOTH_FULL_DUPLEX
            endpoint.supportsAudioOutput -> BluetoothAudioRoute.BLUETOOTH_OUTPUT
            else -> BluetoothAudioRoute.DEVICE
        }
        // Read after any disconnect above, so the DEVICE command below is not sent twice.
        val previousRoute = state.route
        // Fresh state: pttPressed is false, and PTT input follows the endpoint's button
        // capability.
        state = BluetoothPttAudioState(
            endpoint = endpoint,
            route = route,
            pttInputEnabled = endpoint.supportsPttButton,
            lastDiagnosticCode = if (route == BluetoothAudioRoute.DEVICE) {
                "BLUETOOTH_AUDIO_UNSUPPORTED"
            } else {
                null
            },
        )
        if (route != BluetoothAudioRoute.DEVICE) {
            commands += BluetoothPttAudioCommand.RouteAudio(route, endpoint.endpointId)
        } else if (previousRoute != BluetoothAudioRoute.DEVICE) {
            commands += BluetoothPttAudioCommand.RouteAudio(BluetoothAudioRoute.DEVICE)
        }
        return commands
    }

    @Synchronized
    fun selectRoute(route: BluetoothAudioRoute): List<BluetoothPttAudioCommand> {
        val endpoint = state.endpoint
        // DEVICE is always available, even with no endpoint, while Bluetooth routes need an
        // endpoint with the matching capability.
        val supported = when (route) {
            BluetoothAudioRoute.DEVICE -> true
            BluetoothAudioRoute.BLUETOOTH_OUTPUT -> endpoint?.supportsAudioOutput == true
            BluetoothAudioRoute.BLUETOOTH_FULL_DUPLEX ->
                endpoint?.supportsAudioInput == true && endpoint.supportsAudioOutput
        }
        if (!supported) {
            state = state.copy(lastDiagnosticCode = "BLUETOOTH_ROUTE_UNAVAILABLE")
            return emptyList()
        }
        // Reselecting the current route emits nothing and keeps any earlier diagnostic code.
        if (state.route == route) return emptyList()
        state = state.copy(route = route, lastDiagnosticCode = null)
        // The endpoint id is sent only for Bluetooth routes, and DEVICE carries null.
        return listOf(
            BluetoothPttAudioCommand.RouteAudio(
                route = route,
                endpointId = endpoint?.endpointId.takeIf { route != BluetoothAudioRoute.DEVICE },
            ),
        )
    }

    @Synchronized
    fun setPttInputEnabled(enabled: Boolean): List<BluetoothPttAudioCommand> {
        val supported = state.endpoint?.supportsPttButton == true
        // Disabling is always allowed, but enabling needs a button-capable endpoint.
        if (enabled && !supported) {
            state = state.copy(lastDiagnosticCode = "BLUETOOTH_PTT_UNAVAILABLE")
            return emptyList()
        }
        // A no-op request keeps the existing diagnostic code.
        if (state.pttInputEnabled == enabled) return emptyList()
        val commands = ArrayList<BluetoothPttAudioCommand>()
        // Disabling mid-press emits a release so no press is left without its release.
        if (!enabled && state.pttPressed) commands += BluetoothPttAudioCommand.PttEdge(false)
        state = state.copy(pttInputEnabled = enabled, pttPressed = false, lastDiagnosticCode = null)
        return commands
    }

    @Synchronized
    fun onPttButton(pressed: Boolean): List<BluetoothPttAudioCommand> {
        // Presses while input is disabled or nothing is connected are dropped and flagged.
        if (!state.pttInputEnabled || state.endpoint == null) {
            state = state.copy(lastDiagnosticCode = "BLUETOOTH_PTT_IGNORED")
            return emptyList()
        }
        // Repeated edges, such as two presses in a row, collapse, so emitted edges alternate
        // between press and release.
        if (state.pttPressed == pressed) return emptyList()
        state = state.copy(pttPressed = pressed, lastDiagnosticCode = null)
        return listOf(BluetoothPttAudioCommand.PttEdge(pressed))
    }

    /**
     * Ignores a disconnect for an endpoint that is no longer the current one.
     */
    @Synchronized
    fun disconnect(endpointId: String): List<BluetoothPttAudioCommand> =
        if (state.endpoint?.endpointId != endpointId) {
            emptyList()
        } else {
            disconnectInternal("BLUETOOTH_DISCONNECTED")
        }

    @Synchronized
    fun reset(): List<BluetoothPttAudioCommand> = disconnectInternal("BLUETOOTH_RESET")

    /**
     * Runs under the caller's lock, emitting the release before the route change and then clearing
     * everything but the reason.
     */
    private fun disconnectInternal(reason: String): List<BluetoothPttAudioCommand> {
        // With no endpoint, the state and its diagnostic code are left as they are.
        if (state.endpoint == null) return emptyList()
        val commands = buildList {
            if (state.pttPressed) add(BluetoothPttAudioCommand.PttEdge(false))
            if (state.route != BluetoothAudioRoute.DEVICE) {
                add(BluetoothPttAudioCommand.RouteAudio(BluetoothAudioRoute.DEVICE))
            }
        }
        state = BluetoothPttAudioState(lastDiagnosticCode = reason)
        return commands
    }
}
