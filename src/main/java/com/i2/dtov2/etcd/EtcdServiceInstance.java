/*
 * Bean for the JSON entry a registered node publishes: getters and setters only, with no checks or
 * defaults, so secure stays false and metadata stays null until they are set.
 */
package com.i2.dtov2.etcd;

import java.util.Map;

/**
 * The entry a node keeps at /service/dto/&lt;synchost_uuid&gt; (JSON) while it is registered: where
 * its RPC server listens, and its load.
 */
public class EtcdServiceInstance
{
	private String serviceId;

	private String instanceId;

	private String host;

	private String port;

	private boolean secure;

	/**
	 * No other field can hold the node's load, so that travels here as text; it is null until set.
	 */
	private Map<String, String> metadata;

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public String getInstanceId()
	{
		return instanceId;
	}

	public void setInstanceId(String instanceId)
	{
		this.instanceId = instanceId;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public Map<String, String> getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata)
	{
		this.metadata = metadata;
	}
}
