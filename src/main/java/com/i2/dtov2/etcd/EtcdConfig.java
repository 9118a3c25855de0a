/*
 * Plain holder of the cluster settings: each field has only a getter and a setter, and nothing is
 * checked or converted, so every value stays a string, the port included. RuleManager and
 * EtcdWatchClient read getSynchostId() and compare it with the value stored under
 * /synchost_info/<ruleId> to decide whether this node owns a rule.
 */
package com.i2.dtov2.etcd;

/**
 * The cluster settings of conf/regdto.conf, as EtcdUtils reads them. The etcd password is kept in
 * its AES256 form.
 */
public class EtcdConfig
{
	private String clusterId;

	/** Comma-separated endpoints, e.g. http://127.0.0.1:2379. */
	private String etcdAddress;

	private String etcdUsername;

	private String etcdPassword;

	/**
	 * Compared as a string with the value of a rule's claim key; a node owns a rule only on an
	 * exact match.
	 */
	private String synchostId;

	private String host;

	private String port;

	public String getClusterId()
	{
		return clusterId;
	}

	public void setClusterId(String clusterId)
	{
		this.clusterId = clusterId;
	}

	public String getEtcdAddress()
	{
		return etcdAddress;
	}

	public void setEtcdAddress(String etcdAddress)
	{
		this.etcdAddress = etcdAddress;
	}

	public String getEtcdUsername()
	{
		return etcdUsername;
	}

	public void setEtcdUsername(String etcdUsername)
	{
		this.etcdUsername = etcdUsername;
	}

	public String getEtcdPassword()
	{
		return etcdPassword;
	}

	public void setEtcdPassword(String etcdPassword)
	{
		this.etcdPassword = etcdPassword;
	}

	public String getSynchostId()
	{
		return synchostId;
	}

	public void setSynchostId(String synchostId)
	{
		this.synchostId = synchostId;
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
}
