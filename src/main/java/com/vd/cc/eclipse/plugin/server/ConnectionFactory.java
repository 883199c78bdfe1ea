package com.vd.cc.eclipse.plugin.server;

import com.vd.communication.connector.CloudConnector;

/**
 * Hands out the one connector to the cloud generation server.
 */
public final class ConnectionFactory {

	/**
	 * There is one connector for the whole plug-in, created when this class loads, and every
	 * caller shares its state.
	 */
	private static final CloudConnector CONNECTOR = new CloudConnector();

	private ConnectionFactory() {
	}

	/**
	 * Gets the connector.
	 *
	 * @return the connector to the server
	 */
	public static CloudConnector getConnector() {
		return CONNECTOR;
	}
}
