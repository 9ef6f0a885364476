/*
 * ConfigSpec backed by the config that Config.inMemoryUniversalConcurrent() returns.
 */
package dev.cyvilin.digitalstorage.internal.nightconfig.core;

@Deprecated
@SuppressWarnings("rawtypes")
public class ConcurrentConfigSpec extends ConfigSpec {

	public ConcurrentConfigSpec() {
		super(Config.inMemoryUniversalConcurrent());
	};
}
