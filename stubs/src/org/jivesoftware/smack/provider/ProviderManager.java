// Stands in for the aSmack fork's org.jivesoftware.smack.provider.ProviderManager.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** IQ and extension providers by element name and namespace (an IQProvider or PacketExtensionProvider instance). */
public class ProviderManager {
	private static final ProviderManager INSTANCE = new ProviderManager();
	private final Map<String, Object> iqProviders = new ConcurrentHashMap<>();
	private final Map<String, Object> extensionProviders = new ConcurrentHashMap<>();

	public static ProviderManager getInstance() {
		return INSTANCE;
	}

	private static String key(String element, String namespace) {
		return element + '#' + namespace;
	}

	/**
	 * Any object is stored in this stub; Smack's addIQProvider and addExtensionProvider throw
	 * IllegalArgumentException unless given a matching provider instance or a Class.
	 */
	public void addIQProvider(String elementName, String namespace, Object provider) {
		iqProviders.put(key(elementName, namespace), provider);
	}

	public Object getIQProvider(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	public void addExtensionProvider(String elementName, String namespace, Object provider) {
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public Object getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}
}
