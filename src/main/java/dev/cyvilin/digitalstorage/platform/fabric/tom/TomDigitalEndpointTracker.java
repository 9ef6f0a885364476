/*
 * One method that returns the digital item storage endpoints an implementing object holds, as a
 * list.
 */
package dev.cyvilin.digitalstorage.platform.fabric.tom;

import dev.cyvilin.digitalstorage.platform.fabric.FabricDigitalItemStorage;

import java.util.List;

public interface TomDigitalEndpointTracker {
    List<FabricDigitalItemStorage> digitalstorage$rawDigitalEndpoints();
}
