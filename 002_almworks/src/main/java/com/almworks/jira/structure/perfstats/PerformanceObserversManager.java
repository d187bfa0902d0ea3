/*
 * Gathers the performance audit logs of every provider the extension service returns and puts them
 * under one branch node. Each provider's getLogs goes through logException, so a provider that
 * throws yields an error leaf and does not stop the rest; null results are dropped.
 */
package com.almworks.jira.structure.perfstats;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceObserversManager {
	private static final Logger logger = LoggerFactory.getLogger(PerformanceObserversManager.class);
	private final ExtensionService myExtensionService;

	public PerformanceObserversManager(ExtensionService extensionService) {
		myExtensionService = extensionService;
	}

	public NodeInfo getLogs() {
		Collection<PerformanceLogProvider> logProviders = myExtensionService.getPerformanceLogProviders();
		// The nonNull filter only removes providers that returned null themselves, since a failing
		// provider is turned into a leaf, not null.
		List<NodeInfo> nodes = logProviders.stream().map(logException(PerformanceLogProvider::getLogs)).filter(Objects::nonNull)
			.collect(Collectors.toList());
		return NodeInfo.branch("Performance Audit Log", nodes);
	}

	/** exceptions and linkage errors from original function will be logged and wrapped into a leaf */
	public static <T> Function<T, NodeInfo> logException(Function<T, NodeInfo> f) {
		return t -> {
			try {
				return f.apply(t);
			} catch (Exception | LinkageError e) {
				logger.error("unexpected exception occurred while collecting performance audit log", e);
			}
			return NodeInfo.leaf("Unexpected exception occurred. See logs for more information.");
		};
	}
}
